// Stand-in for the server API's offline players: a UUID and the name it last joined with.
package org.bukkit;

import java.util.UUID;

public class OfflinePlayer {
    private final UUID id;
    private final String name;

    public OfflinePlayer(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    public UUID getUniqueId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
