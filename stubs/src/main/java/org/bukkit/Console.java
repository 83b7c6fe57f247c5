// Stand-in server's console: starts the server in the working folder and runs one command a line
// from standard input on the main thread; at "stop" or the end of input the server stops.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.logging.Level;

import com.trc202.CombatTag.CombatTag;
import net.milkbowl.vault.economy.Economy;
import org.bukkit.block.Block;
import org.bukkit.block.Sign;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class Console {
    private final Server server;
    private final ConsoleCommandSender sender;

    public Console(Server server) {
        this.server = server;
        this.sender = new ConsoleCommandSender(server);
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("."), System.out, "Vault", "CombatTag");
        new Console(server).run(new BufferedReader(new InputStreamReader(System.in)));
    }

    /** Runs lines until "stop" or the end of input, then stops the server. */
    public void run(BufferedReader in) throws Exception {
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop");) execute(line.trim());
        server.stop();
    }

    public void execute(String line) throws Exception {
        String[] words = line.split(" +");
        if (line.isEmpty()) return;
        if (words[0].equals("wait")) {
            Thread.sleep((long) (Double.parseDouble(words[1]) * 1000));
            return;
        }
        server.getScheduler().callSync(() -> {
            try {
                command(line, words);
            } catch (RuntimeException e) {
                server.print("error: " + e);
            }
            return null;
        });
        // As at a console typed by hand, what the line set off (loading, saving) is done before the next line.
        server.getScheduler().awaitIdle(5000);
    }

    private void command(String line, String[] w) throws IOException {
        if (line.startsWith("/")) {
            dispatch(sender, line.substring(1));
            return;
        }
        OfflinePlayer named = w.length > 1 ? new OfflinePlayer(Server.offlineId(w[1]), w[1]) : null;
        Economy economy = w[0].equals("money") || w[0].equals("balance")
                ? server.getServicesManager().getRegistration(Economy.class).getProvider() : null;
        switch (w[0]) {
            case "join":
                server.getPluginManager().callEvent(new PlayerJoinEvent(server.join(w[1])));
                return;
            case "money":
                economy.setBalance(named, Double.parseDouble(w[2]));
                return;
            case "balance":
                server.print("balance " + w[1] + " " + economy.getBalance(named));
                return;
            case "perm":
                server.getGrants(named.getUniqueId()).add(w[2].toLowerCase());
                return;
            case "op":
                server.getGrants(named.getUniqueId()).add("*");
                return;
            case "tag":
            case "untag":
                ((CombatTag) server.getPluginManager().getPlugin("CombatTag")).setTagged(named.getUniqueId(), w[0].equals("tag"));
                return;
            default:
        }
        Player p = w.length > 1 ? server.getPlayerExact(w[1]) : null;
        if (p == null) {
            server.print("error: no such player online in: " + line);
            return;
        }
        switch (w[0]) {
            case "quit":
                server.getPluginManager().callEvent(new PlayerQuitEvent(p));
                server.quit(p);
                break;
            case "as":
                PlayerCommandPreprocessEvent typed = new PlayerCommandPreprocessEvent(p, line.substring(line.indexOf('/')));
                server.getPluginManager().callEvent(typed);
                if (!typed.isCancelled()) dispatch(p, typed.getMessage().substring(1));
                break;
            case "give":
                ItemStack item = new ItemStack(Material.valueOf(w[2].toUpperCase()), w.length > 3 ? Integer.parseInt(w[3]) : 1,
                        w.length > 4 ? Short.parseShort(w[4]) : 0);
                ItemMeta meta = item.getItemMeta();
                for (int i = 5; i < w.length; i++) {
                    String[] ench = w[i].split(":");
                    meta.addEnchant(Enchantment.getByName(ench[0].toUpperCase()), Integer.parseInt(ench[1]), true);
                }
                item.setItemMeta(meta);
                p.setItemInHand(item);
                break;
            case "inv":
                server.print(p.getName() + " hand: " + (p.getItemInHand() == null ? "empty" : p.getItemInHand()));
                server.print(p.getName() + " inventory:");
                printSlots(p.getInventory());
                server.print(p.getName() + " open: " + (p.hasOpenInventory() ? p.getOpenInventory().getTopInventory().getTitle() : "none"));
                if (p.hasOpenInventory()) printSlots(p.getOpenInventory().getTopInventory());
                break;
            case "click":
                InventoryView view = p.getOpenInventory();
                Inventory clicked = w.length > 3 && w[3].equals("bottom") ? view.getBottomInventory() : view.getTopInventory();
                server.getPluginManager().callEvent(new InventoryClickEvent(view, clicked, Integer.parseInt(w[2])));
                break;
            case "close":
                p.closeInventory();
                break;
            case "sign":
                String[] lines = line.substring(line.indexOf(' ', 5) + 1).split("\\|");
                server.getPluginManager().callEvent(new PlayerInteractEvent(p, Action.RIGHT_CLICK_BLOCK,
                        new Block(Material.SIGN_POST, new Sign(lines))));
                break;
            case "gamemode":
                p.setGameMode(GameMode.valueOf(w[2].toUpperCase()));
                break;
            default:
                server.print("error: unknown console command: " + line);
        }
    }

    private void printSlots(Inventory inventory) {
        for (int i = 0; i < inventory.getSize(); i++) {
            if (inventory.getItem(i) != null) server.print("slot " + i + ": " + inventory.getItem(i));
        }
    }

    /** Runs a command line (without "/") for the sender, by command name or alias. */
    public void dispatch(CommandSender who, String text) {
        String[] parts = text.trim().split(" +");
        // Labels with a plug-in prefix such as "plugin:name" find no command here, though a Bukkit
        // server accepts them.
        Command command = server.getPluginManager().getCommand(parts[0]);
        if (command == null || command.getExecutor() == null) {
            who.sendMessage("Unknown command. Type \"/help\" for help.");
            return;
        }
        try {
            // The boolean result is dropped; Bukkit's PluginCommand shows the plugin.yml usage
            // text when an executor returns false.
            command.getExecutor().onCommand(who, command, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        } catch (Throwable t) {
            server.getLogger().log(Level.SEVERE, "Unhandled exception executing command '" + text + "': " + t);
            t.printStackTrace();
        }
    }
}
