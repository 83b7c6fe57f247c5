/*
 * Tests for selling into a shop, opening and buying from shops, payment checks, storage across
 * restarts, the register tax and idle saving. Most tests begin with SELLER, which gives alice 100
 * plus the sell and own-shop permissions, then opens and closes her shop so it stays loaded; later
 * lines continue on s. The amounts in the expected text follow a default register tax of 10% on
 * the total price and a shop of 9 slots unless a rows permission is held. Some checks read the
 * plug-in's database tables, named with the prefix TestServer chose.
 */
package io.github.dalrinix.guiplayershop;

import static io.github.dalrinix.guiplayershop.TestServer.has;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Arrays;

import io.github.dalrinix.guiplayershop.utils.ItemUtils;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.Test;

class ShopIT extends ServerTestBase {
    /** alice, with 100, may sell and open her own shop, which is loaded. */
    static final String[] SELLER = {"join alice", "money alice 100", "perm alice guiplayershop.sell",
        "perm alice guiplayershop.shop.self", "as alice /shop", "wait 0.5", "close alice"};

    @Test
    void sellPutsHeldStackInShopWithPriceAndTax() throws Exception {
        start().run(SELLER);
        // 16 diamonds at 2.5 each price the stack at 40; the 10% tax is 4, which leaves 96 of
        // alice's 100.
        String out = s.run("give alice DIAMOND 16", "as alice /sell 2.5", "balance alice", "as alice /shop", "wait 0.5", "inv alice");
        // The stack lands in slot 0 with two price lore lines, one for the total and one per item.
        has(out, "You paid $4 register tax (10%).", "16x Diamond is now for sale in your shop for $40.", "balance alice 96.0",
                "alice hand: empty", "alice open: alice\nslot 0: 16xDIAMOND name= lore=[Price: $40, Price each: $2.5] ench=[]");
    }

    @Test
    void shopOpensForAnotherPlayerWithOwnersRows() throws Exception {
        start().run(SELLER);
        String out = s.run("join bob", "perm bob guiplayershop.shop.others", "as bob /shop alice", "wait 0.5");
        has(out, "bob> [GPS] Opening the shop of alice.");
        // The top inventory bob sees has the owner's shop size. It is 9 by default and 27 once
        // alice holds guiplayershop.rows.three, which is read on each open.
        assertEquals(9, s.server.getPlayerExact("bob").getOpenInventory().getTopInventory().getSize());
        s.run("perm alice guiplayershop.rows.three", "as bob /shop alice", "wait 0.5");
        assertEquals(27, s.server.getPlayerExact("bob").getOpenInventory().getTopInventory().getSize());
        has(s.run("as bob /shop nobody", "wait 0.5"), "bob> [GPS] Player nobody was not found.");
    }

    @Test
    void buyingPaysOwnerThroughPaymentCheck() throws Exception {
        start().run(SELLER);
        // carol views the same shop while bob buys, which shows that the sale reaches other
        // viewers.
        String out = s.run("give alice DIAMOND 16", "as alice /sell 2.5", "join bob", "money bob 500", "join carol",
                "perm bob guiplayershop.shop.others", "perm carol guiplayershop.shop.others",
                "as bob /shop alice", "as carol /shop alice", "wait 0.5", "click bob 0", "balance bob", "inv bob", "inv carol");
        // bob pays 40 from 500, leaving 460, and receives the diamonds without price lore. carol's
        // view shows slot 0 replaced by a paper payment check that names the buyer and the profit.
        has(out, "bob> [GPS] You bought 16x Diamond from alice for $40.", "alice> [GPS] bob bought 16x Diamond from your shop for $40.",
                "sound alice NOTE_PLING", "balance bob 460.0", "bob inventory:\nslot 0: 16xDIAMOND name= lore=[] ench=[]",
                "carol open: alice\nslot 0: 1xPAPER name=Item Sold! lore=[Item: Diamond (x16), Profit: $40, Buyer: bob");
        // The log line names the buyer along with his offline UUID, and identifies the seller by
        // UUID only.
        has(new String(Files.readAllBytes(new File(folder, "plugins/GuiPlayerShop/logs/transactions.log").toPath())),
                "Buyer bob(" + Server.offlineId("bob") + ") bought x16 DIAMOND's from " + Server.offlineId("alice") + " for $40.0");
        // When the owner clicks the check she cashes it: her 96 after tax plus 40 gives 136, and
        // the slot is emptied.
        out = s.run("as alice /shop", "wait 0.5", "click alice 0", "balance alice", "inv alice");
        has(out, "alice> [GPS] You cashed a payment check of $40.", "balance alice 136.0", "alice open: alice\n");
        assertNull(s.server.getPlayerExact("alice").getOpenInventory().getTopInventory().getItem(0));
    }

    @Test
    void buyerWithoutMoneyIsRefusedAndOwnerTakesItemBack() throws Exception {
        start().run(SELLER);
        // 2 diamonds at 5 each cost 10, one more than bob's 9, so his click is refused and nothing
        // moves.
        String out = s.run("give alice DIAMOND 2", "as alice /sell 5", "join bob", "money bob 9", "perm bob guiplayershop.shop.others",
                "as bob /shop alice", "wait 0.5", "click bob 0", "balance bob", "inv bob");
        has(out, "bob> [GPS] You don't have enough money.", "balance bob 9.0", "bob inventory:\nbob open: alice\nslot 0: 2xDIAMOND");
        // When the owner clicks her own unsold item, she takes it back at its price of 10, and
        // bob's open view no longer shows it.
        out = s.run("as alice /shop", "wait 0.5", "click alice 0", "inv alice", "inv bob");
        has(out, "alice> [GPS] You took 2x Diamond ($10) back from your shop.",
                "alice inventory:\nslot 0: 2xDIAMOND name= lore=[] ench=[]\nalice open: alice\nbob hand", "bob open: alice\n");
    }

    @Test
    void shopReadsBackAfterQuitAndRestart() throws Exception {
        start().run(SELLER);
        // The money reset tops alice up after SELLER; the sword has damage 7 and two enchantments.
        s.run("money alice 100", "give alice DIAMOND_SWORD 1 7 DAMAGE_ALL:2 DURABILITY:1");
        ItemStack sword = s.server.getPlayerExact("alice").getItemInHand();
        // Name and lore are set on the held item directly, so the sale must carry custom meta.
        ItemMeta meta = sword.getItemMeta();
        meta.setDisplayName("Blade");
        meta.setLore(Arrays.asList("sharp", "old"));
        sword.setItemMeta(meta);
        // alice quits so her shop is saved, and the server then restarts, so bob's view must be
        // read from the database.
        s.run("as alice /sell 30", "quit alice", "wait 0.5");
        s.stop();
        s.start();
        String out = s.run("join bob", "perm bob guiplayershop.shop.others", "as bob /shop alice", "wait 0.5", "inv bob");
        try (Connection c = TestServer.database()) {
            // The players table keeps alice's name under her offline UUID.
            ResultSet rs = c.createStatement().executeQuery("SELECT name FROM " + s.prefix + "players WHERE uuid='" + Server.offlineId("alice") + "'");
            assertTrue(rs.next());
            assertEquals("alice", rs.getString(1));
        }
        // The price line is appended after the item's own lore lines.
        has(out, "bob open: alice\nslot 0: 1xDIAMOND_SWORD:7 name=Blade lore=[sharp, old, Price: $30] ench=[DAMAGE_ALL:2, DURABILITY:1]");
    }

    @Test
    void itemWithShopLoreOutsideAShopIsRemoved() throws Exception {
        start().run("join bob");
        Player bob = s.server.getPlayerExact("bob");
        // This item carries price lore while sitting in a player's own inventory, outside any
        // shop, and is removed when clicked.
        bob.getInventory().setItem(3, ItemUtils.addPriceLore(new ItemStack(Material.DIAMOND, 2), 4.0));
        has(s.run("click bob 3 bottom"), "bob> That item was STOLEN from a shop!! But don't worry, it's gone now...");
        assertNull(bob.getInventory().getItem(3));
    }

    @Test
    void registerTaxFollowsDiscountPermissions() throws Exception {
        start();
        StringBuilder out = new StringBuilder();
        // The second entry is the suffix after guiplayershop.selltax.; ann's empty suffix gives no
        // discount.
        String[][] sellers = {{"ann", ""}, {"ben", "half"}, {"cid", "onesixth"}, {"dan", "threefourth"}, {"eve", "none"}};
        for (String[] seller : sellers) {
            String n = seller[0];
            // Each seller offers 10 diamonds at 1, a total of 10. The second sell finds an empty
            // hand, so only one tax is paid.
            out.append(s.run("join " + n, "money " + n + " 100", "perm " + n + " guiplayershop.sell", "perm " + n + " guiplayershop.selltax." + seller[1],
                    "give " + n + " DIAMOND 10", "as " + n + " /gps sell 1", "wait 0.5", "as " + n + " /gps sell 1", "balance " + n));
        }
        // Starting from 100, the tax paid is 1 at full rate, 0.5 for half, 0.15 for onesixth, 0.75
        // for threefourth and 0 for none.
        has(out.toString(), "balance ann 99.0", "balance ben 99.5", "balance cid 99.85", "balance dan 99.25", "balance eve 100.0",
                "ann> [GPS] You paid $1 register tax (10%).", "ben> [GPS] You paid $0.5 register tax (5%).");
    }

    @Test
    void sellErrors() throws Exception {
        start().run(SELLER);
        // An empty price gives the usage line and a non-number gives invalid arguments. The prices
        // 0, 2e12 and NaN each get the price refusal.
        String out = s.run("as alice /sell", "as alice /sell abc", "give alice DIAMOND 1", "as alice /sell 0", "as alice /sell 2e12",
                "as alice /gps sell NaN", "join bob", "as bob /sell 2");
        has(out, "alice> Usage: /gps sell <price>", "alice> [GPS] Invalid arguments.",
                "alice> [GPS] That price is not allowed.\nalice> [GPS] That price is not allowed.\nalice> [GPS] That price is not allowed.",
                "bob> [GPS] You don't have permission to do this.");
        // The unsold diamonds are still held, and the tax at 1001 each exceeds what alice has.
        has(s.run("give alice DIAMOND 1", "as alice /sell 1001"), "alice> [GPS] You don't have enough money.");
        // The first sell places the held diamonds in slot 0; the second finds the hand empty.
        has(s.run("as alice /sell 1", "as alice /sell 1"), "alice> [GPS] You have no item in your hand.");
        s.run("money alice 1000");
        // Eight more single diamonds fill slots 1 to 8 of the 9-slot shop at 0.1 tax each, leaving
        // about 999.2.
        for (int i = 0; i < 8; i++) s.run("give alice DIAMOND 1", "as alice /sell 1");
        // The ninth sale is refused as full without further tax. has matches by containment, so
        // the expected balance text only needs to appear somewhere in the printed line.
        has(s.run("give alice DIAMOND 1", "as alice /sell 1", "balance alice"), "alice> [GPS] Your shop is full.", "balance alice 999.19");
    }

    @Test
    void withoutOfflineShopsShopIsCachedOnJoinAndViewersClosedOnQuit() throws Exception {
        // With offline shops off, the shop is loaded as soon as alice joins.
        start("allow-offline-player-shops: false").run("join alice", "wait 0.5");
        assertTrue(GPSPlugin.getInstance().getShopManager().isShopCached(Server.offlineId("alice")));
        // When alice quits, bob's open view is closed and her shop can no longer be found.
        String out = s.run("join bob", "perm bob guiplayershop.shop.others", "as bob /shop alice", "wait 0.5", "quit alice", "inv bob",
                "as bob /shop alice", "wait 0.5");
        has(out, "bob> [GPS] Opening the shop of alice.", "bob> [GPS] The shop has been closed.", "bob open: none",
                "bob> [GPS] Player alice was not found.");
    }

    @Test
    void idleShopIsSaved() throws Exception {
        // The idle time is 31 seconds, and the 62-second wait below covers it.
        start("idle-shop-save-time-seconds: 31").run(SELLER);
        s.run("give alice DIAMOND 3", "as alice /sell 2");
        try (Connection c = TestServer.database()) {
            // A row lock holds the save at slot 5; a sale made meanwhile must not land in an already written slot and be dropped.
            c.setAutoCommit(false);
            // Item rows are keyed by the owner's UUID plus a two-digit slot, so locking the -05
            // row blocks the save partway through.
            c.createStatement().executeQuery("SELECT uuid FROM " + s.prefix + "items WHERE uuid='" + Server.offlineId("alice") + "-05' FOR UPDATE");
            // The emerald sale made while the save is blocked is refused, and the emerald stays in
            // alice's hand.
            has(s.run("wait 62", "give alice EMERALD 1", "as alice /gps sell 1", "inv alice"), "alice hand: 1xEMERALD");
            c.commit();
        }
        // Once the lock is released, the save finishes and the shop leaves the cache.
        s.run("wait 1");
        assertFalse(GPSPlugin.getInstance().getShopManager().isShopCached(Server.offlineId("alice")));
        try (Connection c = TestServer.database()) {
            // Only the diamond row holds an item. Its price column is the total: 3 diamonds at 2
            // each give 6.0.
            ResultSet rs = c.createStatement().executeQuery("SELECT type, amount, price FROM " + s.prefix + "items WHERE type IS NOT NULL");
            assertTrue(rs.next());
            assertEquals("DIAMOND 3 6.0", rs.getString(1) + " " + rs.getInt(2) + " " + rs.getDouble(3));
        }
    }
}
