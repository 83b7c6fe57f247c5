/*
 * Wraps the plugin's config.yml. On construction and on reload it writes any missing entries with
 * their defaults back to the file, then copies frequently used values into public static fields
 * that other code reads directly. The key constants name the config paths. The typed getters read
 * the live FileConfiguration, so they reflect a reload, while the static fields refresh only when
 * initStaticVars runs.
 */
package io.github.dalrinix.guiplayershop;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.file.FileConfiguration;

public class Setts {

    /**
     * Captured at construction, so GPSPlugin's instance must be set before a Setts is built.
     */
    private GPSPlugin instance = GPSPlugin.getInstance();
    private FileConfiguration config;
    // General settings
    public final static String debugMode = "debug-mode";
    public final static String language = "language";
    public final static String shopAlias = "shop-alias";
    public final static String sellAlias = "sell-alias";
    public final static String findAlias = "find-alias";
    public final static String allowOfflinePlayerShops = "allow-offline-player-shops";
    public final static String maxSellPrice = "max-sell-price";
    public final static String itemRegisterTax = "item-register-tax";
    public final static String displayPriceEach = "display-price-each";
    public final static String sellSoundAlert = "sell-alert-sound";
    // MySQL
    public final static String mysqlUrl = "mysql.jdbc-url";
    public final static String mysqlUser = "mysql.username";
    public final static String mysqlPassword = "mysql.password";
    public final static String mysqlTablePrefix = "mysql.tableprefix";
    public final static String idleShopSaveTime = "idle-shop-save-time-seconds";
    // Optional stuff (plugin hooks, extra features etc.)
    public final static String enableShopSigns = "enable-shop-signs";
    public final static String shopSignHeaders = "shop-sign-headers";
    public final static String forceCheckForDupes = "force-check-for-dupes";
    public final static String enableCombatTag = "enable-CombatTag-hook";
    // Misc setts
    public final static String commandPrefix = "command-prefix";
    public final static String blockCreative = "block-creative";
    public final static String logTransactions = "log-transactions";
    // Static variables from config
    public static boolean var_showPriceEach;
    public static String var_tablePrefix;
    public static Long var_shopIdleTime;
    public static Boolean var_allowOfflineShop;
    public static List<String> var_shopSignHeaders;
    public static Boolean var_forceCheckForDupes;
    public static Boolean var_enableCombatTag;

    public Setts() {
        instance.saveDefaultConfig();
        createFullConfig();

        initStaticVars();
    }

    public void reloadConfig() {
        // The plugin's configuration is re-read from disk before missing keys are filled in and
        // the static fields are refreshed.
        instance.reloadConfig();
        createFullConfig();
        initStaticVars();
    }

    public void initStaticVars() {
        var_showPriceEach = getBoolean(Setts.displayPriceEach);
        var_tablePrefix = getString(Setts.mysqlTablePrefix);
        var_shopIdleTime = getLong(Setts.idleShopSaveTime);
        var_allowOfflineShop = getBoolean(Setts.allowOfflinePlayerShops);
        // A fresh list replaces the old one on each call. Headers are lowercased so GPSListener
        // can compare them with the lowercased first sign line: "[GPSShop]" is stored as
        // "[gpsshop]".
        var_shopSignHeaders = new ArrayList<String>();
        for (String header : getStringList(Setts.shopSignHeaders)) {
            var_shopSignHeaders.add(header.toLowerCase());
        }
        var_forceCheckForDupes = getBoolean(Setts.forceCheckForDupes);
        var_enableCombatTag = getBoolean(Setts.enableCombatTag);
        // Re-evaluates the CombatTag hook with the setting just read, so this also runs during a
        // reload.
        instance.initCombattag();
    }

    private void createFullConfig() {
        Map<String, Object> defaults = new HashMap<String, Object>();
        
        defaults.put(debugMode, false);
        defaults.put(language, "en");
        defaults.put(shopAlias, "shop");
        defaults.put(sellAlias, "sell");
        defaults.put(findAlias, "find");
        defaults.put(allowOfflinePlayerShops, true);
        defaults.put(maxSellPrice, 1e12);
        defaults.put(itemRegisterTax, 0.1);
        defaults.put(displayPriceEach, true);
        defaults.put(sellSoundAlert, true);
        defaults.put(mysqlUrl, "jdbc:mysql://localhost:3306/guiplayershop_db");
        defaults.put(mysqlUser, "root");
        defaults.put(mysqlPassword, "root");
        defaults.put(mysqlTablePrefix, "gps_");
        defaults.put(idleShopSaveTime, 60L);
        defaults.put(enableShopSigns, true);
        defaults.put(shopSignHeaders, Arrays.asList("[Shop]", "[GPSShop]", "[GuiPlayerShop]"));
        defaults.put(forceCheckForDupes, true);
        defaults.put(enableCombatTag, false);
        defaults.put(commandPrefix, "&3[&aGPS&3] &f");
        defaults.put(blockCreative, true);
        defaults.put(logTransactions, true);
        
        config = instance.getConfig();
        
        // Add missing config entries to the config.
        for (Map.Entry<String, Object> e : defaults.entrySet()) {
            // Example: a config without language gets a warning naming that key, and the value
            // "en" is written in. Entries already present are left untouched, even when they hold
            // other values.
            if (!config.contains(e.getKey())) {
                instance.warning("config entry not found: \"" + e.getKey() + "\", using default: " + String.valueOf(e.getValue()));
                config.set(e.getKey(), e.getValue());
            }
        }
        
        // The registered defaults also answer getter calls for these keys when a key is absent
        // from the loaded values.
        config.addDefaults(defaults);

        // Saving writes the filled-in entries back to config.yml, so the file on disk lists every
        // known setting.
        instance.saveConfig();
    }

    /**
     * The getters read the live configuration each time, so they return post-reload values without
     * a call to initStaticVars.
     */
    public int getInt(String path) {
        return config.getInt(path);
    }

    public long getLong(String path) {
        return config.getLong(path);
    }

    public double getDouble(String path) {
        return config.getDouble(path);
    }

    public boolean getBoolean(String path) {
        return config.getBoolean(path);
    }

    public String getString(String path) {
        return config.getString(path);
    }

    public List<?> getList(String path) {
        return config.getList(path);
    }

    public List<String> getStringList(String path) {
        return config.getStringList(path);
    }

    public FileConfiguration getConfig() {
        return config;
    }
}
