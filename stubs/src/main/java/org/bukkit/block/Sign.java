// Stand-in for the server API's sign state: its lines of text.
package org.bukkit.block;

public class Sign {
    private final String[] lines;

    public Sign(String... lines) {
        this.lines = lines;
    }

    public String getLine(int index) {
        return index < lines.length ? lines[index] : "";
    }
}
