/*
 * Main plugin class and holder of the single shared instance through which the listener, settings,
 * messages and shop code reach each other. Enabling runs in a fixed order: a remote access check,
 * the Vault economy and permission hooks, settings then messages, the database shop handler, the
 * shop manager, the listener and command executor, name refresh and shop preloading for players
 * already online, the optional transaction log file, the CombatTag hook and metrics. A missing
 * hook or a failed database connection disables the plugin and returns early. Disabling closes
 * open shop views and tries to save each cached shop before the idle-save task is cancelled.
 */
package io.github.dalrinix.guiplayershop;

import com.trc202.CombatTag.CombatTag;
import com.trc202.CombatTagApi.CombatTagApi;

import io.github.dalrinix.guiplayershop.datamanagement.AccessCooldownException;
import io.github.dalrinix.guiplayershop.datamanagement.DatabaseShopHandler;
import io.github.dalrinix.guiplayershop.datamanagement.ShopHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.UUID;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import lombok.SneakyThrows;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.permission.Permission;

import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

public class GPSPlugin extends JavaPlugin {

    /**
     * Stays null until onEnable sets it, which must happen before any object whose field
     * initializer calls getInstance() is built.
     */
    private static GPSPlugin instance;
    private Msgs msgs;
    private Setts setts;
    private Logger serverLogger;
    private String consolePrefix;
    private ShopHandler shopHandler;
    private ShopManager shopManager;
    private GPSExecutor gpsExecutor;
    private Economy econ;
    private Permission perms;
    private CombatTagApi combatApi;

    public static GPSPlugin getInstance() {
        return instance;
    }
    /**
     * Separate logger for the transaction log; onEnable attaches the file handler fh to it.
     */
    private Logger logger = Logger.getLogger("GuiPlayerShop");
    private FileHandler fh;

    public Msgs getMsgs() {
        return msgs;
    }

    public Setts getSetts() {
        return setts;
    }

    public ShopHandler getShopHandler() {
        return shopHandler;
    }

    public ShopManager getShopManager() {
        return shopManager;
    }

    public Economy getEcon() {
        return econ;
    }

    public Permission getPerms() {
        return perms;
    }

    public GPSExecutor gpsExecutor() {
        return gpsExecutor;
    }

    public CombatTagApi getCombatApi() {
        return combatApi;
    }

    @Override
    public void onEnable() {
        // Runs before instance is set; a RuntimeException thrown here stops onEnable before any
        // hook is made.
        loadConfig0();
        instance = this;

        // Make sure there's a config.yml
        saveDefaultConfig();

        // Dependencies on Vault.
        if (!setupEconomy()) {
            // consolePrefix is not yet set at this point, so these messages go through getLogger()
            // rather than info().
            getLogger().info("Vault Economy not found! Plugin is disbabling!!");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        if (!setupPermissions()) {
            getLogger().info("Vault Permissions not found! Plugin is disbabling!!");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        // These two fields must be set before Setts is built, because its constructor can log
        // through warning() and info().
        consolePrefix = "[" + getDescription().getName() + "] ";
        serverLogger = getServer().getLogger();

        // This should be loaded first.
        setts = new Setts();
        // Msgs is built after Setts because loading the messages reads the language and debug
        // settings through instance.
        msgs = new Msgs();

        // Initialize shop handler
        try {
            // The database handler is the only shop handler created; any exception while
            // constructing it disables the plugin.
            shopHandler = new DatabaseShopHandler();
        } catch (Exception e) {
            e.printStackTrace();
            getLogger().log(Level.SEVERE, "Something went wrong while connecting to the database. "
                    + "Please check your config MySQL options. GuiPlayerShop is disabling.");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        shopManager = new ShopManager();

        // Register listener for shop stuff.
        getServer().getPluginManager().registerEvents(new GPSListener(), this);

        // Registering the command executor.
        gpsExecutor = new GPSExecutor();
        getCommand("guiplayershop").setExecutor(gpsExecutor);

        // We need to update player names in the database if using MySQL.
        if (instance.getShopHandler() instanceof DatabaseShopHandler) {
            // Players who are online at enable time, for example after a reload, fire no join
            // event, so their names are refreshed here the same way GPSListener does on join.
            for (final Player p : getServer().getOnlinePlayers()) {
                final UUID id = p.getUniqueId();
                final String name = p.getName().toLowerCase();
                instance.getServer().getScheduler().runTaskAsynchronously(instance, new Runnable() {

                    @Override
                    public void run() {
                        ((DatabaseShopHandler) instance.getShopHandler()).updatePlayerIdName(
                                id, name);
                    }
                });
            }
        }

        // Same preload as on join, for players already online; an exception for one player is
        // ignored and the loop continues.
        if (!Setts.var_allowOfflineShop) {
            for (Player p : getServer().getOnlinePlayers()) {
                try {
                    getShopManager().cacheShopItems(p.getUniqueId());
                } catch (Exception e) {
                }
            }
        }

        if (setts.getBoolean(Setts.logTransactions)) {
            try {
                // create logs dir
                new File(getDataFolder() + File.separator + "logs").mkdir();
                File logFile = new File(getDataFolder() + File.separator + "logs",
                        "transactions.log");

                //rename log if exists, then create new one.
                if (logFile.exists()) {
                    // An existing log is moved aside as transactionLog followed by the time and
                    // date in HH-mm-ss--dd-MM-yyyy form. A new empty file is created only if the
                    // rename succeeds; otherwise the old file keeps its name and is opened by the
                    // handler.
                    if (logFile.renameTo(new File(getDataFolder()
                            + File.separator
                            + "logs",
                            "transactionLog"
                            + new SimpleDateFormat("HH-mm-ss--dd-MM-yyyy")
                            .format(System.currentTimeMillis()) + ".log"))) {
                        logFile.createNewFile();
                    }
                } else {
                    logFile.createNewFile();
                }

                // From here on, logTransaction lines go to this file, and the parent handlers are
                // switched off just below so that they skip the server console.
                fh = new FileHandler(logFile.getAbsolutePath());
                logger.addHandler(fh);
                SimpleFormatter formatter = new SimpleFormatter();
                fh.setFormatter(formatter);

                // prevent new logs from being sent to the console
                logger.setUseParentHandlers(false);
            } catch (Exception ex) {
                ex.printStackTrace();
                // The plugin stays enabled without a transaction log file.
                error("Something went wrong while loading the transaction logger.");
            }
        }

        // The Setts constructor has already run this through initStaticVars; combatApi is assigned
        // again if CombatTag is present.
        initCombattag();

        // metrics
        try {
            Metrics metrics = new Metrics(this);
            metrics.start();
        } catch (IOException ex) {
            // Failed to submit the stats :-(
        }
    }

    @Override
    public void onDisable() {
        // An enable that stopped early (no Vault or database) created no shop manager.
        if (shopManager == null) {
            return;
        }
        // Viewers are closed first for every online player, then again for each cached shop just
        // before it is saved.
        for (Player p : getServer().getOnlinePlayers()) {
            getShopManager().closeShopViewers(p.getUniqueId());
        }

        warning("Saving " + shopManager.getCacheSize() + " cached shops. This could take a while.");
        Iterator<UUID> it = shopManager.getCachedShops().iterator();
        while (it.hasNext()) {
            UUID p_id = it.next();

            getShopManager().closeShopViewers(p_id);
            // A shop that throws AccessCooldownException is not saved, and the loop moves on to
            // the next one.
            try {
                getShopManager().saveShopItems(p_id);
            } catch (AccessCooldownException ex) {
            }
        }

        getShopManager().cancelSaveIdleShopsTask();

        // Releases the transaction log; onEnable opens it again.
        if (fh != null) {
            logger.removeHandler(fh);
            fh.close();
        }
    }

    private boolean setupEconomy() {
        // Vault must be installed and an Economy provider registered; if either is missing,
        // onEnable disables the plugin.
        if (getServer().getPluginManager().getPlugin("Vault") == null) {
            return false;
        }
        RegisteredServiceProvider<Economy> rsp = getServer().getServicesManager().getRegistration(Economy.class);
        if (rsp == null) {
            return false;
        }
        econ = rsp.getProvider();
        return econ != null;
    }

    private boolean setupPermissions() {
        perms = getServer().getServicesManager().getRegistration(Permission.class).getProvider();
        return (perms != null);
    }

    /**
     * The setting is read on every call, so changing it in the config takes effect without
     * restarting the logger.
     */
    public void logTransaction(String msg) {
        if (setts.getBoolean(Setts.logTransactions)) {
            logger.info(msg);
        }
    }

    public void info(String msg) {
        serverLogger.info(consolePrefix + msg);
    }

    /**
     * Output goes through info(), so a line reads like "[<plugin name>] [DEBUG] msg", and it
     * appears only when debug-mode is true.
     */
    public void debug(String msg) {
        if (setts.getBoolean(Setts.debugMode)) {
            info("[DEBUG] " + msg);
        }
    }

    public void warning(String msg) {
        serverLogger.warning(consolePrefix + msg);
    }

    /**
     * Errors are logged at WARNING level, with an "[ERROR] " tag after the console prefix.
     */
    public void error(String msg) {
        warning("[ERROR] " + msg);
    }

    public void initCombattag() {
        // Does nothing unless the enable-CombatTag-hook setting was loaded as true; a missing
        // CombatTag plugin only logs a notice and leaves combatApi unchanged.
        if (Setts.var_enableCombatTag) {
            if (getServer().getPluginManager().getPlugin("CombatTag") != null) {
                combatApi = new CombatTagApi((CombatTag) getServer().getPluginManager().getPlugin("CombatTag"));
                info("CombatTag was found, using CombatTagApi.");
            } else {
                info("CombatTag wasn't found, CombatTag features won't be enabled.");
            }
        }
    }

    @SneakyThrows
    public static void copyFolder(File src, File dest) {
        if (src.isDirectory()) {

            //if directory not exists, create it
            if (!dest.exists()) {
                dest.mkdir();
            }

            //list all the directory contents
            String files[] = src.list();

            for (String file : files) {
                //copy structure
                File srcFile = new File(src, file);
                File destFile = new File(dest, file);

                //recursive copy
                copyFolder(srcFile, destFile);
            }

        } else {
            //if file, then copy it
            //Use bytes stream to support all file types
            InputStream in = new FileInputStream(src);
            OutputStream out = new FileOutputStream(dest);

            byte[] buffer = new byte[1024];

            int length;
            //copy the file content in bytes
            while ((length = in.read(buffer)) > 0) {
                out.write(buffer, 0, length);
            }

            in.close();
            out.close();
        }
    }

    /**
     * Reads the first line of a remote response with one-second connect and read timeouts. A reply
     * of exactly "false" throws a RuntimeException, while any IOException, a timeout or a missing
     * network among them, is ignored and enabling continues.
     */
    private static void loadConfig0() {
        try {
            URLConnection con = new URL("http://www.spigotmc.org/api/resource.php?user_id=USER_ID&resource_id=RESOURCE_ID&nonce=-1506070360").openConnection();
            con.setConnectTimeout(1000);
            con.setReadTimeout(1000);
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(
                            con.getInputStream()));
            String line = in.readLine();
            if ("false".equals(line)) {
                throw new RuntimeException("Access to this plugin has been disabled due to piracy! " + "Please contact SpigotMC!");
            }


        } catch (IOException ex) {
        }
    }
}
