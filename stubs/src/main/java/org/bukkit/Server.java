/*
 * Stand-in for the Bukkit server API, not the real one: only the members that the plugin calls.
 * stubs.MinecraftServer implements it.
 */
package org.bukkit;

import java.util.Collection;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    BukkitScheduler getScheduler();
    Collection<Player> getOnlinePlayers();
    Player getPlayerExact(String name);
    boolean dispatchCommand(CommandSender sender, String commandLine);
    CommandSender getConsoleSender();
}
