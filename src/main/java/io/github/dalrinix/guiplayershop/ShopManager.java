/*
 * Keeps an in-memory cache of each shop owner's slot array, keyed by owner UUID, and loads and
 * saves it through the plugin's ShopHandler. Flat-file work runs on the calling thread. Database
 * work runs on async tasks, and the caller learns it is still pending through an
 * AccessCooldownException. Inventory event handlers copy a cached array into a chest view, track
 * which player is viewing which shop, and turn clicks into purchases, withdrawn listings or profit
 * pickups, pushing each changed slot to the online viewers. A repeating async task saves and
 * evicts shops whose logged activity is older than the configured idle time, and two database-only
 * queries mix cached listings with rows from the items table.
 */
package io.github.dalrinix.guiplayershop;

import io.github.dalrinix.guiplayershop.datamanagement.AccessCooldownException;
import io.github.dalrinix.guiplayershop.datamanagement.DatabaseShopHandler;
import io.github.dalrinix.guiplayershop.datamanagement.FlatFileShopHandler;
import io.github.dalrinix.guiplayershop.datamanagement.ShopHandler;
import io.github.dalrinix.guiplayershop.utils.ItemUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.milkbowl.vault.item.Items;
import net.milkbowl.vault.permission.Permission;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.scheduler.BukkitTask;

public class ShopManager {

	private GPSPlugin instance = GPSPlugin.getInstance();
	/**
	 * Owner UUID to slot array, where the index is the inventory slot; concurrent because async
	 * load, save and idle tasks write it. openShop and addItemToShop index it up to the owner's
	 * shop size, so a cached array must be at least that long.
	 */
	private Map<UUID, ItemStack[]> playerShopItems = new ConcurrentHashMap<UUID, ItemStack[]>();
	/**
	 * Owner UUID to the last activity time in milliseconds; the idle timer reads it and drops an
	 * entry only after that owner's save returns normally.
	 */
	private Map<UUID, Long> lastShopActivity;
	/**
	 * Filled by onInventoryOpen and cleared by onInventoryClose and onPlayerQuitEvent; it decides
	 * which clicks are shop clicks and who gets live slot updates.
	 */
	private Map<UUID, UUID> shoppingPlayers = new ConcurrentHashMap<UUID, UUID>(); //Player, opened shop
	/**
	 * Stays null when saveInactiveShops refuses to start the timer.
	 */
	private BukkitTask saveIdleShopsTask;

	public ShopManager() {
		// Assigned before saveInactiveShops so the timer always finds a map to iterate.
		this.lastShopActivity = new ConcurrentHashMap<UUID, Long>();
		saveInactiveShops();
	}

	/**
	 * Retrieves and caches a shop.
	 * If MYSQL, it forces an AccessCooldownException no matter what -.-
	 * @param playerID
	 * @throws AccessCooldownException may be thrown from a DatabaseShopHandler
	 */
	public void cacheShopItems(final UUID playerID) {
		cacheShopItems(playerID, null);
	}

	/**
	 * Retrieves and caches a shop.
	 * If MYSQL, it forces an AccessCooldownException no matter what -.-
	 * @param playerID
	 * @param runnable fired <b>always</b> fired on the <b>main</b> thread
	 * @throws AccessCooldownException may be thrown from a DatabaseShopHandler
	 */
	public void cacheShopItems(final UUID playerID, final Runnable runnable) {
		// An already cached shop only schedules the callback, so the callback always runs one tick
		// later on the main thread and never inside this call.
		if(!playerShopItems.containsKey(playerID)) { //if there's no entry for some reason
			logShopActivity(playerID); //just in case
			final ShopHandler handler = instance.getShopHandler();
			if(handler instanceof FlatFileShopHandler) { //if it's a flat file, perform task synchronously
				try {
					// If the handler refuses with a cooldown, nothing is cached; the finally block
					// still schedules the callback, which must then check isShopCached itself.
					playerShopItems.put(playerID, handler.getShopItems(playerID));
				} catch(AccessCooldownException e) {
				} finally {
					if(runnable != null) instance.getServer().getScheduler().runTask(instance, runnable);
				}
			} else if(handler instanceof DatabaseShopHandler) { //if it's a MYSQL approach, perform task asynchronously
				// The load runs off the main thread and the cache entry appears only when it
				// finishes, so callers cannot read the shop during this call.
				instance.getServer().getScheduler().runTaskAsynchronously(instance, new Runnable() {
					@Override
					public void run() {
						try {
							final ItemStack[] shopItems = handler.getShopItems(playerID);
							playerShopItems.put(playerID, shopItems);
						} catch(AccessCooldownException e) {
						} finally {
							if(runnable != null) instance.getServer().getScheduler().runTask(instance, runnable);
						}
					}
				});
				// Thrown right after scheduling, so a caller such as addItemToShop reports the
				// shop as unavailable while the load finishes for the next attempt. A handler of
				// any other type caches nothing and never runs the callback.
				throw new AccessCooldownException("Waiting for async mysql item load."); //will be caught by parent
			}
		} else {
			if(runnable != null) instance.getServer().getScheduler().runTask(instance, runnable);
		}
	}

	/**
	 * Determines whether a player's shop is cached
	 * @param playerID
	 * @return boolean
	 */
	public boolean isShopCached(UUID playerID) {
		return playerShopItems.containsKey(playerID);
	}

	/**
	 * Save the cached shop items and clear entry
	 * @param playerID
	 */
	public void saveShopItems(final UUID playerID) {
		// An uncached shop is a no-op with no exception, which the idle timer relies on to retire
		// its activity entry.
		if(playerShopItems.containsKey(playerID)) {
			ShopHandler sh = instance.getShopHandler();
			if(sh instanceof FlatFileShopHandler) { //if it's a flatfile, just save the items
				instance.getShopHandler().saveShopItems(playerShopItems.get(playerID), playerID);
				playerShopItems.remove(playerID); //clear
			} else if(sh instanceof DatabaseShopHandler) { //if it's a mysql approach, perform task asynchronously
				// A disabled plugin cannot schedule Bukkit tasks, so during shutdown the save runs
				// on the current thread instead.
				if(instance.isEnabled()) {
					instance.getServer().getScheduler().runTaskAsynchronously(instance, new Runnable() {
						@Override
						public void run() {
							// The cache is read when the task runs, not when it is scheduled,
							// so edits made in between are saved too. It leaves the cache before
							// the save, so a later edit loads the shop anew instead of going into
							// an array that is dropped.
							ItemStack[] items = playerShopItems.remove(playerID); //clear
							// Two saves scheduled back to back both reach here; the second finds
							// the entry already taken and does nothing.
							if(items == null) return; //an earlier save took it
							try {
								instance.getShopHandler().saveShopItems(items, playerID);
							} catch(AccessCooldownException e) {
								// Putting the array back keeps the edits, and the shop stays
								// cached so a later save tries again.
								playerShopItems.put(playerID, items); //refused: keep it cached
							}
						}
					});
				} else {
					try {
						// On a cooldown the entry is not removed, so the items stay cached rather
						// than being lost.
						instance.getShopHandler().saveShopItems(playerShopItems.get(playerID), playerID); //plugin is being disabled; WE NEED TO DO THIS NOW
						playerShopItems.remove(playerID); //clear
					} catch(AccessCooldownException e) {  }
				}
				// Thrown on both database paths, even after the synchronous shutdown save, so
				// callers always treat a database save as unfinished. In the idle timer this keeps
				// the activity entry; on the next run the shop is no longer cached, the call
				// returns normally and the entry is removed.
				throw new AccessCooldownException("Waiting for async mysql item load."); //will be caught by parent
			}
		}
	}

	/**
	 * Opens a shop according to the owner's permitted shop size.
	 * Caches the shop first if it isn't cached yet.
	 * @param shopper
	 * @param playerID
	 */
	public void openShop(Player shopper, UUID playerID) {
		// Logged before anything else so the idle timer does not evict a shop that someone is
		// opening.
		logShopActivity(playerID);
		// With the database handler an uncached shop makes this throw AccessCooldownException out
		// of openShop, and the caller must handle it.
		if(!playerShopItems.containsKey(playerID)) cacheShopItems(playerID);
		ItemStack[] cachedItems = playerShopItems.get(playerID);
		// The size comes from the owner's row permissions checked in the shopper's world. For
		// example, an owner with rows.four gets 36 slots, so only cached slots 0 to 35 are shown.
		int shopSize = getShopSize(playerID, shopper.getWorld().getName());
		// The inventory title is the owner's name.
		Inventory shopOf = Bukkit.createInventory(shopper, shopSize, instance.getServer().getOfflinePlayer(playerID).getName());
		for(int i=0; i<shopSize; i++) {
			shopOf.setItem(i, cachedItems[i]); //copy shop items
		}
		// Closing first fires the close handler for any view that is still open, so the marker set
		// next is not cleared before the new view opens.
		shopper.closeInventory();
		// The marker carries the owner UUID to onInventoryOpen, which registers the viewer only if
		// the open is not cancelled.
		shopper.setMetadata("opening-shop", new FixedMetadataValue(instance, playerID.toString())); //for later
		shopper.openInventory(shopOf); //open copy inventory
	}

	/**
	 * Tells the shopping players to update inventory if a player is inside their shop
	 * @param shopOwner
	 * @param slot
	 */
	private void updateShopViewersSlot(UUID shopOwner, int slot) {
		// The stack is read once from the cache, so the owner's shop must be cached when this is
		// called.
		final ItemStack item = playerShopItems.get(shopOwner)[slot];
		for(Map.Entry<UUID, UUID> entrySet: shoppingPlayers.entrySet()) {
			if(entrySet.getValue().toString().equals(shopOwner.toString())) {
				Player potentialOnlineMember = instance.getServer().getPlayer(entrySet.getKey());
				if(potentialOnlineMember != null) {
					// Only the top inventory at that slot is overwritten, which assumes each
					// viewer still has the shop view open.
					potentialOnlineMember.getOpenInventory().getTopInventory().setItem(slot, item);
					potentialOnlineMember.updateInventory();
				}
			}
		}
	}

	/**
	 * Tells the online players inside a shop to close their inventory
	 * @param shopOwner
	 */
	public void closeShopViewers(UUID shopOwner) {
		// Closing an inventory can fire the close handler, which removes entries from
		// shoppingPlayers; ConcurrentHashMap iteration tolerates removals made during the loop.
		for(Map.Entry<UUID, UUID> entrySet: shoppingPlayers.entrySet()) {
			if(entrySet.getValue().toString().equals(shopOwner.toString())) {
				Player potentialOnlineMember = instance.getServer().getPlayer(entrySet.getKey());
				if(potentialOnlineMember != null) {
					potentialOnlineMember.closeInventory();
					potentialOnlineMember.sendMessage(instance.getMsgs().getMessage("err_shop_closed"));
				}
			}
		}
	}

	public void addItemToShop(Player player, ItemStack itemInHand, double price) {
		UUID playerID = player.getUniqueId();
		logShopActivity(playerID);
		// With the database handler the first call starts the load and fails here, so the player
		// sees an unavailable message and a retry can succeed.
		if(!playerShopItems.containsKey(playerID)) {
			try {
				cacheShopItems(playerID);
			} catch (AccessCooldownException e) { //mysql unavailable
				player.sendMessage(instance.getMsgs().getMessage("err_shop_unavailable"));
				return;
			}
		}
		// Accepted prices run from 0 up to max-sell-price, both ends included.
		if(price > instance.getSetts().getDouble("max-sell-price") || price < 0) {
			player.sendMessage(instance.getMsgs().getMessage("err_invalid_price"));
			return;
		}
		boolean canAdd = false;
		int shopSize = getShopSize(playerID, player.getWorld().getName());
		ItemStack[] items = playerShopItems.get(playerID);
		// This first pass only checks that a free slot exists, so no tax is charged when the shop
		// is full.
		for(int i=0; i<shopSize; i++) { //scan for empty slot
			if(items[i] == null || items[i].getType() == Material.AIR) {
				canAdd = true;
				break;
			}
		}
		if(!canAdd) { //no empty slots
			player.sendMessage(instance.getMsgs().getMessage("err_shop_is_full"));
			return;
		}
		if(!instance.getPerms().playerHas(player, "guiplayershop.selltax.none")) {
			// The configured rate is scaled by the permission multiplier. For example,
			// item-register-tax 0.1 with the half multiplier gives a rate of 0.05, so a price of
			// 200 costs a tax of 10, and the message shows the rate as 5.
			double taxRate = instance.getSetts().getDouble("item-register-tax") * getTaxDiscount(player);
			double tax = price * taxRate;
			// The tax is taken before the item moves; if the withdrawal fails, nothing changes in
			// the shop.
			if(!instance.getEcon().withdrawPlayer(player, tax).transactionSuccess()) {
				player.sendMessage(instance.getMsgs().getMessage("err_not_enough_money"));
				return; //not enough money
			}
			player.sendMessage(instance.getMsgs().getMessage("msg_register_tax_pax").replace("{PRICE}", ItemUtils.priceFormatted(tax))
					.replace("{TAX}", ItemUtils.priceFormatted(taxRate*100)));
		}
		// The returned stack supplies the amount and name used in the confirmation message.
		itemInHand = ItemUtils.addPriceLore(itemInHand, price); //add price lore
		for(int i=0; i<shopSize; i++) {
			if(items[i] == null || items[i].getType() == Material.AIR) {
				// The stored stack is read again from the player's hand, which is then emptied.
				items[i] = player.getItemInHand();//add
				player.setItemInHand(null);
				updateShopViewersSlot(playerID, i); //update users inside the shop
				// Items.itemByStack can fail for items it does not know, so the catch falls back
				// to the material name.
				try {
					player.sendMessage(instance.getMsgs().getMessage("msg_item_added")
							.replace("{AMOUNT}", String.valueOf(itemInHand.getAmount()))
							.replace("{PRICE}", ItemUtils.priceFormatted(price))
							.replace("{NAME}", Items.itemByStack(itemInHand).getName()));
				} catch(Throwable t) { //maybe custom item
					player.sendMessage(instance.getMsgs().getMessage("msg_item_added")
							.replace("{AMOUNT}", String.valueOf(itemInHand.getAmount()))
							.replace("{PRICE}", ItemUtils.priceFormatted(price))
							.replace("{NAME}", itemInHand.getType().toString()));
				}
				return;
			}
		}
	}

	public Set<UUID> getCachedShops() {
		// Returns the live key view of the concurrent map, so it changes as shops are cached and
		// evicted.
		return playerShopItems.keySet();
	}

	//=================================================================================================================
    //= COMMON FUNCTIONS ==============================================================================================
    //=================================================================================================================

	public void onInventoryOpen(InventoryOpenEvent event) {
		Player eventPlayer = (Player) event.getPlayer();
		if(eventPlayer.hasMetadata("opening-shop")) { //opening a shop
			// The marker is read and removed before the cancel check, so a cancelled open leaves
			// no stale marker behind.
			UUID shopOwner = UUID.fromString(eventPlayer.getMetadata("opening-shop").get(0).asString()); //get shop
			eventPlayer.removeMetadata("opening-shop", instance);
			if(event.isCancelled()) return;
			shoppingPlayers.put(eventPlayer.getUniqueId(), shopOwner); //log, online members will see realtime updates on their inventories
		}
    }

	public void onInventoryClose(InventoryCloseEvent event) {
		// Any closed inventory unregisters the player, whether or not it was a shop.
		shoppingPlayers.remove(event.getPlayer().getUniqueId());
	}

    public void onInventoryClick(InventoryClickEvent event) {
        Player targetPlayer = (Player) event.getWhoClicked();
        UUID targetID = targetPlayer.getUniqueId();
        if(shoppingPlayers.containsKey(targetID)) { //clicked on a shoppings inventory
            // Every click by a registered viewer is cancelled, including clicks in their own
            // inventory, so no stack can be dragged in or out of the view.
            event.setCancelled(true); //disable moving
			UUID shopOwner = shoppingPlayers.get(targetID);
			// Reference comparison with the top inventory: clicks in the bottom inventory stay
			// cancelled but do nothing else.
			if(event.getClickedInventory() != event.getView().getTopInventory()) return; //not inside top inventory
            boolean self = shopOwner.toString().equals(targetPlayer.getUniqueId().toString());
            logShopActivity(shopOwner);
            // The shop may have been evicted by the idle timer while the view stayed open, so it
            // is reloaded here.
            if(!playerShopItems.containsKey(shopOwner)) {
				try {
					cacheShopItems(shopOwner);
				} catch (AccessCooldownException e) { //something went wrong D:
					targetPlayer.sendMessage(instance.getMsgs().getMessage("err_shop_unavailable"));
					targetPlayer.closeInventory();
					return;
				}
			}
            ItemStack[] shopItems = playerShopItems.get(shopOwner);
            int slot = event.getSlot();
            ItemStack clickedItem = shopItems[slot];
            if(clickedItem == null) return; //nothing here
            // A slot without a price lore is taken to be a payment check left by an earlier sale.
            Double price = ItemUtils.getLorePrice(clickedItem);
            if(price == null) {
                if(self) {
                    // Payment is deposited only here, when the owner clicks the check; the sale
                    // itself takes the buyer's money without paying the owner.
                    Double profitAmount = ItemUtils.getProfitAmount(clickedItem);
                    if(profitAmount == null) {
                        targetPlayer.sendMessage(ChatColor.RED + "Stuff went seriously wrong. Sorry for the lost item.");
                        // A slot with neither a price nor a profit amount is cleared.
                        shopItems[slot] = null;
                        updateShopViewersSlot(shopOwner, slot); //update shop viewers
                        return;
                    }
                    instance.getEcon().depositPlayer(targetPlayer, profitAmount); //give profits
                    targetPlayer.sendMessage(instance.getMsgs().getMessage("msg_earn_profit").replace("{PRICE}", ItemUtils.priceFormatted(profitAmount)));
                    shopItems[slot] = null;
                    updateShopViewersSlot(shopOwner, slot); //update shop viewers
                    return;
                } else {
                    targetPlayer.sendMessage(instance.getMsgs().getMessage("err_no_permission"));
                    return;
                }
            } else {
                // The owner can take back their own listing for free; anyone else needs a balance
                // that covers the price.
                if(self || instance.getEcon().has(targetPlayer, price)) { //nice, we can buy
                	String amount = String.valueOf(clickedItem.getAmount());
                    if(!self) {
                    	try {
							targetPlayer.sendMessage(instance.getMsgs().getMessage("msg_item_bought")
									.replace("{AMOUNT}", amount)
									.replace("{NAME}", Items.itemByStack(clickedItem).getName())
									.replace("{PRICE}", ItemUtils.priceFormatted(price))
									.replace("{PLAYER}", instance.getServer().getOfflinePlayer(shopOwner).getName()));
						} catch(Throwable t) { //item no name?
							targetPlayer.sendMessage(instance.getMsgs().getMessage("msg_item_bought")
									.replace("{AMOUNT}", amount)
									.replace("{PRICE}", ItemUtils.priceFormatted(price))
									.replace("{NAME}", clickedItem.getType().toString())
									.replace("{PLAYER}", instance.getServer().getOfflinePlayer(shopOwner).getName()));
						}
                        instance.getEcon().withdrawPlayer(targetPlayer, price); //take money
                    } else {
						try {
							targetPlayer.sendMessage(instance.getMsgs().getMessage("msg_sell_cancelled")
									.replace("{AMOUNT}", amount)
									.replace("{NAME}", Items.itemByStack(clickedItem).getName())
									.replace("{PRICE}", ItemUtils.priceFormatted(price)));
						} catch(Throwable t) { //item no name?
							targetPlayer.sendMessage(instance.getMsgs().getMessage("msg_sell_cancelled")
									.replace("{AMOUNT}", amount)
									.replace("{NAME}", clickedItem.getType().toString())
									.replace("{PRICE}", ItemUtils.priceFormatted(price)));
						}
                    }
                    // The item is given back with the price lore removed; addItem returns the
                    // stacks that did not fit, and those are dropped at the player's feet.
                    for(ItemStack leftOver : targetPlayer.getInventory().addItem(ItemUtils.removePriceLore(clickedItem)).values()) { //give item
                        targetPlayer.getWorld().dropItemNaturally(targetPlayer.getLocation(), leftOver); //move, if inv is full
                    }
                    if(self) { //that's it for the shop owner
                        shopItems[slot] = null;
                    } else {
                        // A sold slot now holds a payment check built from the price, buyer name
                        // and time, which the owner later redeems through the branch above.
                        shopItems[slot] = ItemUtils.getPaymentCheck(clickedItem, price, targetPlayer.getName(), new Date());
						instance.logTransaction("Buyer " + targetPlayer.getName() + "(" + targetPlayer.getUniqueId().toString() + ") bought x" + amount + " " +
								clickedItem.getType().toString() + "'s " + "from " + shopOwner.toString() + " for $" + price);
                        Player shopOwnerOnline = instance.getServer().getPlayer(shopOwner);
                        if(shopOwnerOnline != null) { //notify if online
							try {
								shopOwnerOnline.sendMessage(instance.getMsgs().getMessage("msg_sold_alert")
										.replace("{AMOUNT}", amount)
										.replace("{NAME}", Items.itemByStack(clickedItem).getName())
										.replace("{PRICE}", ItemUtils.priceFormatted(price))
										.replace("{PLAYER}", targetPlayer.getName()));
							} catch(Throwable t) { //item no name?
                                shopOwnerOnline.sendMessage(instance.getMsgs().getMessage("msg_sold_alert")
										.replace("{AMOUNT}", amount)
										.replace("{PRICE}", ItemUtils.priceFormatted(price))
										.replace("{NAME}", clickedItem.getType().toString())
										.replace("{PLAYER}", targetPlayer.getName()));
							}
                            if(instance.getSetts().getBoolean("sell-alert-sound")) {
                                // Played through the world at the owner's location, so nearby
                                // players hear it as well.
                                shopOwnerOnline.getWorld().playSound(shopOwnerOnline.getLocation(), Sound.NOTE_PLING, 1, 1); //ding
                            }
                        }
                    }
                    // Every outcome except the refused purchase refreshes that slot for all
                    // viewers.
                    updateShopViewersSlot(shopOwner, slot); //update shop viewers
                    return; //nice, bought
                } else { //DENIED
                	targetPlayer.sendMessage(instance.getMsgs().getMessage("err_not_enough_money"));
                }
            }
        } else { //figure out player inventories
            // When enabled, clicking any item in a non-shop inventory whose lore carries a price
            // or profit marker deletes that item.
            if(Setts.var_forceCheckForDupes) {
                ItemStack clickedItem = event.getCurrentItem();
                if(clickedItem == null) return;
                if(clickedItem.hasItemMeta()) {
                    ItemMeta itemMeta = clickedItem.getItemMeta();
                    if(itemMeta.hasLore()) {
                        for(String lineOfLore : itemMeta.getLore()) {
                            if(lineOfLore.contains(ItemUtils.PRICE_LORE)||
                               lineOfLore.contains(ItemUtils.PROFIT_LORE)||
                               lineOfLore.contains(ItemUtils.PROFIT_LORE2)) {
                                event.setCurrentItem(null);
                                targetPlayer.updateInventory(); //update player's inventory
                                targetPlayer.sendMessage("That item was STOLEN from a shop!! But don't worry, it's gone now...");
                            }
                        }
                    }
                }
            }
        }
    }

	public void onPlayerQuitEvent(PlayerQuitEvent event) {
		UUID playerID = event.getPlayer().getUniqueId();
		try {
			// Pending database saves throw right away; that is ignored, and the async save still
			// runs.
			instance.getShopManager().saveShopItems(playerID); //save the shop
		} catch (AccessCooldownException e) {
		}
		shoppingPlayers.remove(playerID);
		// Viewers are closed out only when offline shops are disabled; otherwise they keep
		// shopping after the owner leaves.
		if(!instance.getSetts().getBoolean("allow-offline-player-shops")) closeShopViewers(playerID); //close shoppers if no longer allowed to shop offline
	}

	public int getShopSize(UUID playerID, String worldName) {
		// An OfflinePlayer is used so the check works when the owner is not online.
		OfflinePlayer potentialPlayerOnline = instance.getServer().getOfflinePlayer(playerID);
		final Permission perms = instance.getPerms();
		// The largest granted row count wins, so the result is always a multiple of 9 from 9 to
		// 54.
		if(perms.playerHas(worldName, potentialPlayerOnline, "guiplayershop.rows.six")) {
            return 9 * 6;
        } else if(perms.playerHas(worldName, potentialPlayerOnline, "guiplayershop.rows.five")) {
            return 9 * 5;
        } else if(perms.playerHas(worldName, potentialPlayerOnline, "guiplayershop.rows.four")) {
            return 9 * 4;
        } else if(perms.playerHas(worldName, potentialPlayerOnline, "guiplayershop.rows.three")) {
            return 9 * 3;
        } else if(perms.playerHas(worldName, potentialPlayerOnline, "guiplayershop.rows.two")) {
            return 9 * 2;
        } else {
            return 9; //default
        }
	}

	/**
	 * Returns the multiplier applied to the register tax; the first matching permission in this
	 * order wins. For example, a player with both onefourth and half gets 0.25, and a player with
	 * none of them gets 1.
	 */
	public double getTaxDiscount(Player player) {
		final Permission perms = instance.getPerms();
		if(perms.playerHas(player, "guiplayershop.selltax.onesixth")) {
			return 0.15;
		}
		if(perms.playerHas(player, "guiplayershop.selltax.onefourth")) {
			return 1 - (3.0 / 4.0);
		}
		if(perms.playerHas(player, "guiplayershop.selltax.onethirth")) {
			return 0.33;
		}
		if(perms.playerHas(player, "guiplayershop.selltax.half")) {
			return 1 - (1.0 / 2.0);
		}
		if(perms.playerHas(player, "guiplayershop.selltax.threefourth")) {
			return 1 - (1.0 / 4.0);
		}
		return 1;
	}

	public Map<String, Double> getCheapestSellers(Material itemType, short itemDurability, Map<Enchantment, Integer> enchants) {
		String tablePrefix = Setts.var_tablePrefix;
		// Returns null unless the database handler is in use, even for listings that are cached.
		if((instance.getShopHandler() instanceof DatabaseShopHandler) == false) return null; //is using mysql?
    	Map<String, Double> results = new HashMap<String, Double>();
    	for(Map.Entry<UUID, ItemStack[]> entrySet : playerShopItems.entrySet()) {
    		int slot = 0;
    		for(ItemStack it : entrySet.getValue()) {
    			// A durability of -1 matches any durability.
    			if(it == null || it.getType() != itemType || itemDurability != -1 && it.getDurability() != itemDurability) {
    				slot++;
    				continue;
    			}
    			Double price = ItemUtils.getLorePrice(it);
    			// Slots without a price or priced at zero, such as payment checks, are never
    			// offered.
    			if(price == null || price.doubleValue() == 0) {
    				slot++;
    				continue;
    			}
    			if(enchants != null) {
    				if(!it.hasItemMeta() || it.getItemMeta().hasEnchants() == false) {
    					slot++;
    					continue;
    				}
    				final ItemMeta meta = it.getItemMeta();
    				boolean ok = true;
    				// Every requested enchantment must be present; a level of 0 or less accepts
    				// any level, and otherwise the level must match exactly. An item may carry
    				// extra enchantments.
    				for(Map.Entry<Enchantment, Integer> enchantsMap : enchants.entrySet()) {
    					if(meta.hasEnchant(enchantsMap.getKey()) && (enchantsMap.getValue() <= 0
    							|| meta.getEnchantLevel(enchantsMap.getKey()) == enchantsMap.getValue())) {
    						continue;
    					}
    					ok=false;
    				}
    				// Keys are the owner UUID, a dash and a two-digit slot, and values are the
    				// price per single item. For example, slot 7 holding 64 items priced 32
    				// becomes "owner-07" with 0.5.
    				if(ok) results.put(entrySet.getKey().toString() + "-" + (slot<10?"0"+slot:String.valueOf(slot)), price / it.getAmount());
    			} else {
    				results.put(entrySet.getKey().toString() + "-" + (slot<10?"0"+slot:String.valueOf(slot)), price / it.getAmount());
    			}
    			slot++;
    		}
    	}
    	// Without offline shops, only cached shops are searched.
    	if(!Setts.var_allowOfflineShop) return ItemUtils.sortByPrice(results);
        //fetch the shops that aren't cached from the database
        Connection conn;
        try {
            conn = ((DatabaseShopHandler) instance.getShopHandler()).getConnection();
        } catch(Exception e) {
            e.printStackTrace();
            return null;
        }
        StringBuilder alreadyCheckedShops = new StringBuilder("");
        for(UUID id : playerShopItems.keySet()) {
            // Rows whose uuid starts with a cached owner's UUID are skipped, because for those
            // shops the cached arrays were already searched.
            alreadyCheckedShops.append("AND uuid NOT LIKE \"").append(id.toString()).append("%\" ");
        }
        StringBuilder enchantsStatement = new StringBuilder("");
        if(enchants != null) {
            for(Map.Entry<Enchantment, Integer> enchantsMap : enchants.entrySet()) {
                // Enchantments are matched as text inside the enchants column: the enchantment
                // name, followed by #level only when a positive level is requested.
                enchantsStatement.append("AND enchants LIKE \"%").append(enchantsMap.getKey().getName());
                if(enchantsMap.getValue() > 0) {
                    enchantsStatement.append("#").append(enchantsMap.getValue());
                }
                enchantsStatement.append("%\" ");
            }
        }
        PreparedStatement ps;
        ResultSet rs;
        try {
            // priceEach is computed in SQL as price/amount, matching the per-item value used for
            // cached slots.
            ps = conn.prepareStatement("SELECT uuid,price/amount AS priceEach FROM " + tablePrefix + "items WHERE type=\"" + itemType.toString() + "\" "
                    + (itemDurability==-1?"":"AND durability=" + String.valueOf(itemDurability) + " ")
                    + alreadyCheckedShops.toString() + enchantsStatement.toString() + "ORDER BY priceEach ASC;");
            rs = ps.executeQuery();
        } catch(Exception e) {
            e.printStackTrace();
            try {
                conn.close();
            } catch (SQLException e1) {
                e1.printStackTrace();
            }
            return null;
        }
        if(rs != null) {
            try {
                while(rs.next()) {
                    try {
                        // getDouble returns 0 for a SQL NULL, so the zero check also skips those
                        // rows.
                        Double price = rs.getDouble("priceEach");
                        if(price == null || price.doubleValue() == 0) continue;
                        // Database rows are keyed by their uuid column value as it is stored.
                        results.put(rs.getString("uuid"), price);
                    } catch(Exception e) { /* unreadable row, skip it */ }
                }
            } catch(SQLException e) {
                e.printStackTrace();
                try {
                    conn.close();
                } catch (SQLException e1) {
					e1.printStackTrace();
                } finally {
                	try {
						ps.close();
					} catch (Exception e1) {
						e1.printStackTrace();
					}
                }
                return null;
            }
        }
        try {
        	ps.close();
        	conn.close();
        } catch (SQLException e) {
        	e.printStackTrace();
        }
    	// The cached and database results are merged into one map before ItemUtils sorts it by
    	// price.
    	return ItemUtils.sortByPrice(results);
	}

	public void logShopActivity(UUID playerID) {
		// Called on every open, click and listing, which keeps the shop out of reach of the idle
		// timer.
		lastShopActivity.put(playerID, System.currentTimeMillis());
	}

	public void saveInactiveShops() {
		// Idle times of 30 seconds or less disable tracking entirely, and the task field stays
		// null.
		if(Setts.var_shopIdleTime <= 30) {
			instance.warning("The idle time to save a shop is dangerously low! "
					+ "There won't be any idle shop tracking. Change the idle-shop-save-time-seconds note in the config.yml!");
			return;
		}
		this.saveIdleShopsTask =
		instance.getServer().getScheduler().runTaskTimerAsynchronously(instance, new Runnable() {
			@Override
			public void run() {
				try {
					if(instance.isEnabled()) {
						// The setting is in seconds; for example, 300 becomes 300000 ms.
						Long shopIdleTime = Setts.var_shopIdleTime * 1000L;
						Long timeNow = System.currentTimeMillis();
						Iterator<Map.Entry<UUID, Long>> itr = lastShopActivity.entrySet().iterator();
						while(itr.hasNext()) {
							Map.Entry<UUID, Long> potentialIdleShop = itr.next();
							if(timeNow - potentialIdleShop.getValue() >= shopIdleTime) { //yep, that shop has been idle for too long
								// An owner who is still online keeps their shop cached unless
								// offline shops are allowed.
								if(Setts.var_allowOfflineShop || Bukkit.getPlayer(potentialIdleShop.getKey()) == null) { //... and is allowed to be saved
									try {
                                        // With the database handler this throws on the first pass;
                                        // the activity entry survives, so the next pass, finding
                                        // the shop gone from the cache, removes it.
                                        saveShopItems(potentialIdleShop.getKey());
                                        itr.remove(); //remove that player (DON'T remove cache!!)
                                    } catch (AccessCooldownException e) {
                                    }
								}
							}
						}
					}
				} catch(Exception e) { //prevent crashes
					e.printStackTrace();
				}
			}
		}, 1200, 1200); //every 60 seconds
	}

	public void cancelSaveIdleShopsTask() {
		// Does nothing when the timer was never started.
		if(saveIdleShopsTask != null) {
			instance.getServer().getScheduler().cancelTask(saveIdleShopsTask.getTaskId());
		}
	}

	public int getCacheSize() {
		return playerShopItems.size();
	}

	public UUID getRandomShopUUID() {
		String tablePrefix = Setts.var_tablePrefix;
		// Database-only, like getCheapestSellers; otherwise null.
		if((instance.getShopHandler() instanceof DatabaseShopHandler) == false) return null; //is using mysql?
    	//collect the cached slots that have a price
    	Set<String> ignoredShopsAndSlots = new HashSet<String>();
        for(Map.Entry<UUID, ItemStack[]> entrySet : playerShopItems.entrySet()) {
        	for(int i=0; i<entrySet.getValue().length; i++) {
        		if(entrySet.getValue()[i] == null) continue;
        		Double price = ItemUtils.getLorePrice(entrySet.getValue()[i]);
        		if(price == null || price <= 0) continue;
        		// Builds the same owner-dash-two-digit-slot keys as getCheapestSellers for every
        		// priced cached slot.
        		ignoredShopsAndSlots.add(entrySet.getKey().toString() + "-" + (i <= 9 ? "0" : "") + String.valueOf(i));
        	}
        }
        StringBuilder ignoredUUIDs = new StringBuilder("");
        for(String UUIDandSlot : ignoredShopsAndSlots) {
        	// Each key is added as an OR uuid= condition after the price>0 filter.
        	ignoredUUIDs.append(" OR uuid=\"").append(UUIDandSlot).append("\"");
        }
        //fetch a random UUID
    	UUID result = null;
        Connection conn = null;
        PreparedStatement ps = null;
        try {
        	conn = ((DatabaseShopHandler) instance.getShopHandler()).getConnection();
        	// ORDER BY rand() with LIMIT 1 picks a single random matching row.
        	ps = conn.prepareStatement("select uuid from " + tablePrefix + "items where price>0" + ignoredUUIDs.toString() + " order by rand() limit 1;");
        	ResultSet qr = ps.executeQuery();
        	if(qr.next()) {
        		// The first 36 characters of the uuid column, the length of a canonical UUID
        		// string, give the owner; the result stays null when no row matches or the query
        		// fails.
        		result = UUID.fromString(qr.getString("uuid").substring(0, 36));
        	}
        } catch (Exception e) {
        	e.printStackTrace();
        } finally {
        	try {
				if(ps != null) ps.close();
				if(conn != null) conn.close();
			} catch (SQLException e) { e.printStackTrace(); }
        }
        return result;
	}

}
