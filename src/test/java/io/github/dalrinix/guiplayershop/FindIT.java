/*
 * Tests for /gps find, its /find alias, the search subcommand and the random-shop commands,
 * checking the seller lists carol receives. twoSellers builds the shared data. alice and dave each
 * open their shop once so it loads, then sell diamonds, wool with data values and enchanted swords
 * at different prices. dave then quits, so his shop is read from storage while alice's stays
 * loaded. The filter tests walk through the argument forms: a material or hand, a durability or
 * ignore, enchantments joined by colons with #level, and a page.
 */
package io.github.dalrinix.guiplayershop;

import static io.github.dalrinix.guiplayershop.TestServer.has;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

class FindIT extends ServerTestBase {
    /** alice's shop stays cached; dave's is saved when he quits. carol may find and open shops. */
    void twoSellers() throws Exception {
        // Prices per item: diamond is 2 for alice and 1.5 for dave. Wool is 3 for alice's data 14
        // and 4 for dave's data 3. Swords are 50 for dave's sharpness 2 and 40 for alice's
        // sharpness 1 with unbreaking 3.
        start().run("join alice", "join dave", "join carol", "op alice", "op dave", "money alice 1000", "money dave 1000",
                "perm carol guiplayershop.find", "perm carol guiplayershop.shop.others", "perm carol guiplayershop.shop.random",
                "as alice /shop", "as dave /shop", "wait 0.5", "close alice", "close dave",
                "give alice DIAMOND 10", "as alice /sell 2", "give dave DIAMOND 4", "as dave /sell 1.5",
                "give alice WOOL 2 14", "as alice /sell 3", "give dave WOOL 2 3", "as dave /sell 4",
                "give dave DIAMOND_SWORD 1 0 DAMAGE_ALL:2", "as dave /sell 50",
                "give alice DIAMOND_SWORD 1 0 DAMAGE_ALL:1 DURABILITY:3", "as alice /sell 40", "quit dave", "wait 0.5");
    }

    @Test
    void findListsCheapestSellersFirst() throws Exception {
        twoSellers();
        // dave's 1.5 sorts above alice's 2, so the list is ordered by price per item, whether the
        // shop is loaded or saved.
        String list = "Diamond found (page 1):\ncarol> 1. dave - $1.5 each\ncarol> 2. alice - $2 each\n";
        has(s.run("as carol /gps find diamond", "wait 0.5"), "carol> [GPS] Looking for sellers...", "carol> [GPS] 2 sellers of " + list);
        has(s.run("as carol /find diamond", "wait 0.5"), list);
        // With a diamond in hand, "search hand" gives the same list as naming the material.
        has(s.run("give carol DIAMOND 1", "as carol /gps search hand", "wait 0.5"), list);
    }

    @Test
    void durabilityAndEnchantmentFiltersNarrowTheList() throws Exception {
        twoSellers();
        // Data value 14 leaves only alice's wool.
        has(s.run("as carol /gps find wool 14", "wait 0.5"), "1 sellers of Wool found (page 1):\ncarol> 1. alice - $3 each");
        // "hand hand" takes both the material and data value 3 from the held wool, which leaves
        // dave.
        has(s.run("give carol WOOL 1 3", "as carol /gps find hand hand", "wait 0.5"), "1 sellers of Wool found (page 1):\ncarol> 1. dave - $4 each");
        // sharpness maps to DAMAGE_ALL. Level 2 excludes alice's level-1 sword, while the bare
        // name on the next line keeps both, cheapest first.
        has(s.run("as carol /gps find diamond_sword ignore sharpness#2", "wait 0.5"), "1 sellers of Diamond Sword[damage all:2] found (page 1):\ncarol> 1. dave");
        has(s.run("as carol /gps find diamond_sword ignore sharp", "wait 0.5"), "2 sellers of Diamond Sword[damage all] found (page 1):\ncarol> 1. alice - $40 each\ncarol> 2. dave - $50 each");
        // Every listed enchantment must be present: sharpness 2 with unbreaking matches no sword,
        // and sharpness at any level with unbreaking 3 matches alice's.
        has(s.run("as carol /gps find diamond_sword ignore sharpness#2:unbreaking", "wait 0.5"), "0 sellers of Diamond Sword[", "durability");
        has(s.run("as carol /gps find diamond_sword ignore sharp:unbreaking#3", "wait 0.5"), "1 sellers of Diamond Sword[", "durability:3", "carol> 1. alice - $40 each");
    }

    @Test
    void secondPageShowsEntriesElevenToTwenty() throws Exception {
        start().run("join alice", "join carol", "op alice", "money alice 1000", "perm carol guiplayershop.find", "as alice /shop", "wait 0.5");
        // Twelve single diamonds priced 1 to 12 give twelve entries.
        for (int i = 1; i <= 12; i++) s.run("give alice DIAMOND 1", "as alice /sell " + i);
        // Durability and enchantment are both ignored and page 2 is requested; with ten entries
        // per page, only 11 and 12 appear on it.
        String out = s.run("as carol /gps find diamond ignore ignore 2", "wait 0.5");
        has(out, "12 sellers of Diamond found (page 2):\ncarol> 11. alice - $11 each\ncarol> 12. alice - $12 each");
        assertFalse(out.contains("10. alice"), out);
    }

    @Test
    void findArgumentErrors() throws Exception {
        start().run("join carol", "perm carol guiplayershop.find", "join bob");
        has(s.run("as carol /gps find nosuchthing", "as carol /gps find wool x", "as carol /gps find wool 1 ignore 0",
                "as carol /gps find wool 1 ignore x", "as carol /gps find diamond_sword 0 blah", "as carol /gps find diamond_sword 0 sharp#x",
                "as carol /gps find", "as carol /gps find hand", "as bob /gps find diamond"),
                "carol> [GPS] There is no material called nosuchthing.", "carol> [GPS] x is not a valid durability.",
                "carol> [GPS] 0 is not a valid page.", "carol> [GPS] x is not a valid page.", "carol> [GPS] blah is not a valid enchantment.",
                "carol> [GPS] x is not a valid enchantment level.", "carol> Usage: /gps find <material|hand>",
                "carol> [GPS] You have no item in your hand.", "bob> [GPS] You don't have permission to do this.");
    }

    @Test
    void randomOpensAShopWithAPricedItem() throws Exception {
        twoSellers();
        // With alice also gone, neither shop is loaded, so random reports the loading step before
        // opening.
        s.run("quit alice", "wait 0.5");
        has(s.run("as carol /gps random", "wait 0.5", "as carol /gps shop random", "wait 0.5"), "carol> [GPS] Looking for a random shop...",
                "carol> [GPS] The shop is being loaded, it opens in a moment.\ncarol> [GPS] Opening the shop of ");
        // bob lacks guiplayershop.shop.random, and shop.others alone is not enough.
        has(s.run("join bob", "perm bob guiplayershop.shop.others", "as bob /gps random"), "bob> [GPS] You don't have permission to do this.");
    }

    @Test
    void randomWithoutPricedItemsFindsNothing() throws Exception {
        start().run("join carol", "perm carol guiplayershop.shop.others", "perm carol guiplayershop.shop.random");
        has(s.run("as carol /gps random", "wait 0.5"), "carol> [GPS] Nothing was found.");
    }
}
