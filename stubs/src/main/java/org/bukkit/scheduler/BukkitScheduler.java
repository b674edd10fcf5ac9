/*
 * Stand-in for the Bukkit scheduler, not the real API: only the members that the plugin calls.
 * Delays and periods are counted in server ticks of 50 ms.
 */
package org.bukkit.scheduler;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import org.bukkit.plugin.java.JavaPlugin;

public interface BukkitScheduler {
    void runTaskTimerAsynchronously(JavaPlugin plugin, Runnable task, long delay, long period);
    <T> Future<T> callSyncMethod(JavaPlugin plugin, Callable<T> task);
}
