// Stand-in for the server API's chat colours: the codes the plug-in writes, and stripping them.
package org.bukkit;

public enum ChatColor {
    DARK_BLUE('1'), DARK_GREEN('2'), GRAY('7'), BLUE('9'), GREEN('a'), RED('c'), YELLOW('e'), GOLD('6'),
    BOLD('l'), UNDERLINE('n'), RESET('r');

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "\u00a7" + code;
    }

    public static String stripColor(String text) {
        return text == null ? null : text.replaceAll("\u00a7.", "");
    }
}
