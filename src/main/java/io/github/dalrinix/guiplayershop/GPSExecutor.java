/*
 * Handles the guiplayershop command for console and players: version and help text, config reload,
 * listing the held item for sale, searching for the cheapest sellers of a material, and opening
 * one player's shop or a random one. onCommand reads the first argument, applies the
 * settings-driven blocks (creative mode, combat tag, permissions) and dispatches, sending shop
 * opening to shopCommand, which also takes a skipPermissions flag for the self/others checks.
 * Lookups that may hit storage run in a Bukkit async task, and their results come back to the main
 * thread through runTask before messages are sent or shops opened. All branches share the plugin
 * singleton's settings, messages, permissions and shop manager.
 */
package io.github.dalrinix.guiplayershop;

import io.github.dalrinix.guiplayershop.datamanagement.AccessCooldownException;
import io.github.dalrinix.guiplayershop.datamanagement.DatabaseShopHandler;
import io.github.dalrinix.guiplayershop.datamanagement.FlatFileShopHandler;
import io.github.dalrinix.guiplayershop.utils.ItemUtils;
import io.github.dalrinix.guiplayershop.utils.QuickID;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.UUID;

import net.milkbowl.vault.item.ItemInfo;
import net.milkbowl.vault.item.Items;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;

public class GPSExecutor implements CommandExecutor {
	/**
	 * Fetched once when the executor is built, so GPSPlugin.getInstance() must already return the
	 * plugin by then; every branch reads settings, messages and managers through this reference.
	 */
	private GPSPlugin instance = GPSPlugin.getInstance();

	@SuppressWarnings("deprecation")
	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
		// Only this command name is handled; any other name falls through to the final return
		// true, so Bukkit never prints a usage message.
		if (command.getName().equalsIgnoreCase("guiplayershop")) {
			final Msgs msgs = instance.getMsgs();
			// Here players execute the commands of the plugin
			if (args.length == 0 || args[0].equalsIgnoreCase("version")) {
				// Command executed in CONSOLE and PLAYER: /gps version
				sender.sendMessage(ChatColor.GOLD + "GuiPlayerShop is made by ShopAuthor.");
				sender.sendMessage(ChatColor.GOLD + "Contact: https://shop-author.example/");
				// A bare command with no arguments shows this same block; the version is read from
				// the plugin description.
				sender.sendMessage(ChatColor.GOLD + "Version: " + instance.getDescription().getVersion());
				sender.sendMessage(ChatColor.YELLOW + "/gps help" + ChatColor.GRAY + " - Show command help.");
				return true;
			} else if (args.length >= 1) {
				// Reload is the one subcommand with a permission check only for players; console
				// senders always reach reloadConfig.
				if (args[0].equalsIgnoreCase("reload")) {
					// Command executed in CONSOLE and PLAYER: /gps reload
					if (sender instanceof Player) {
						if (instance.getPerms().playerHas((Player) sender, "guiplayershop.reload")) {
							instance.getSetts().reloadConfig();
							sender.sendMessage("Config reloaded."); // TODO msgs
						} else {
							sender.sendMessage(msgs.getMessage("err_no_permission"));
						}
						return true;
					} else {
						instance.getSetts().reloadConfig();
						sender.sendMessage("Config reloaded."); // TODO msgs
						return true;
					}
				} else if (args[0].equalsIgnoreCase("help")) {
					// Command executed in CONSOLE and PLAYER: /gps help
						sender.sendMessage(ChatColor.GRAY + "-- GuiPlayerShop Command Help --");
						sender.sendMessage(ChatColor.YELLOW + "/gps shop" + ChatColor.GRAY + " - " + instance.getMsgs().getMessage("help_cmd_shop"));
						// Each alias line is printed only when its setting is non-null and
						// non-empty, so unset aliases stay hidden from the help list.
						String shopAlias = instance.getSetts().getString("shop-alias");
						if (shopAlias != null && shopAlias.length() > 0) sender.sendMessage(ChatColor.GREEN + "Shop alias: " + ChatColor.YELLOW + "/" + shopAlias);
						sender.sendMessage(ChatColor.YELLOW + "/gps sell" + ChatColor.GRAY + " - " + msgs.getMessage("help_cmd_sell"));
						String sellAlias = instance.getSetts().getString("sell-alias");
						if (sellAlias != null && sellAlias.length() > 0) sender.sendMessage(ChatColor.GREEN + "Sell alias: " + ChatColor.YELLOW + "/" + sellAlias);
						sender.sendMessage(ChatColor.YELLOW + "/gps find" + ChatColor.GRAY + " - " + msgs.getMessage("help_cmd_find"));
						String findAlias = instance.getSetts().getString("find-alias");
						if (findAlias != null && findAlias.length() > 0) sender.sendMessage(ChatColor.GREEN + "Find alias: " + ChatColor.YELLOW + "/" + findAlias);
						sender.sendMessage(ChatColor.YELLOW + "/gps version" + ChatColor.GRAY + " - " + msgs.getMessage("help_cmd_version"));
						return true;
				} else {
					// Every remaining subcommand, unknown ones included, needs a Player, so
					// console gets a plain refusal before any argument is parsed.
					if (!(sender instanceof Player)) {
						sender.sendMessage("You must be a player to do this.");
						return true;
					}
					final Player player = (Player) sender;
					// If creative mode isn't allowed...
					if (instance.getSetts().getBoolean("block-creative") && player.getGameMode() == GameMode.CREATIVE) {
						// block-creative covers every player subcommand here; shopCommand repeats
						// the check so calls that skip onCommand are covered too.
						player.sendMessage(instance.getMsgs().getMessage("err_not_allowed_in_creative"));
						return true;
					}

					// random is rewritten to shop random, so it takes shopCommand's random branch;
					// with two arguments and skipPermissions false it must first pass the
					// guiplayershop.shop.others check, then guiplayershop.shop.random.
					if (args[0].equalsIgnoreCase("random")) {
						args = new String[2];
						args[0] = "shop";
						args[1] = "random";
					}
					
					if (args[0].equalsIgnoreCase("shop")) {
						// Command executed in PLAYER: /gps shop
						return shopCommand(args, player, false);
					} else if (args[0].equalsIgnoreCase("sell")) {
						// Command executed in PLAYER: /gps sell <price>
						if (!player.hasPermission("guiplayershop.sell")) {
							// Unlike the other checks, sell uses Bukkit's own hasPermission rather
							// than getPerms().
							player.sendMessage(msgs.getMessage("err_no_permission"));
							return true;
						}
						
						// The combat block applies only when combat tagging is enabled, a combat
						// API is present and the player lacks the bypass permission; the && chain
						// stops before isInCombat is called on a null API.
						if (Setts.var_enableCombatTag && instance.getCombatApi() != null
								&& !instance.getPerms().playerHas(player, "guiplayershop.combattag.bypass")
								&& instance.getCombatApi().isInCombat(player)) {
							player.sendMessage(msgs.getMessage("err_not_allowed_in_combat"));
							return true;
						}
						
						// Exactly one price word is accepted; no price or extra words both show
						// the usage line.
						if (args.length != 2) {
							sender.sendMessage(ChatColor.GRAY + "Usage: /gps sell <price>");
							return true;
						}
						
						Double price;
						try {
							// parseDouble also accepts forms such as NaN or Infinity; anything it
							// rejects ends the command with err_invalid_arguments.
							price = Double.parseDouble(args[1]);
						} catch (Exception e) {
							player.sendMessage(msgs.getMessage("err_invalid_arguments"));
							return true;
						}
						if (player.getItemInHand() == null || player.getItemInHand().getType() == Material.AIR) {
							player.sendMessage(msgs.getMessage("err_no_item_in_hand"));
							return true;
						}
						// The per-item price must be a number above zero and no higher than
						// max-sell-price. The limit is checked per item, not against the stack total.
						if (price.isNaN() || price <= 0 || price > instance.getSetts().getDouble("max-sell-price")) {
							player.sendMessage(msgs.getMessage("err_invalid_price"));
							return true;
						}
						// The stored price covers the whole held stack: a per-item price of 2.5
						// with 16 items in hand passes 40.0.
						instance.getShopManager().addItemToShop(player, player.getItemInHand(), price * player.getItemInHand().getAmount());
					} else if (args[0].equalsIgnoreCase("find") || args[0].equalsIgnoreCase("search")) {
						// Command executed in PLAYER: /gps find <material> <durability> <enchantments> <page>
						if (!instance.getPerms().playerHas(player, "guiplayershop.find")) {
							player.sendMessage(msgs.getMessage("err_no_permission"));
							return true;
						}
						
						if (Setts.var_enableCombatTag && instance.getCombatApi() != null
								&& !instance.getPerms().playerHas(player, "guiplayershop.combattag.bypass")
								&& instance.getCombatApi().isInCombat(player)) {
							player.sendMessage(msgs.getMessage("err_not_allowed_in_combat"));
							return true;
						}
						
						// Missing trailing arguments take defaults: /gps find diamond_sword 0
						// gives durability 0, enchantments ignore and page 1. One argument or more
						// than five shows the usage message.
						String materialArgument, durabilityArgument, enchantmentsArgument, indexArgument;
						if (args.length == 5) {
							materialArgument = args[1];
							durabilityArgument = args[2];
							enchantmentsArgument = args[3];
							indexArgument = args[4];
						} else if (args.length == 4) {
							materialArgument = args[1];
							durabilityArgument = args[2];
							enchantmentsArgument = args[3];
							indexArgument = "1";
						} else if (args.length == 3) {
							materialArgument = args[1];
							durabilityArgument = args[2];
							enchantmentsArgument = "ignore";
							indexArgument = "1";
						} else if (args.length == 2) {
							materialArgument = args[1];
							durabilityArgument = "ignore";
							enchantmentsArgument = "ignore";
							indexArgument = "1";
						} else {
							sender.sendMessage(ChatColor.GRAY + instance.getMsgs().getMessage("msg_find_usage"));
							return true;
						}
						
						final Material material;
						// hand takes the material from the held item, which must not be empty.
						if (materialArgument.equalsIgnoreCase("hand")) {
							if (player.getItemInHand() == null || player.getItemInHand().getType() == Material.AIR) {
								player.sendMessage(msgs.getMessage("err_no_item_in_hand"));
								return true;
							}
							material = player.getItemInHand().getType();
						} else {
							Material mat = null;
							try {
								// The Bukkit enum name is tried first, upper-cased so case does
								// not matter; only when valueOf throws is Vault's Items name
								// lookup tried, and if that also fails material stays null.
								mat = Material.valueOf(materialArgument.toUpperCase());
							} catch (Exception e) {
								ItemInfo item = Items.itemByName(materialArgument);
								if (item != null)
									mat = item.getType();
							}
							material = mat;
						}
						if (material == null) {
							player.sendMessage(instance.getMsgs().getMessage("err_mat_not_found")
									.replace("{MAT}", materialArgument));
							return true;
						}
						
						final Short durability;
						if (durabilityArgument.equalsIgnoreCase("ignore") || durabilityArgument.equalsIgnoreCase("none")) {
							// -1 means any durability; getCheapestSellers receives it and the
							// result display uses it to choose the item lookup and the suffix.
							durability = (short) -1;
						} else if (durabilityArgument.equalsIgnoreCase("hand")) {
							if (player.getItemInHand() == null || player.getItemInHand().getType() == Material.AIR) {
								player.sendMessage(msgs.getMessage("err_no_item_in_hand"));
								return true;
							}
							durability = player.getItemInHand().getDurability();
						} else {
							Short dur = null;
							try {
								// parseShort accepts -32768 to 32767; other numbers and
								// non-numbers stop with err_dur_not_valid. Typing -1 behaves the
								// same as ignore.
								dur = Short.parseShort(durabilityArgument);
							} catch (Exception e) {
								player.sendMessage(instance.getMsgs().getMessage("err_dur_not_valid")
										.replace("{DUR}", durabilityArgument));
								return true;
							}
							durability = dur;
						}
						
						final Integer index;
						try {
							index = Integer.parseInt(indexArgument);
							// The page must be a positive integer; zero, negatives and non-numbers
							// all report err_index_not_valid with the raw text.
							if (index <= 0) {
								player.sendMessage(instance.getMsgs().getMessage("err_index_not_valid")
										.replace("{PAGE}", indexArgument));
								return true;
							}
						} catch (Exception e) {
							player.sendMessage(instance.getMsgs().getMessage("err_index_not_valid")
									.replace("{PAGE}", indexArgument));
							return true;
						}
						
						Map<Enchantment, Integer> enchantmentSettings;
						if (enchantmentsArgument.equalsIgnoreCase("ignore") || enchantmentsArgument.equalsIgnoreCase("none")) {
							enchantmentSettings = null;
						} else {
							enchantmentSettings = new HashMap<Enchantment, Integer>();
							// Tokens are joined by colons, each a name with an optional #level:
							// sharpness#3:unbreaking gives two entries, the first with level 3 and
							// the second with -1, meaning any level.
							String[] details = enchantmentsArgument.split(":");
							for (String str : details) {
								String name = str;
								int level = -1;
								if (str.contains("#")) {
									// The -1 limit keeps a trailing empty part, so sharpness#
									// yields an empty level string that fails parseInt and is
									// reported.
									String[] s = str.split("#", -1);
									name = s[0];
									try {
										level = Integer.parseInt(s[1]);
									} catch (NumberFormatException e) {
										player.sendMessage(instance.getMsgs().getMessage("err_ench_level_not_valid")
												.replace("{LEVEL}", s[1]));
										return true;
									}
								}
								// The name goes through ItemUtils.betterEnchantName and is then
								// looked up upper-cased by Bukkit enchantment name; an unknown
								// name stops the command and echoes the whole token. A repeated
								// enchantment keeps the last level given.
								name = ItemUtils.betterEnchantName(name);
								try {
									Enchantment ench = Enchantment.getByName(name.toUpperCase());
									if (ench != null)
										enchantmentSettings.put(ench, level);
									else {
										player.sendMessage(instance.getMsgs().getMessage("err_ench_not_valid")
												.replace("{ENCH}", str));
										return true;
									}
								} catch (Exception e) {
									player.sendMessage(instance.getMsgs().getMessage("err_ench_not_valid")
											.replace("{ENCH}", str));
									return true;
								}
							}
							// An argument of only colons splits into no tokens, leaving the map
							// empty; null is used instead so it matches the ignore case.
							if (enchantmentSettings.isEmpty())
								enchantmentSettings = null;
						}
						final Map<Enchantment, Integer> enchantments = enchantmentSettings;
						
						// List of enchants
						StringBuilder enchantsListBuilder = new StringBuilder("");
						// Builds the suffix shown after the material, e.g. a map of DAMAGE_ALL to
						// 3 gives [damage all:3]; a level is appended only when positive, and
						// entries follow HashMap order.
						if (enchantments != null) {
							enchantsListBuilder.append("[");
							boolean first = true;
							for (Entry<Enchantment, Integer> e : enchantments.entrySet()) {
								if (first)
									first = false;
								else
									enchantsListBuilder.append(", ");
								enchantsListBuilder.append(e.getKey().getName().toLowerCase().replace("_", " "));
								if (e.getValue() > 0) enchantsListBuilder.append(":").append(e.getValue());
							}
							enchantsListBuilder.append("]");
						}
						final String enchantsLayout = enchantsListBuilder.toString();
						
						// EXECUTE SHOP ACTION
						final ShopManager shopManager = instance.getShopManager();
						player.sendMessage(instance.getMsgs().getMessage("msg_finding_item"));
						final String playerName = player.getName();
						// The seller lookup runs off the main thread; everything it uses is
						// captured in final locals so the task sees fixed values.
						instance.getServer().getScheduler().runTaskAsynchronously(instance, new Runnable() {
							public void run() {
								final Map<String,Double> top = shopManager.getCheapestSellers(material, durability, enchantments);
								instance.getServer().getScheduler().runTask(instance, new Runnable() {
									public void run() {
										// The player may have logged out while the lookup ran, so
										// the online check is by name before anything is sent.
										if (Bukkit.getPlayerExact(playerName) == null) return;
										if (top == null) {
											player.sendMessage(instance.getMsgs().getMessage("err_didnt_find"));
											return;
										} else {
											ItemInfo item = null;
											// With durability -1 the Vault item is looked up by
											// material alone; without a Vault entry the name falls
											// back to the lower-cased material plus :durability
											// when one was given.
											if (durability < 0)
												item = Items.itemByType(material);
											else
												item = Items.itemByType(material, durability);
											player.sendMessage(instance.getMsgs().getMessage("msg_find_result_found")
													.replace("{AMOUNT}", String.valueOf(top.size()))
													.replace("{MAT}", item == null
													? material.toString().toLowerCase().replace("_", " ") + (durability == -1 ? "" : ":" + durability) + enchantsLayout
													: item.getName() + enchantsLayout)
													.replace("{PAGE}", String.valueOf(index)));
											// List of results, 10 per page
											int i = 1, initial = (index-1)*10 + 1, last = index*10;
											// Ranks are counted in the map's iteration order with
											// 10 per page: page 2 gives initial 11 and last 20, so
											// entries 1 to 10 are skipped and the loop breaks on
											// the 21st.
											for (Entry<String, Double> entry : top.entrySet()) {
												if (i < initial) {
													i++;
													continue;
												}
												if (i > last) break;
												String name = null;
												try {
													// The first 36 characters of each key are read as a
													// UUID string; a shorter key or a bad UUID throws,
													// and that row shows ERROR instead of a name.
													OfflinePlayer pl = instance.getServer().getOfflinePlayer(UUID.fromString(entry.getKey().substring(0, 36)));
													name = pl.getName();
												} catch (Exception e) {
													name = "ERROR";
												}
												player.sendMessage(instance.getMsgs().getMessage("msg_find_list")
														.replace("{X}", String.valueOf(i))
														.replace("{NAME}", name)
														.replace("{PRICE}", ItemUtils.priceFormatted(entry.getValue())));
												i++;
											}
										}
									}
								});
							}
						});
					}
				}
				// Reached after sell and find, and for any unknown subcommand, which does nothing
				// and sends no message.
				return true;
			}
		}
		return true;
	}
	
	/**
	 * Perform the /gps shop command.
	 * @param args Arguments.
	 * @param player Player who executes the command
	 * @param skipPermissions Skip permission checks
	 * @return Always true.
	 */
	public boolean shopCommand(String[] args, final Player player, boolean skipPermissions) {
		// If creative mode isn't allowed...
		if (instance.getSetts().getBoolean("block-creative") && player.getGameMode() == GameMode.CREATIVE) {
			player.sendMessage(instance.getMsgs().getMessage("err_not_allowed_in_creative"));
			return true;
		}
		final Msgs msgs = instance.getMsgs();
		// Same combat rule as in onCommand, here checking combat before the bypass permission;
		// skipPermissions does not lift it.
		if (Setts.var_enableCombatTag && instance.getCombatApi() != null && instance.getCombatApi().isInCombat(player)
				&& !instance.getPerms().playerHas(player, "guiplayershop.combattag.bypass")) {
			player.sendMessage(msgs.getMessage("err_not_allowed_in_combat"));
			return true;
		}
		// At most one shop name follows the subcommand.
		if (args.length > 2) {
			player.sendMessage(ChatColor.GRAY + "Usage: /gps shop <name>");
			return true;
		}
		final String name;
		// No name opens the caller's own shop and needs guiplayershop.shop.self; a name needs
		// guiplayershop.shop.others, and skipPermissions bypasses both.
		if (args.length == 1) {
			// Player want to open own shop
			if (skipPermissions || instance.getPerms().playerHas(player, "guiplayershop.shop.self")) {
				name = player.getName();
			} else {
				player.sendMessage(msgs.getMessage("err_no_permission"));
				return true;
			}
		} else {
			// Trying to open other shops
			if (skipPermissions || instance.getPerms().playerHas(player, "guiplayershop.shop.others"))
				name = args[1];
			else {
				player.sendMessage(msgs.getMessage("err_no_permission"));
				return true;
			}
		}
		
		final String playerName;
		
		// Open random shop
		if (name.equalsIgnoreCase("random")) {
			// The random permission is checked even when skipPermissions is true.
			if (!instance.getPerms().playerHas(player, "guiplayershop.shop.random")) {
				player.sendMessage(msgs.getMessage("err_no_permission"));
				return true;
			}
			player.sendMessage(msgs.getMessage("msg_looking_random_shop"));
			playerName = player.getName();
			instance.getServer().getScheduler().runTaskAsynchronously(instance, new Runnable() {
				public void run() {
					// The random owner is picked off the main thread; null means no shop was found
					// and is reported once the task is back on the main thread.
					final UUID id = instance.getShopManager().getRandomShopUUID();
					instance.getServer().getScheduler().runTask(instance, new Runnable() {
						public void run() {
							// The player is fetched again by name because the Player from the
							// caller may have gone offline during the async step.
							Player player = Bukkit.getPlayerExact(playerName);
							if (player == null) return;
							if (id == null) {
								player.sendMessage(msgs.getMessage("err_didnt_find"));
								return;
							}
							
							// A shop that is not cached is loaded first unless storage is
							// flat-file, and it opens in the callback, which re-fetches the player
							// because it runs later. An AccessCooldownException from caching gives
							// msg_shop_is_coming; one from openShop gives err_shop_unavailable.
							if (!instance.getShopManager().isShopCached(id)
									&& !(instance.getShopHandler() instanceof FlatFileShopHandler)) {
								// Shop isn't cached and this is not FlatFile DB
								try {
									instance.getShopManager().cacheShopItems(id, new Runnable() {
										public void run() {
											Player player = Bukkit.getPlayerExact(playerName);
											if (player == null) return;
											try {
												instance.getShopManager().openShop(player, id);
												player.sendMessage(msgs.getMessage("msg_opening_shop")
														.replace("{PLAYER}", String.valueOf(instance.getServer().getOfflinePlayer(id).getName())));
											} catch (AccessCooldownException e) {
												player.sendMessage(msgs.getMessage("err_shop_unavailable"));
											}
										}
									});
								} catch (AccessCooldownException e) {
									player.sendMessage(msgs.getMessage("msg_shop_is_coming"));
								}
							} else {
								// Open shop!
								try {
									instance.getShopManager().openShop(player, id);
									player.sendMessage(msgs.getMessage("msg_opening_shop")
											.replace("{PLAYER}", String.valueOf(instance.getServer().getOfflinePlayer(id).getName())));
								} catch (AccessCooldownException e) {
									player.sendMessage(msgs.getMessage("err_shop_unavailable"));
								}
							}
						}
					});
				}
			});
			
			return true;
		}
		
		final boolean allowOfflinePlayerShops = instance.getSetts()
				.getBoolean("allow-offline-player-shops");
		// With database storage the name-to-UUID lookup runs in an async task and the rest
		// continues on the main thread; other handlers resolve the name on the calling thread
		// further down.
		if (instance.getShopHandler() instanceof DatabaseShopHandler) {
			playerName = player.getName();
			instance.getServer().getScheduler().runTaskAsynchronously(instance, new Runnable() {
				public void run() {
					// allowOfflinePlayerShops is read before the task starts and passed to
					// QuickID; a null result is reported as player not found.
					final UUID id = QuickID.getUUID(name, allowOfflinePlayerShops);
					instance.getServer().getScheduler().runTask(instance, new Runnable() {
						public void run() {
							Player player = Bukkit.getPlayerExact(playerName);
							if (player == null) return;
							if (id == null) {
								player.sendMessage(msgs.getMessage("err_player_not_found").replace("{PLAYER}", name));
								return;
							}
							// The setting is read again here; when offline shops are disabled the
							// owner must be online, checked through getPlayer by UUID.
							if (!instance.getSetts().getBoolean("allow-offline-player-shops")
									&& instance.getServer().getPlayer(id) == null) {
								player.sendMessage(msgs.getMessage("err_player_not_found").replace("{PLAYER}", name));
								return;
							}
							// If shop isn't cached and this is not FlatFile DB
							if (!instance.getShopManager().isShopCached(id)
									&& !(instance.getShopHandler() instanceof FlatFileShopHandler)) {
								try {
									// Same cache-then-open order as the random branch, with the
									// callback re-fetching the player and the same two cooldown
									// messages.
									instance.getShopManager().cacheShopItems(id, new Runnable() {
										public void run() {
											Player player = Bukkit.getPlayerExact(playerName);
											if (player == null) return;
											try {
												instance.getShopManager().openShop(player, id);
												player.sendMessage(msgs.getMessage("msg_opening_shop")
														.replace("{PLAYER}", String.valueOf(instance.getServer().getOfflinePlayer(id).getName())));
											} catch (AccessCooldownException e) {
												player.sendMessage(msgs.getMessage("err_shop_unavailable"));
											}
										}
									});
								} catch (AccessCooldownException e) {
									player.sendMessage(msgs.getMessage("msg_shop_is_coming"));
								}
							} else {
								// Open shop!
								try {
									instance.getShopManager().openShop(player, id);
									player.sendMessage(msgs.getMessage("msg_opening_shop")
											.replace("{PLAYER}", String.valueOf(instance.getServer().getOfflinePlayer(id).getName())));
								} catch (AccessCooldownException e) {
									player.sendMessage(msgs.getMessage("err_shop_unavailable"));
								}
							}
						}
					});
				}
			});
			return true;
		}
		
		// Non-database handlers resolve and open on the calling thread with no caching step; the
		// success message shows the name as typed rather than the stored owner name.
		UUID id = QuickID.getUUID(name, allowOfflinePlayerShops);
		if (id == null) {
			player.sendMessage(msgs.getMessage("err_player_not_found").replace("{PLAYER}", name));
			return true;
		}
		// Open shop
		try {
			instance.getShopManager().openShop(player, id);
			player.sendMessage(instance.getMsgs().getMessage("msg_opening_shop")
					.replace("{PLAYER}", name));
		} catch (AccessCooldownException e) {
			player.sendMessage(msgs.getMessage("err_shop_unavailable"));
		}
		return true;
	}
}
