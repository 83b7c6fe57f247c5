/*
 * Contract for loading and saving a player's shop items by UUID; either call may refuse with
 * AccessCooldownException.
 */
package io.github.dalrinix.guiplayershop.datamanagement;

import java.util.UUID;

import org.bukkit.inventory.ItemStack;

public interface ShopHandler {

    public ItemStack[] getShopItems(UUID playerID) throws AccessCooldownException;

    public void saveShopItems(ItemStack[] items, UUID playerID) throws AccessCooldownException;
}
