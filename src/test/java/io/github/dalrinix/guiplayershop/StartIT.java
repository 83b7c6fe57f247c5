/*
 * Start-up tests that create TestServer directly instead of through ServerTestBase, so each test
 * stops its own server at the end. One checks that a reachable database gets the prefixed tables
 * and that the default config is written. The others check that the plug-in disables itself when
 * the database or Vault is missing.
 */
package io.github.dalrinix.guiplayershop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartIT {
    @TempDir
    File folder;

    @Test
    void startsAgainstMariaDbAndAnswers() throws Exception {
        TestServer s = new TestServer(folder).start();
        try (Connection c = TestServer.database()) {
            for (String table : new String[] {"items", "players"}) {
                // Table lookups use this server's prefix, so tables from other runs are not
                // matched.
                ResultSet rs = c.getMetaData().getTables(null, null, s.prefix + table, null);
                assertTrue(rs.next(), table);
            }
            // The items table must have a column named full.
            assertTrue(c.getMetaData().getColumns(null, null, s.prefix + "items", "full").next());
        }
        YamlConfiguration config = YamlConfiguration.loadConfiguration(new File(folder, "plugins/GuiPlayerShop/config.yml"));
        assertEquals(0.1, config.getDouble("item-register-tax"));
        assertEquals("jdbc:mysql://localhost:3306/guiplayershop_db", config.getString("mysql.jdbc-url"));
        String out = s.run("join alice", "as alice /gps version");
        assertTrue(out.contains("alice> Version: 1.0"), out);
        // The transaction log file exists right after start, before any purchase.
        assertTrue(new File(folder, "plugins/GuiPlayerShop/logs/transactions.log").exists());
        s.stop();
    }

    @Test
    void disablesItselfWithoutDatabase() throws Exception {
        // Port 1 on the loopback address is used so that the connection fails.
        TestServer s = new TestServer(folder, "mysql.jdbc-url: jdbc:mysql://127.0.0.1:1/none").start();
        String out = s.output();
        assertTrue(out.contains("Something went wrong while connecting to the database."), out);
        // Disabling after the failed connection must not itself log an error.
        assertFalse(out.contains("Error while disabling"), out);
        assertFalse(s.server.getPluginManager().getPlugin("GuiPlayerShop").isEnabled());
        s.stop();
    }

    @Test
    void disablesItselfWithoutVault() throws Exception {
        // Passing only CombatTag as a built-in leaves Vault out.
        TestServer s = new TestServer(folder).start("CombatTag");
        assertTrue(s.output().contains("Vault Economy not found! Plugin is disbabling!!"));
        assertFalse(s.server.getPluginManager().getPlugin("GuiPlayerShop").isEnabled());
        s.stop();
    }
}
