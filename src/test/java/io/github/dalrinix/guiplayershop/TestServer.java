package io.github.dalrinix.guiplayershop;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.UUID;
import java.util.jar.JarFile;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Console;
import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * The stand-in server with the built plug-in jar in its plugins/ folder, driven by console lines.
 * Each folder gets its own table prefix.
 */
class TestServer {
    static final String URL = "jdbc:mysql://localhost:3306/guiplayershop_db";
    final File folder;
    final String prefix;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    Server server;
    private Console console;
    private int mark;

    /** A new server folder holding the plug-in jar and its default config, changed by "path: value" pairs. */
    TestServer(File folder, String... settings) throws Exception {
        this.folder = folder;
        this.prefix = "t" + UUID.randomUUID().toString().substring(0, 8) + "_";
        File jar = new File(System.getProperty("plugin.jar"));
        File data = new File(folder, "plugins/GuiPlayerShop");
        data.mkdirs();
        Files.copy(jar.toPath(), new File(folder, "plugins/GuiPlayerShop.jar").toPath());
        YamlConfiguration config;
        try (JarFile file = new JarFile(jar)) {
            config = YamlConfiguration.loadConfiguration(new InputStreamReader(
                    file.getInputStream(file.getEntry("config.yml")), StandardCharsets.UTF_8));
        }
        config.set("mysql.tableprefix", prefix);
        for (String setting : settings) {
            config.set(setting.substring(0, setting.indexOf(':')), new org.yaml.snakeyaml.Yaml().load(setting.substring(setting.indexOf(':') + 1)));
        }
        config.save(new File(data, "config.yml"));
    }

    TestServer start(String... builtIns) throws Exception {
        server = new Server(folder, new PrintStream(out, true, "UTF-8"), builtIns.length == 0 ? new String[] {"Vault", "CombatTag"} : builtIns);
        console = new Console(server);
        console.execute("wait 0.2");
        return this;
    }

    /** Runs console lines and returns what was printed since the last call. */
    synchronized String run(String... lines) throws Exception {
        for (String line : lines) console.execute(line);
        return output();
    }

    synchronized String output() {
        String all = new String(out.toByteArray(), StandardCharsets.UTF_8);
        String since = all.substring(mark);
        mark = all.length();
        return since;
    }

    String stop() throws Exception {
        server.stop();
        return output();
    }

    /** Fails unless the text holds every part. */
    static void has(String text, String... parts) {
        for (String part : parts) assertTrue(text.contains(part), "missing \"" + part + "\" in:\n" + text);
    }

    static Connection database() throws Exception {
        return DriverManager.getConnection(URL, "root", "root");
    }
}
