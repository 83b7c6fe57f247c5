// Stand-in for the server API's sounds: the one the plug-in plays.
package org.bukkit;

public enum Sound {
    NOTE_PLING
}
