// Stand-in for the server API's online player: messages are printed as "NAME> text", the hand is
// slot 0 of a 36-slot inventory, and inventories open and close with their events.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.plugin.java.JavaPlugin;

public class Player extends OfflinePlayer implements CommandSender {
    private final Server server;
    private final Location location;
    private final Inventory inventory;
    private final Map<String, List<FixedMetadataValue>> metadata = new HashMap<>();
    private GameMode gameMode = GameMode.SURVIVAL;
    private InventoryView openView;

    public Player(Server server, UUID id, String name, Location location) {
        super(id, name);
        this.server = server;
        this.location = location;
        this.inventory = new Inventory(this, 36, "Inventory");
    }

    public void sendMessage(String message) {
        // Printed through the server instead of being sent to a client's chat.
        server.print(getName() + "> " + message);
    }

    public boolean hasPermission(String node) {
        // Asks the server's hasGrant for this id, while the API's answer also falls back to
        // operator status and permission defaults.
        return server.hasGrant(getUniqueId(), node);
    }

    public GameMode getGameMode() {
        return gameMode;
    }

    public void setGameMode(GameMode mode) {
        gameMode = mode;
    }

    public World getWorld() {
        return location.getWorld();
    }

    public Location getLocation() {
        return location;
    }

    public Inventory getInventory() {
        return inventory;
    }

    public ItemStack getItemInHand() {
        // Always slot 0, where the API reads the hotbar slot the player has selected.
        return inventory.getItem(0);
    }

    public void setItemInHand(ItemStack item) {
        inventory.setItem(0, item);
    }

    /** The open inventory; with none open, the player's own inventory is both top and bottom. */
    public InventoryView getOpenInventory() {
        return openView != null ? openView : new InventoryView(this, inventory, inventory);
    }

    public boolean hasOpenInventory() {
        return openView != null;
    }

    public InventoryView openInventory(Inventory top) {
        closeInventory();
        InventoryView view = new InventoryView(this, top, inventory);
        InventoryOpenEvent event = new InventoryOpenEvent(view);
        server.getPluginManager().callEvent(event);
        if (!event.isCancelled()) openView = view;
        return openView;
    }

    public void closeInventory() {
        if (openView != null) {
            server.getPluginManager().callEvent(new InventoryCloseEvent(openView));
            openView = null;
        }
    }

    public void updateInventory() {
        // The stand-in has no client to resend the inventory to.
    }

    public void setMetadata(String key, FixedMetadataValue value) {
        List<FixedMetadataValue> values = metadata.computeIfAbsent(key, k -> new ArrayList<>());
        values.removeIf(v -> v.getOwningPlugin() == value.getOwningPlugin());
        values.add(value);
    }

    public boolean hasMetadata(String key) {
        return metadata.containsKey(key);
    }

    public List<FixedMetadataValue> getMetadata(String key) {
        return new ArrayList<>(metadata.getOrDefault(key, new ArrayList<>()));
    }

    public void removeMetadata(String key, JavaPlugin plugin) {
        List<FixedMetadataValue> values = metadata.get(key);
        if (values == null) return;
        values.removeIf(v -> v.getOwningPlugin() == plugin);
        if (values.isEmpty()) metadata.remove(key);
    }
}
