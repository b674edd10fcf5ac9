/*
 * Stand-in for the Bukkit plugin base class, not the real API: only the members that the plugin
 * calls. The config is `config.yml` in the plugin's data folder, read with SnakeYAML; the default
 * one is copied out of the plugin's own jar.
 */
package org.bukkit.plugin.java;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;
import org.yaml.snakeyaml.Yaml;

public abstract class JavaPlugin {
    private Server server;
    private Path dataFolder;
    private Logger logger;
    private FileConfiguration config;

    /** Called by the server stand-in before `onEnable`. */
    public final void init(Server server, String name, Path dataFolder) {
        this.server = server;
        this.dataFolder = dataFolder;
        this.logger = Logger.getLogger(name);
    }

    public void onEnable() { }

    public Server getServer() { return server; }

    public Logger getLogger() { return logger; }

    public void saveDefaultConfig() {
        Path file = dataFolder.resolve("config.yml");
        if (Files.exists(file)) return;
        try (InputStream in = getClass().getResourceAsStream("/config.yml")) {
            Files.createDirectories(dataFolder);
            Files.copy(in, file);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            try (Reader reader = Files.newBufferedReader(dataFolder.resolve("config.yml"), StandardCharsets.UTF_8)) {
                config = new FileConfiguration(new Yaml().load(reader));
            } catch (IOException ex) {
                throw new UncheckedIOException(ex);
            }
        }
        return config;
    }
}
