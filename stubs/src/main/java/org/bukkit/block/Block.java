// Stand-in for the server API's block: a type and, for a sign, its state.
package org.bukkit.block;

import org.bukkit.Material;

public class Block {
    private final Material type;
    private final Sign state;

    public Block(Material type, Sign state) {
        this.type = type;
        this.state = state;
    }

    public Material getType() {
        return type;
    }

    public Sign getState() {
        return state;
    }
}
