/*
 * Integration tests that drive a started server through console lines and check the printed
 * replies, the files under plugins/GuiPlayerShop and the rewritten config. Each test starts
 * through ServerTestBase.start, which stores the server in s, so later s.run calls continue the
 * same session. run returns only what was printed since the previous call, so each has check sees
 * only that batch. Settings passed to start are written into config.yml before the plug-in loads.
 */
package io.github.dalrinix.guiplayershop;

import static io.github.dalrinix.guiplayershop.TestServer.has;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class CommandsIT extends ServerTestBase {
    @Test
    void helpAndVersionAnswerConsoleAndPlayers() throws Exception {
        // "/gps foo" from the console gets the player-only reply, which is the last text checked
        // below.
        String out = start().run("/gps", "join alice", "as alice /gps version", "/gps help", "/gps foo");
        has(out, "CONSOLE> GuiPlayerShop is made by ShopAuthor.", "CONSOLE> Version: 1.0", "alice> Version: 1.0",
                "CONSOLE> -- GuiPlayerShop Command Help --", "CONSOLE> Shop alias: /shop", "CONSOLE> Sell alias: /sell",
                "CONSOLE> Find alias: /find", "CONSOLE> /gps version - Show the plugin version.", "CONSOLE> You must be a player to do this.");
    }

    @Test
    void reloadTakesNewAliasAndNeedsPermissionFromPlayers() throws Exception {
        start().run("join alice", "perm alice guiplayershop.shop.self");
        // The alias is edited in the file on disk, so only an explicit reload can pick it up.
        File file = new File(folder, "plugins/GuiPlayerShop/config.yml");
        Files.write(file.toPath(), new String(Files.readAllBytes(file.toPath())).replace("shop-alias: shop", "shop-alias: store").getBytes());
        // alice holds only guiplayershop.shop.self, so her reload attempt must be refused and
        // leave the old alias in place.
        has(s.run("as alice /gps reload"), "alice> [GPS] You don't have permission to do this.");
        // After the console reload, help shows /store and alice can open her own shop through the
        // new alias; the wait gives the shop load time to print its reply.
        has(s.run("/gps reload", "/gps help", "as alice /store", "wait 0.5"), "CONSOLE> Config reloaded.", "CONSOLE> Shop alias: /store",
                "alice> [GPS] Opening the shop of alice.");
    }

    @Test
    void shopSignOpensTheNamedShop() throws Exception {
        // The sign command splits its text on |, giving the first line and then the owner's name.
        // "[Shop]" is recognised as a shop sign, since the refusal is about permission.
        has(start().run("join alice", "join bob", "sign bob [Shop]|alice"), "bob> [GPS] You don't have permission to do this.");
        // With the permission granted, a first line that is not a shop tag opens nothing.
        has(s.run("perm bob guiplayershop.sign.use", "sign bob Hello|alice", "wait 0.5", "inv bob"), "bob open: none");
        // "[gpsSHOP]" is accepted as well and opens alice's shop for bob.
        has(s.run("sign bob [gpsSHOP]|alice", "wait 0.5", "inv bob"), "bob> [GPS] Opening the shop of alice.", "bob open: alice");
    }

    @Test
    void purchasesGoToTheTransactionLogWhichIsRenamedAtNextStart() throws Exception {
        start().run(ShopIT.SELLER);
        // alice offers 2 diamonds at 3 each, so bob's 10 covers the total of 6 when he clicks slot
        // 0.
        s.run("give alice DIAMOND 2", "as alice /sell 3", "join bob", "money bob 10", "perm bob guiplayershop.shop.others",
                "as bob /shop alice", "wait 0.5", "click bob 0");
        File logs = new File(folder, "plugins/GuiPlayerShop/logs");
        has(new String(Files.readAllBytes(new File(logs, "transactions.log").toPath())), "bought x2 DIAMOND's from");
        // The restart renames the old log to a name starting with transactionLog and creates a
        // fresh transactions.log; exactly one renamed file is expected.
        s.stop();
        s.start();
        File[] old = logs.listFiles((dir, name) -> name.startsWith("transactionLog"));
        assertEquals(1, old.length);
        has(new String(Files.readAllBytes(old[0].toPath())), "bought x2 DIAMOND's from");
        assertTrue(new File(logs, "transactions.log").exists());
    }

    @Test
    void nothingIsLoggedWithTransactionLogOff() throws Exception {
        start("log-transactions: false").run(ShopIT.SELLER);
        s.run("give alice DIAMOND 2", "as alice /sell 3", "join bob", "money bob 10", "perm bob guiplayershop.shop.others",
                "as bob /shop alice", "wait 0.5", "click bob 0");
        // With logging off, the logs folder is never created.
        assertFalse(new File(folder, "plugins/GuiPlayerShop/logs").exists());
    }

    @Test
    void missingConfigKeysAreFilledAndSetOnesKept() throws Exception {
        File file = new File(folder, "plugins/GuiPlayerShop/config.yml");
        // Constructing TestServer writes config.yml without starting the server, so keys can be
        // removed before the plug-in first reads the file.
        TestServer server = new TestServer(folder, "item-register-tax: 0.2");
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        config.set("find-alias", null);
        config.set("debug-mode", null);
        config.save(file);
        s = server.start();
        has(s.output(), "[WARNING] [GuiPlayerShop] config entry not found: \"find-alias\", using default: find",
                "[WARNING] [GuiPlayerShop] config entry not found: \"debug-mode\", using default: false");
        // The file is read again: the removed keys must have been written back with their
        // defaults, while the set tax of 0.2 is kept.
        config = YamlConfiguration.loadConfiguration(file);
        assertEquals("find", config.getString("find-alias"));
        assertTrue(config.contains("debug-mode"));
        assertEquals(0.2, config.getDouble("item-register-tax"));
    }

    @Test
    void unknownLanguageFallsBackToEnglish() throws Exception {
        // There is no messages_de.yml, so the plug-in logs an error and the permission refusal
        // still appears in English.
        has(start("language: de").run("join alice", "as alice /gps shop"),
                "[ERROR] The messages file messages_de.yml wasn't found. Using the default english messsages.",
                "alice> [GPS] You don't have permission to do this.");
    }

    @Test
    void creativeAndCombatAreRefusedUnlessBypassed() throws Exception {
        // bob is op, so the creative check hits his /gps shop and /gps sell, yet after being
        // tagged he still opens his shop. alice is tagged without op and is refused for sell, find
        // and shop.
        String out = start("enable-CombatTag-hook: true").run("join bob", "op bob", "gamemode bob creative", "as bob /gps shop",
                "as bob /gps sell 3", "gamemode bob survival", "tag bob", "join alice", "perm alice guiplayershop.sell",
                "perm alice guiplayershop.find", "perm alice guiplayershop.shop.self", "tag alice", "give alice DIAMOND 1",
                "as alice /gps sell 3", "as alice /gps find diamond", "as alice /gps shop", "as bob /gps shop", "wait 0.5");
        has(out, "[INFO] [GuiPlayerShop] CombatTag was found, using CombatTagApi.", "bob> [GPS] Opening the shop of bob.");
        // Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one is the
        // number of occurrences: 2 creative refusals and 3 combat refusals.
        assertEquals(2, out.split("bob> \\[GPS\\] You can't do this in creative mode.", -1).length - 1, out);
        assertEquals(3, out.split("alice> \\[GPS\\] You can't do this while in combat.", -1).length - 1, out);
    }
}
