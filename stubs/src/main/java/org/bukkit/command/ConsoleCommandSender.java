// Stand-in for the server API's console sender: its messages are printed as "CONSOLE> text".
package org.bukkit.command;

import org.bukkit.Server;

public class ConsoleCommandSender implements CommandSender {
    private final Server server;

    public ConsoleCommandSender(Server server) {
        this.server = server;
    }

    public void sendMessage(String message) {
        server.print("CONSOLE> " + message);
    }

    public String getName() {
        return "CONSOLE";
    }
}
