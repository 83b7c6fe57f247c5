// Stand-in for Vault's permissions: the server's grants per player, the same that Player.hasPermission reads.
package net.milkbowl.vault.permission;

import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.entity.Player;

public class Permission {
    private final Server server;

    public Permission(Server server) {
        this.server = server;
    }

    public boolean playerHas(Player player, String node) {
        return server.hasGrant(player.getUniqueId(), node);
    }

    public boolean playerHas(String world, OfflinePlayer player, String node) {
        return server.hasGrant(player.getUniqueId(), node);
    }
}
