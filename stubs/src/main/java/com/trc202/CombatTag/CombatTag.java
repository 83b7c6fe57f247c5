// Stand-in for the CombatTag plug-in: the set of players tagged in combat (console: tag / untag).
package com.trc202.CombatTag;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.plugin.java.JavaPlugin;

public class CombatTag extends JavaPlugin {
    private final Set<UUID> tagged = ConcurrentHashMap.newKeySet();

    public void setTagged(UUID player, boolean inCombat) {
        if (inCombat) tagged.add(player);
        else tagged.remove(player);
    }

    public boolean isTagged(UUID player) {
        return tagged.contains(player);
    }
}
