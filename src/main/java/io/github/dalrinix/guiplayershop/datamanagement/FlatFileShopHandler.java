/*
 * Keeps each player's shop inventory as a YAML list under "shop.itemlist", in a file named by the
 * player's UUID in a "shopitems" folder inside the plugin data folder. Reads and saves share a
 * per-player cooldown map. Each access marks the player, and a scheduled task clears the mark
 * later. Any access made while the mark is present throws AccessCooldownException. While the
 * plugin is disabled, saves skip the cooldown check.
 */
package io.github.dalrinix.guiplayershop.datamanagement;

import io.github.dalrinix.guiplayershop.GPSPlugin;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import lombok.SneakyThrows;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;

public class FlatFileShopHandler implements ShopHandler {

    private final long ACCESS_COOLDOWN_DURATION = 3000L;
    /**
     * Only whether a UUID is present as a key is ever read; the stored values are placeholders.
     */
    private Map<UUID, Object> cooldowns = new ConcurrentHashMap<>();

    private File userDataDir;

    /**
     * If the folder can't be created, only an error is logged, and the handler is still built.
     */
    public FlatFileShopHandler() {
        try {
            this.userDataDir = new File(GPSPlugin.getInstance().getDataFolder(), "shopitems");

            if (!this.userDataDir.exists()) {
                if (!this.userDataDir.mkdir()) {
                    GPSPlugin.getInstance().error("FAILED TO CREATE userDataDir " + this.userDataDir.getAbsolutePath());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public ItemStack[] getShopItems(UUID playerID) {
        try {
            if (this.isOnCooldown(playerID)) {
                throw new AccessCooldownException("Can't provide the items of player " + playerID.toString());
            }

            // The mark is set before any file work, so a read that later fails still blocks the
            // player's next access.
            this.startCooldown(playerID);

            File userFile = new File(this.userDataDir, playerID.toString() + ".yml");

            if (!userFile.exists()) {
                try {
                    userFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (SecurityException e) {
                    e.printStackTrace();
                }

                // A missing file or a missing list yields an empty 54-slot array; a refusal or a
                // file that can't be read throws AccessCooldownException.
                return new ItemStack[54];
            }

            YamlConfiguration userEntry = new YamlConfiguration();
            userEntry.load(userFile);
            List<?> itemList = userEntry.getList("shop.itemlist");

            if (itemList == null) {
                return new ItemStack[54];
            }

            // A list of 10 items fills slots 0 to 9 and leaves slots 10 to 53 null. A list longer
            // than 54 yields a new array of the list's size. A non-ItemStack entry throws
            // ArrayStoreException, which the generic catch turns into AccessCooldownException.
            return itemList.toArray(new ItemStack[54]);
        } catch (AccessCooldownException e) {
            // Rethrown as is, so the generic catch below doesn't wrap the refusal.
            throw e;
        } catch (Exception e) {
            e.printStackTrace();

            throw new AccessCooldownException("Can't read the items of player " + playerID.toString());
        }
    }


    @Override
    @SneakyThrows
    public void saveShopItems(ItemStack[] items, UUID playerID) {
        if (!GPSPlugin.getInstance().isEnabled()) {
            forcedSaveShopItems(items, playerID);
            return;
        }

        if (this.isOnCooldown(playerID)) {
            throw new AccessCooldownException("Can't save the items of player " + playerID.toString());
        }

        forcedSaveShopItems(items, playerID);
    }

    /**
     * Sets the mark, then overwrites the file with the whole array as one list, null slots
     * included.
     */
    private void forcedSaveShopItems(ItemStack[] items, UUID playerID) {
        this.startCooldown(playerID);
        YamlConfiguration userEntry = new YamlConfiguration();
        userEntry.set("shop.itemlist", Arrays.asList(items));

        File userFile = new File(this.userDataDir, playerID.toString() + ".yml");

        // Errors from creating the file are only logged; the save below still runs and reports its
        // own failure.
        if (!userFile.exists()) {
            try {
                userFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }

        try {
            userEntry.save(userFile);
        } catch (IOException e) {
            e.printStackTrace();
            throw new AccessCooldownException("Can't save the items of player " + playerID.toString());
        } catch (SecurityException e) {
            e.printStackTrace();
            throw new AccessCooldownException("Can't save the items of player " + playerID.toString());
        }
    }

    private boolean isOnCooldown(UUID playerID){
        return this.cooldowns.containsKey(playerID);
    }


    private void startCooldown(final UUID playerID) {
        this.cooldowns.put(playerID, new Object());

        // the cooldown is lifted after 60 ticks (three seconds)
        if (GPSPlugin.getInstance().isEnabled()) {
            Bukkit.getScheduler().runTaskLater(
                    GPSPlugin.getInstance(),
                    new Runnable() {

                        @Override
                        public void run() {
                            cooldowns.remove(playerID);
                        }
                    },
                    60L);
        }
    }
}
