/*
 * Stand-in for the Bukkit command sender, not the real API: whoever runs a command and reads its
 * output, the console or an RCON client.
 */
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);
}
