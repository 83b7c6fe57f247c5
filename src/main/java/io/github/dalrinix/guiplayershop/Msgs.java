/*
 * Loads the player-facing message texts from a YAML resource bundled in the plugin jar, chosen by
 * the language setting, into a map keyed by the node-name constants, and formats them on request.
 * Loading happens once in the constructor and needs the plugin instance and its settings in place
 * first. getMessage then substitutes the configured command prefix and turns & color codes into
 * section-sign codes.
 */
package io.github.dalrinix.guiplayershop;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.configuration.file.YamlConfiguration;

public class Msgs {

    // PUBLIC CONSTANTS
    public final static String prefix_local = "prefix_local";
    public final static String msg_item_bought = "msg_item_bought";
    public final static String msg_item_added = "msg_item_added";
    public final static String msg_opening_shop = "msg_opening_shop";
    public final static String msg_sell_cancelled = "msg_sell_cancelled";
    public final static String msg_earn_profit = "msg_earn_profit";
    public final static String msg_register_tax_pax = "msg_register_tax_pax";
    public final static String msg_sold_alert = "msg_sold_alert";
    public final static String msg_finding_item = "msg_finding_item";
    public final static String msg_find_empty = "msg_find_empty";
    public final static String msg_find_list = "msg_find_list";
    public final static String msg_find_result_found = "msg_find_result_found";
    public final static String msg_find_usage = "msg_find_usage";
    public final static String msg_looking_random_shop = "msg_looking_random_shop";
    public final static String msg_shop_is_coming = "msg_shop_is_coming";
    public final static String help_cmd_shop = "help_cmd_shop";
    public final static String help_cmd_sell = "help_cmd_sell";
    public final static String help_cmd_version = "help_cmd_version";
    public final static String help_cmd_find = "help_cmd_find";
    public final static String err_no_permission = "err_no_permission";
    public final static String err_shop_unavailable = "err_shop_unavailable";
    public final static String err_invalid_price = "err_invalid_price";
    public final static String err_not_enough_money = "err_not_enough_money";
    public final static String err_shop_is_full = "err_shop_is_full";
    public final static String err_player_not_found = "err_player_not_found";
    public final static String err_invalid_arguments = "err_invalid_arguments";
    public final static String err_no_item_in_hand = "err_no_item_in_hand";
    public final static String err_plugin_reloading = "err_plugin_reloading";
    public final static String err_shop_closed = "err_shop_closed";
    public final static String err_didnt_find = "err_didnt_find";
    public final static String err_mat_not_found = "err_mat_not_found";
    public final static String err_dur_not_valid = "err_dur_not_valid";
    public final static String err_index_not_valid = "err_index_not_valid";
    public final static String err_ench_not_valid = "err_ench_not_valid";
    public final static String err_ench_level_not_valid = "err_ench_level_not_valid";
    public final static String err_not_allowed_in_combat = "err_not_allowed_in_combat";
    public final static String err_not_allowed_in_creative = "err_not_allowed_in_creative";
    /**
     * A ConcurrentHashMap rejects null values; loadMessages passes a non-null default to getString
     * for each key it stores.
     */
    private Map<String, String> msgMap;
    private GPSPlugin instance = GPSPlugin.getInstance();

    public Msgs() {
        loadMessages();
    }

    public String getMessage(String node) {

        try {
            // A missing node makes get return null, and the resulting NullPointerException falls
            // into the catch below. Example with the default prefix: "{PREFIX}&cNo access" becomes
            // "&3[&aGPS&3] &f&cNo access" and then "§3[§aGPS§3] §f§cNo access". The prefix is
            // inserted before the color pass, so its own codes are converted too. Only & followed
            // by a lowercase letter or a digit is converted.
            return msgMap.get(node).replace("{PREFIX}",
                    instance.getSetts().getString(Setts.commandPrefix)).replaceAll("(&([a-z0-9]))", "§$2");
        } catch (Exception ex) {
            ex.printStackTrace();
            // Callers get this hint text instead of an exception, including when the
            // command-prefix setting is missing.
            return "Please add the message node \"" + node + "\" to your messages_?.yml.";
        }
    }

    private void loadMessages() {
        msgMap = new ConcurrentHashMap<String, String>();
        YamlConfiguration msgsConfig = getMessagesConfig(
                "messages_" + instance.getSetts().getString(Setts.language) + ".yml");

        // Only top-level keys are read, so each message must be a direct child of the file's root.
        for (String key : msgsConfig.getKeys(false)) {
            msgMap.put(
                    key,
                    msgsConfig.getString(key,
                    "Default message. Something went wrong while loading the messages file."));
        }

        instance.debug("The messages have been loaded.");
    }

    @SuppressWarnings("deprecation")
    private YamlConfiguration getMessagesConfig(String file) {
        try {
            // getResource reads from the plugin jar, not from the data folder, so the messages
            // file must be bundled.
            InputStream is = instance.getResource(file);

            if (is == null) {
                instance.error("The messages file " + file
                        + " wasn't found."
                        + " Using the default english messsages.");
                // A missing language file falls back to English by calling this method again with
                // messages_en.yml.
                return getMessagesConfig("messages_en.yml");
            }

            instance.debug("The messages file resource " + file + " will be used.");
            try {
                // The Reader overload is tried first; servers that lack it raise
                // NoSuchMethodError, and the deprecated InputStream overload is used instead.
                return YamlConfiguration.loadConfiguration(new InputStreamReader(is));
            } catch (NoSuchMethodError nsme) {
                // Compatibility with old CBs.
                return YamlConfiguration.loadConfiguration(is);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            instance.error("The messages file " + file
                    + " messed stuff up. Using the default english messsages.");
            // A failure while loading English itself returns null; any other file is retried as
            // English.
            return file.equalsIgnoreCase("messages_en.yml") ? null
                    : getMessagesConfig("messages_en.yml");
        }
    }
}
