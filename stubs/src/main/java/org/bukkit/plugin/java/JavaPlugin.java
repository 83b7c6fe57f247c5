// Stand-in for the server API's plug-in base class: description, data folder, config.yml with the
// jar's defaults, resources from the jar, a logger prefixed "[name]", commands and the server.
package org.bukkit.plugin.java;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin {
    private Server server;
    private PluginDescriptionFile description;
    private File jar;
    private File dataFolder;
    private FileConfiguration config;
    private Logger logger;
    private volatile boolean enabled;

    public final void init(Server server, PluginDescriptionFile description, File jar) {
        this.server = server;
        this.description = description;
        this.jar = jar;
        this.dataFolder = new File(new File(server.getFolder(), "plugins"), description.getName());
        final String prefix = "[" + description.getName() + "] ";
        logger = new Logger(description.getName(), null) {
            @Override
            public void log(LogRecord record) {
                record.setMessage(prefix + record.getMessage());
                super.log(record);
            }
        };
        logger.setParent(server.getLogger());
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public final boolean isEnabled() {
        return enabled;
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public Server getServer() {
        return server;
    }

    public PluginDescriptionFile getDescription() {
        return description;
    }

    public File getDataFolder() {
        return dataFolder;
    }

    public Logger getLogger() {
        return logger;
    }

    public Command getCommand(String name) {
        // Exact key lookup only; the API lower-cases the name and also resolves aliases and the
        // "plugin:name" form.
        return description.getCommands().get(name);
    }

    /** A file packed in the plug-in's jar, or null. */
    public InputStream getResource(String name) {
        if (jar == null) return null;
        try (JarFile file = new JarFile(jar)) {
            ZipEntry entry = file.getEntry(name);
            return entry == null ? null : new ByteArrayInputStream(file.getInputStream(entry).readAllBytes());
        } catch (IOException e) {
            return null;
        }
    }

    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    public void reloadConfig() {
        config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
        InputStream defaults = getResource("config.yml");
        if (defaults != null) {
            config.setDefaults(YamlConfiguration.loadConfiguration(new InputStreamReader(defaults, StandardCharsets.UTF_8)));
        }
    }

    public void saveConfig() {
        try {
            getConfig().save(new File(dataFolder, "config.yml"));
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save config.yml: " + e);
        }
    }

    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        InputStream defaults = getResource("config.yml");
        // With no config.yml packed in the jar this returns quietly, where the API throws
        // IllegalArgumentException.
        if (file.exists() || defaults == null) return;
        try {
            dataFolder.mkdirs();
            Files.copy(defaults, file.toPath());
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save config.yml: " + e);
        }
    }
}
