/*
 * Tests that call plug-in classes directly instead of through console lines: the flat-file shop
 * handler, the callable-statement wrapper and GPSPlugin.copyFolder. The handler test needs a
 * started server for the plug-in's data folder. The statement test needs only a database
 * connection, and the copy test needs only the temporary folder.
 */
package io.github.dalrinix.guiplayershop;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Arrays;
import java.util.UUID;

import io.github.dalrinix.guiplayershop.datamanagement.AccessCooldownException;
import io.github.dalrinix.guiplayershop.datamanagement.FlatFileShopHandler;
import io.github.dalrinix.guiplayershop.internal.db.CachedCallableStatement;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.Test;

class HandlersIT extends ServerTestBase {
    @Test
    void flatFileHandlerSavesAndReadsShopsWithCooldown() throws Exception {
        // The server is started only so the handler has a plug-in data folder to write shopitems
        // into.
        start();
        FlatFileShopHandler handler = new FlatFileShopHandler();
        UUID owner = UUID.randomUUID();
        ItemStack[] items = new ItemStack[54];
        items[0] = new ItemStack(Material.DIAMOND, 5);
        // Slot 7 holds a sword with damage 12, a name, lore and an enchantment, so every part must
        // survive the round trip.
        items[7] = new ItemStack(Material.DIAMOND_SWORD, 1, (short) 12);
        ItemMeta meta = items[7].getItemMeta();
        meta.setDisplayName("Blade");
        meta.setLore(Arrays.asList("Price: $3"));
        meta.addEnchant(Enchantment.getByName("DAMAGE_ALL"), 3, true);
        items[7].setItemMeta(meta);
        handler.saveShopItems(items, owner);
        assertTrue(new File(folder, "plugins/GuiPlayerShop/shopitems/" + owner + ".yml").exists());
        // A second save straight after the first falls inside the owner's cooldown.
        assertThrows(AccessCooldownException.class, () -> handler.saveShopItems(items, owner));
        // The 3.3-second pause must outlast that cooldown before the read.
        Thread.sleep(3300);
        ItemStack[] read = handler.getShopItems(owner);
        // All 54 slots come back, with empty ones as null.
        assertEquals(54, read.length);
        assertEquals(String.valueOf(items[0]), String.valueOf(read[0]));
        assertEquals("1xDIAMOND_SWORD:12 name=Blade lore=[Price: $3] ench=[DAMAGE_ALL:3]", String.valueOf(read[7]));
        assertNull(read[1]);
        // Reading also starts the cooldown, which then blocks both a read and a save for the same
        // owner.
        assertThrows(AccessCooldownException.class, () -> handler.getShopItems(owner));
        assertThrows(AccessCooldownException.class, () -> handler.saveShopItems(items, owner));
        // An owner with no file yields 54 empty slots and no exception.
        assertArrayEquals(new ItemStack[54], handler.getShopItems(UUID.randomUUID()));
        UUID broken = UUID.randomUUID();
        // A file whose YAML cannot be parsed is also reported through AccessCooldownException.
        Files.write(new File(folder, "plugins/GuiPlayerShop/shopitems/" + broken + ".yml").toPath(), "shop: [".getBytes());
        assertThrows(AccessCooldownException.class, () -> handler.getShopItems(broken));
    }

    @Test
    void cachedCallableStatementForwardsUntilClosed() throws Exception {
        try (Connection c = TestServer.database()) {
            // A random suffix keeps the procedure name from clashing with other runs on the shared
            // database.
            String procedure = "p" + UUID.randomUUID().toString().substring(0, 8);
            // The procedure doubles its input, so 21 in gives 42 out, which is read both as an int
            // and as a string.
            c.createStatement().execute("CREATE PROCEDURE " + procedure + "(IN a INT, OUT b INT) SET b = a * 2");
            String sql = "{call " + procedure + "(?, ?)}";
            CallableStatement wrapped = new CachedCallableStatement(sql, c.prepareCall(sql));
            wrapped.setInt(1, 21);
            wrapped.registerOutParameter(2, Types.INTEGER);
            wrapped.execute();
            assertEquals(42, wrapped.getInt(2));
            assertEquals("42", wrapped.getString(2));
            wrapped.close();
            // After close, both reading a value and registering a parameter throw SQLException.
            assertEquals("Statement is closed", assertThrows(SQLException.class, () -> wrapped.getInt(2)).getMessage());
            assertThrows(SQLException.class, () -> wrapped.registerOutParameter(2, Types.INTEGER));
            c.createStatement().execute("DROP PROCEDURE " + procedure);
        }
    }

    @Test
    void copyFolderCopiesTheTree() throws Exception {
        File src = new File(folder, "src/a/b");
        src.mkdirs();
        // Byte 255 and a nested path check that files are copied byte for byte and that
        // directories are recreated.
        Files.write(new File(src, "data.bin").toPath(), new byte[] {0, 1, 2, (byte) 255});
        Files.write(new File(folder, "src/top.txt").toPath(), "top".getBytes());
        GPSPlugin.copyFolder(new File(folder, "src"), new File(folder, "dest"));
        assertArrayEquals(new byte[] {0, 1, 2, (byte) 255}, Files.readAllBytes(new File(folder, "dest/a/b/data.bin").toPath()));
        assertEquals("top", new String(Files.readAllBytes(new File(folder, "dest/top.txt").toPath())));
    }
}
