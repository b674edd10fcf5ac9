/*
 * Stand-in for a Bukkit player, not the real API: a name that is online while the server lists it.
 * There is no game client; the server stand-in's `join` command makes one.
 */
package org.bukkit.entity;

import org.bukkit.Server;

public final class Player {
    private final String name;
    private final Server server;

    public Player(String name, Server server) {
        this.name = name;
        this.server = server;
    }

    public String getName() { return name; }

    public boolean isOnline() { return server.getPlayerExact(name) == this; }
}
