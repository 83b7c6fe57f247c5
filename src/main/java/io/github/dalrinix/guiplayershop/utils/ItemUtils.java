/*
 * Writes and reads the colored lore lines that mark item prices and sale profits on item stacks.
 * Price and profit lines start with fixed color-code prefixes. They are read back by matching
 * those prefixes and parsing the text after them, so writers and readers must share the same
 * constants and number format. Also sorts price maps, checks tool or armor materials and maps
 * enchantment ids to Bukkit names.
 */
package io.github.dalrinix.guiplayershop.utils;

import io.github.dalrinix.guiplayershop.Setts;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.milkbowl.vault.item.Items;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

@SuppressWarnings("deprecation")
public class ItemUtils {
	/**
	 * These prefixes act as markers: the readers find price lines by substring match on these
	 * exact color-code sequences, so lore written with an older prefix would no longer be found.
	 */
	public static final String PRICE_LORE = ChatColor.RESET.toString()+ChatColor.UNDERLINE.toString()+ChatColor.GOLD.toString()+"Price:"+ChatColor.YELLOW.toString() +" $";
	public static final String PRICE_EACH = ChatColor.RESET.toString()+ChatColor.UNDERLINE.toString()+ChatColor.GRAY.toString()+"Price each: "+ChatColor.GREEN.toString()+ChatColor.BOLD.toString() +"$";
	  

	/**
	 * Both profit prefixes are the same length, since each color code is two characters, which
	 * lets getProfitAmount cut either one using PROFIT_LORE's length.
	 */
	public static final String PROFIT_LORE = ChatColor.RESET.toString()+ChatColor.DARK_BLUE.toString()+ChatColor.UNDERLINE.toString()+"Profit:" +ChatColor.YELLOW.toString() +" $";
	public static final String PROFIT_LORE2 = ChatColor.RESET.toString()+ChatColor.BLUE.toString()+ChatColor.UNDERLINE.toString()+"Profit:"+ChatColor.YELLOW.toString() +" $";
	
	
	
	
	/**
	 * Appends a total price line after any existing lore, plus a per-item line when that setting
	 * is on and the stack holds more than one. For price 10 and amount 4 the second line shows
	 * 2.5. A null stack or price returns null with nothing changed.
	 */
	public static ItemStack addPriceLore(ItemStack itemStack, Double price){
		if (itemStack == null) return null;
		if (price == null) return null;
		
		ItemMeta im = itemStack.getItemMeta();
		List<String> list;
		if (im.hasLore()) list = im.getLore();
		else list = new ArrayList<>();
		
		list.add(PRICE_LORE+priceFormatted(price));
		
		if (Setts.var_showPriceEach && itemStack.getAmount()>1){
			double each = price / itemStack.getAmount();
			list.add(PRICE_EACH+priceFormatted(each));
		}
		
		im.setLore(list);
		itemStack.setItemMeta(im);
		return itemStack;
	}
	/**
	 * Removes every lore line containing either price prefix and keeps all other lore; stacks
	 * without meta or lore are returned unchanged.
	 */
	public static ItemStack removePriceLore(ItemStack itemStack){
		if (itemStack == null) return null;
		if (!itemStack.hasItemMeta()) return itemStack;
		ItemMeta im = itemStack.getItemMeta();
		if (!im.hasLore()) return itemStack;
		List<String> list = im.getLore();
		
		Iterator<String> it = list.iterator();
		while (it.hasNext()){
			String s = it.next();
			if (s.contains(PRICE_LORE)||s.contains(PRICE_EACH)){
				it.remove();
			}
		}
		
		im.setLore(list);
		itemStack.setItemMeta(im);
		return itemStack;
	}
	/**
	 * Reads the first lore line containing the price prefix and parses the text after the prefix
	 * length, dropping the grouping commas that priceFormatted adds. Zero, negative or unparsable
	 * values give null.
	 */
	public static Double getLorePrice(ItemStack itemStack){
		if (itemStack == null) return null;
		if (!itemStack.hasItemMeta()) return null;
		ItemMeta im = itemStack.getItemMeta();
		if (!im.hasLore()) return null;
		for (String s: im.getLore()){
			if (s.contains(PRICE_LORE)){
				String priceString = s.substring(PRICE_LORE.length(), s.length()).replace(",", "");
				try {
					Double d = Double.parseDouble(priceString);	
					return d>0 ? d : null;
				}
				catch (Exception ex){
					ex.printStackTrace();
					return null;
				}
			}
		}
		return null;
	}
	/**
	 * Rounds half-up to two decimals, then formats with US grouping. For example 1234.567 becomes
	 * 1,234.57, and 2.5 stays 2.5 because trailing zeros are not kept.
	 */
	public static String priceFormatted(double price){
		BigDecimal bd = new BigDecimal(price);
		bd = bd.setScale(2, RoundingMode.HALF_UP);
		double round = bd.doubleValue();
		
		return NumberFormat.getNumberInstance(Locale.US).format(round);
	}
	
	/**
	 * Accepts only paper, the check item built by getPaymentCheck, and returns the positive amount
	 * on its first profit line, or null otherwise.
	 */
	public static Double getProfitAmount(ItemStack itemStack){
		if (itemStack == null) return null;
		if (itemStack.getType()!= Material.PAPER) return null;
		if (!itemStack.hasItemMeta()) return null;
		ItemMeta im = itemStack.getItemMeta();
		if (!im.hasLore()) return null;
		
		for (String s: im.getLore()){
			if (s.contains(PROFIT_LORE)||s.contains(PROFIT_LORE2)){
				String profitString = s.substring(PROFIT_LORE.length(), s.length()).replace(",", "");
				try {
					Double d = Double.parseDouble(profitString);
					return d>0 ? d : null;
				}
				catch (Exception ex){
					ex.printStackTrace();
					return null;
				}
			}
		}
		return null;
	}
	
	
	/**
	 * Creates a single paper check listing the sold item and count, the profit, the buyer, and the
	 * day and time of the given date. The profit line uses PROFIT_LORE2 so that getProfitAmount
	 * can read it back.
	 */
	public static ItemStack getPaymentCheck(ItemStack saleItemStack, double paymentAmount, String buyerName, Date date){

		ItemStack i = new ItemStack(Material.PAPER, 1);
		ItemMeta im = i.getItemMeta();

		im.setDisplayName(ChatColor.DARK_GREEN+"Item Sold!");
		
		List<String> list = new ArrayList<>();
		
		// Uses Vault's item name when the lookup succeeds; any exception falls back to the raw
		// material name.
		try{
			list.add(ChatColor.RESET.toString()+ChatColor.BLUE.toString()+ChatColor.UNDERLINE+"Item:"+ChatColor.YELLOW +" "+ Items.itemByStack(saleItemStack).getName()+" (x"+saleItemStack.getAmount()+")");
		}
		catch (Exception ex){
			list.add(ChatColor.RESET.toString()+ChatColor.BLUE.toString()+ChatColor.UNDERLINE+"Item:"+ChatColor.YELLOW +" "+ saleItemStack.getType().toString()+" (x"+saleItemStack.getAmount()+")");
		}
		
		list.add(PROFIT_LORE2+priceFormatted(paymentAmount));
		
		list.add(ChatColor.RESET.toString()+ChatColor.BLUE.toString()+ChatColor.UNDERLINE+"Buyer:"+ChatColor.YELLOW +" "+buyerName);
		
		// The doubled quote prints a literal apostrophe before the two-digit year; day and month
		// names follow the default locale.
		list.add(ChatColor.RESET.toString()+ChatColor.BLUE.toString()+ChatColor.UNDERLINE+"Day:"+ChatColor.YELLOW +" "+ new SimpleDateFormat("EE d MMMM ''yy").format(date));
		list.add(ChatColor.RESET.toString()+ChatColor.BLUE.toString()+ChatColor.UNDERLINE+"Time:"+ChatColor.YELLOW +" "+new SimpleDateFormat("HH:mm:ss").format(date));
		
		
		im.setLore(list);
		i.setItemMeta(im);
		return i;
		
	}
	
	/**
	 * Returns a new map in ascending value order, so {a=5.0, b=2.0} yields b then a; the
	 * LinkedHashMap keeps that order when iterated.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static Map<String, Double> sortByPrice(Map<String, Double> map) {
	    List list = new LinkedList(map.entrySet());
	    Collections.sort(list, new Comparator() {
	        public int compare(Object o1, Object o2) {
	            return ((Comparable) ((Map.Entry) (o1)).getValue())
	                    .compareTo(((Map.Entry) (o2)).getValue());
	        }
	    });

	    Map<String, Double> result = new LinkedHashMap<String, Double>();
	    for (Iterator it = list.iterator(); it.hasNext();) {
	        Map.Entry entry = (Map.Entry) it.next();
	        result.put((String) entry.getKey(), (Double)entry.getValue());
	    }
	    return result;
	} 
	
	/**
	 * True when the material name contains any listed tool or armor word; the AXE check also
	 * matches PICKAXE names.
	 */
	public static boolean hasUses(Material mat){
		if (mat == null) return false;
		String matName = mat.toString();
		if (matName.contains("PICKAXE") || matName.contains("SWORD") || matName.contains("HOE") || matName.contains("AXE") || matName.contains("SPADE") || matName.contains("LEGGINGS") || matName.contains("HELMET") || matName.contains("CHESTPLATE") || matName.contains("BOOTS") || matName.contains("FLINT_AND_STEEL")) return true;
		else return false;
	}
	
	
	// Minecraft enchantment ids mapped to Bukkit enchantment names
	private static Map<String, String> enchants = new LinkedHashMap<String, String>();
	static {
		enchants.put("protection" , "PROTECTION_ENVIRONMENTAL");
		enchants.put("fire_protection" , "PROTECTION_FIRE");
		enchants.put("feather_falling" , "PROTECTION_FALL");
		enchants.put("blast_protection" , "PROTECTION_EXPLOSIONS");
		enchants.put("projectile_protection" , "PROTECTION_PROJECTILE");
		enchants.put("respiration" , "OXYGEN");
		enchants.put("aqua_affinity" , "WATER_WORKER");
		enchants.put("thorns" , "THORNS");
		enchants.put("sharpness" , "DAMAGE_ALL");
		enchants.put("smite" , "DAMAGE_UNDEAD");
		enchants.put("bane_of_arthropods" , "DAMAGE_ARTHROPODS");
		enchants.put("knockback" , "KNOCKBACK");
		enchants.put("fire_aspect" , "FIRE_ASPECT");
		enchants.put("looting" , "LOOT_BONUS_MOBS");
		enchants.put("efficiency" , "DIG_SPEED");
		enchants.put("silk_touch" , "SILK_TOUCH");
		enchants.put("unbreaking" , "DURABILITY");
		enchants.put("fortune" , "LOOT_BONUS_BLOCKS");
		enchants.put("power" , "ARROW_DAMAGE");
		enchants.put("punch" , "ARROW_KNOCKBACK");
		enchants.put("flame" , "ARROW_FIRE");
		enchants.put("infinity" , "ARROW_INFINITE");
		enchants.put("luck_of_the_sea" , "LUCK");
		enchants.put("lure" , "LURE");
	}
	/**
	 * Lowercases the input and returns the Bukkit name for the first key, in insertion order, that
	 * contains it. For example fire resolves to PROTECTION_FIRE before FIRE_ASPECT. Input matching
	 * no key is returned as given.
	 */
	public static String betterEnchantName(String enchant){
		String enc = enchant.toLowerCase();
		
		for (Map.Entry<String, String> entry : enchants.entrySet())
		{
			if (entry.getKey().contains(enc)) return entry.getValue();
		}
		return enchant;
	}
	
}
