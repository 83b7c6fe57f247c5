/*
 * Resolves player names to UUIDs case-insensitively through a shared concurrent cache keyed by
 * lowercase name, which putId and successful server scans fill.
 */
package io.github.dalrinix.guiplayershop.utils;

import io.github.dalrinix.guiplayershop.GPSPlugin;
import io.github.dalrinix.guiplayershop.datamanagement.DatabaseShopHandler;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

public class QuickID {
	private static Map<String, UUID> nameMap = new ConcurrentHashMap<String, UUID>(); 
	
	/**
	 * On a cache hit, returns the cached UUID; when offline players are not allowed, it returns it
	 * only if that player is online. On a miss, a database shop handler answers alone. Otherwise
	 * online players are scanned, then offline ones if allowed, and any match is cached.
	 */
	public static UUID getUUID(String name, boolean allowOffline) {
		String lowerName = name.toLowerCase();
		if (nameMap.containsKey(lowerName)) {
			if (allowOffline) {
				return nameMap.get(lowerName);
			}
			Player player = GPSPlugin.getInstance().getServer().getPlayer(nameMap.get(lowerName));
			if (player != null) {
				return player.getUniqueId();
			}
			return null;
		}
		if (GPSPlugin.getInstance().getShopHandler() instanceof DatabaseShopHandler) {
			return ((DatabaseShopHandler)GPSPlugin.getInstance().getShopHandler()).getUUID(lowerName);
		}
		for (Player player : GPSPlugin.getInstance().getServer().getOnlinePlayers()) {
			if (player.getName().equalsIgnoreCase(lowerName)) {
				putId(player.getName(), player.getUniqueId()); 
				return player.getUniqueId();
			}
		}
		if (allowOffline) {
			for (OfflinePlayer player : GPSPlugin.getInstance().getServer().getOfflinePlayers()) {
				if (player.getName() != null && player.getName().equalsIgnoreCase(lowerName)) { //getName can return null
					putId(player.getName(), player.getUniqueId());
					return player.getUniqueId();
				}
			}
		}
		return null; 
	}
	
	public static void putId(String name, UUID uuid) {
		nameMap.put(name.toLowerCase(), uuid);
	}
}
