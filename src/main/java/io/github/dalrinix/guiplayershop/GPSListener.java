/*
 * Routes Bukkit events into the plugin. A join registers the player's name and UUID with QuickID,
 * may preload the player's shop, and refreshes the stored name on an async task. Inventory open,
 * click and close events and quit events are passed straight to the shop manager. Command text
 * that matches a configured alias is rewritten into a /guiplayershop subcommand before other
 * handlers see it. A right-click on a sign whose first line is a configured header opens the shop
 * named on the sign's second line.
 */
package io.github.dalrinix.guiplayershop;

import io.github.dalrinix.guiplayershop.datamanagement.AccessCooldownException;
import io.github.dalrinix.guiplayershop.datamanagement.DatabaseShopHandler;
import io.github.dalrinix.guiplayershop.utils.QuickID;

import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.block.Sign;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class GPSListener implements Listener {

    /**
     * Captured once at construction, so the listener must be built after GPSPlugin's instance is
     * set, as onEnable does.
     */
    private GPSPlugin instance = GPSPlugin.getInstance();

    public GPSListener() {
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerJoin(PlayerJoinEvent e) {
        QuickID.putId(e.getPlayer().getName(), e.getPlayer().getUniqueId());
        try {
            if (!Setts.var_allowOfflineShop) {
                // Shops are preloaded on join only when offline shops are disallowed; an
                // AccessCooldownException leaves the shop uncached and the join goes on.
                instance.getShopManager().cacheShopItems(
                        e.getPlayer().getUniqueId());
            }
        } catch (AccessCooldownException ex) {
        }

        if (instance.getShopHandler() instanceof DatabaseShopHandler) {
            // The UUID and the lowercased name are copied into finals, so the async task works on
            // plain values rather than on the Player object.
            final UUID id = e.getPlayer().getUniqueId();
            final String name = e.getPlayer().getName().toLowerCase();
            instance.getServer().getScheduler().runTaskAsynchronously(instance, new Runnable() {

                @Override
                public void run() {
                    ((DatabaseShopHandler) instance.getShopHandler()).updatePlayerIdName(
                            id, name);
                }
            });
        }
    }

    @EventHandler(priority = EventPriority.NORMAL)
    public void onInventoryClick(InventoryClickEvent e) {
        instance.getShopManager().onInventoryClick(e);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onInventoryOpen(InventoryOpenEvent e) {
        instance.getShopManager().onInventoryOpen(e);
    }
    
    @EventHandler(priority = EventPriority.MONITOR)
    public void onInventoryClose(InventoryCloseEvent e) {
        instance.getShopManager().onInventoryClose(e);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerQuit(PlayerQuitEvent e) {
        instance.getShopManager().onPlayerQuitEvent(e);
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerCommand(PlayerCommandPreprocessEvent e) {
        // LOWEST priority runs this handler first, so later handlers and the command dispatcher
        // see the rewritten text. Example with the sell alias "sell": "/Sell 10" lowercases to
        // "/sell 10", starts with "/sell ", and becomes "/guiplayershop sell 10". "/seller" does
        // not match, because the alias must be followed by a space or end the message. A matched
        // command is stored lowercased, arguments included.
        String cmd = e.getMessage().toLowerCase();
        String sell_alias = instance.getSetts().getString(Setts.sellAlias);
        // A missing or empty alias turns this rewrite off.
        if (sell_alias != null && sell_alias.length() > 0) {
            sell_alias = sell_alias.toLowerCase();
            if (cmd.startsWith("/" + sell_alias + " ") || cmd.equalsIgnoreCase("/" + sell_alias)) {
                e.setMessage(cmd.replace("/" + sell_alias,
                        "/guiplayershop sell"));
            }
        }

        String shop_alias = instance.getSetts().getString(Setts.shopAlias);
        if (shop_alias != null && shop_alias.length() > 0) {
            shop_alias = shop_alias.toLowerCase();
            if (cmd.startsWith("/" + shop_alias + " ") || cmd.equalsIgnoreCase("/" + shop_alias)) {
                e.setMessage(cmd.replace("/" + shop_alias,
                        "/guiplayershop shop"));
            }
        }

        String find_alias = instance.getSetts().getString(Setts.findAlias);
        if (find_alias != null && find_alias.length() > 0) {
            find_alias = find_alias.toLowerCase();
            if (cmd.startsWith("/" + find_alias + " ") || cmd.equalsIgnoreCase("/" + find_alias)) {
                e.setMessage(cmd.replace("/" + find_alias,
                        "/guiplayershop find"));
            }
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerInteract(PlayerInteractEvent e) {
        // No need bothering if sign shops are not enabled.
        if (!instance.getSetts().getBoolean(Setts.enableShopSigns)) {
            return;
        }
        
        if (e.getAction() == Action.RIGHT_CLICK_BLOCK
                && e.getClickedBlock() != null
                && (e.getClickedBlock().getType() == Material.SIGN_POST
                || e.getClickedBlock().getType() == Material.SIGN
                || e.getClickedBlock().getType() == Material.WALL_SIGN)) {

            Sign s = (Sign) e.getClickedBlock().getState();

            // Headers in Setts.var_shopSignHeaders are stored lowercased, so lowercasing the sign
            // line makes the match case-insensitive: "[SHOP]" matches the default "[Shop]".
            String header = s.getLine(0).toLowerCase();
            if (Setts.var_shopSignHeaders.contains(header)) {
                if (instance.getPerms().playerHas(e.getPlayer(), "guiplayershop.sign.use")) {
                    // The sign's second line is passed as the shop argument, as if the player had
                    // typed it after the shop command.
                    instance.gpsExecutor().shopCommand(
                            new String[]{"shop", s.getLine(1)}, e.getPlayer(), true);
                } else {
                    e.getPlayer().sendMessage(
                            instance.getMsgs().getMessage(Msgs.err_no_permission));
                }

                // The click is cancelled for any header match, whether or not the player had
                // permission.
                e.setCancelled(true);
            }
        }
    }
}
