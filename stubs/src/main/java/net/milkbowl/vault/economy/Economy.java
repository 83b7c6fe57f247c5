// Stand-in for Vault's economy: balances kept in memory; a withdrawal past the balance fails.
package net.milkbowl.vault.economy;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.OfflinePlayer;

public class Economy {
    private final Map<UUID, Double> balances = new ConcurrentHashMap<>();

    public double getBalance(OfflinePlayer player) {
        return balances.getOrDefault(player.getUniqueId(), 0.0);
    }

    /**
     * Vault's Economy interface has no setter; there a balance changes only through depositPlayer
     * and withdrawPlayer.
     */
    public void setBalance(OfflinePlayer player, double amount) {
        balances.put(player.getUniqueId(), amount);
    }

    public boolean has(OfflinePlayer player, double amount) {
        return getBalance(player) >= amount;
    }

    public synchronized EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
        if (amount < 0 || !has(player, amount)) return new EconomyResponse(false);
        setBalance(player, getBalance(player) - amount);
        return new EconomyResponse(true);
    }

    public synchronized EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
        if (amount < 0) return new EconomyResponse(false);
        setBalance(player, getBalance(player) + amount);
        return new EconomyResponse(true);
    }
}
