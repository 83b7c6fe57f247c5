// Stand-in for CombatTag's API: asks the plug-in whether a player is tagged.
package com.trc202.CombatTagApi;

import com.trc202.CombatTag.CombatTag;
import org.bukkit.entity.Player;

public class CombatTagApi {
    private final CombatTag plugin;

    public CombatTagApi(CombatTag plugin) {
        this.plugin = plugin;
    }

    public boolean isInCombat(Player player) {
        return plugin.isTagged(player.getUniqueId());
    }
}
