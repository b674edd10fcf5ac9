/*
 * Stand-in for a Minecraft server, not a real one: no world and no game client. Started in a server
 * folder, it enables each plugins/*.jar, runs the plugins' tasks on a scheduler of 50 ms ticks with
 * one main thread, runs each line of standard input there as a console command and, when
 * server.properties says `enable-rcon=true`, answers RCON on 127.0.0.1. Commands: join NAME,
 * kick NAME, list, say TEXT, give NAME ITEM [COUNT], stop.
 */
package stubs;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public final class MinecraftServer implements Server, BukkitScheduler {
    private final Path folder;
    private final CommandSender console;
    /** The only thread that touches players and runs commands; it keeps the process alive. */
    private final ScheduledThreadPoolExecutor main = new ScheduledThreadPoolExecutor(1);
    private final ScheduledThreadPoolExecutor async = new ScheduledThreadPoolExecutor(2, MinecraftServer::daemon);
    private final Map<String, Player> players = new LinkedHashMap<String, Player>();
    private final ServerSocket rcon;

    public MinecraftServer(Path folder, CommandSender console) throws IOException {
        this.folder = folder;
        this.console = console;
        main.prestartCoreThread();
        Properties properties = new Properties();
        Path file = folder.resolve("server.properties");
        if (Files.exists(file)) {
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) { properties.load(reader); }
        }
        if (!Boolean.parseBoolean(properties.getProperty("enable-rcon"))) {
            rcon = null;
            return;
        }
        rcon = new ServerSocket(Integer.parseInt(properties.getProperty("rcon.port", "25575")), 50,
                InetAddress.getByName("127.0.0.1"));
        String password = properties.getProperty("rcon.password", "");
        daemon(() -> {
            try {
                while (true) {
                    Socket client = rcon.accept();
                    daemon(() -> serve(client, password)).start();
                }
            } catch (IOException closed) {
                // the server stopped
            }
        }).start();
    }

    public static void main(String[] args) throws Exception {
        MinecraftServer server = new MinecraftServer(Paths.get(""), System.out::println);
        File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            server.enable(new URLClassLoader(new URL[] {jar.toURI().toURL()}));
        }
        daemon(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) server.command(line);
            } catch (Exception stopped) {
                // standard input closed or the server stopped
            }
        }).start();
    }

    /** Enables the plugin that this class loader's plugin.yml names, with its data folder plugins/NAME. */
    public JavaPlugin enable(ClassLoader loader) throws Exception {
        Map<String, Object> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) { description = new Yaml().load(in); }
        String name = description.get("name").toString();
        JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.get("main").toString()).getDeclaredConstructor().newInstance();
        plugin.init(this, name, folder.resolve("plugins").resolve(name));
        console.sendMessage("Enabling " + name + " v" + description.get("version"));
        return main.submit(() -> {
            plugin.onEnable();
            return plugin;
        }).get();
    }

    /** Runs a console command on the main thread and waits for it. */
    public boolean command(String line) throws Exception {
        return main.submit(() -> dispatchCommand(console, line)).get();
    }

    @Override public BukkitScheduler getScheduler() { return this; }

    /**
     * Returns a new copy on each call, whereas Bukkit's getOnlinePlayers is an unmodifiable view
     * that follows players as they join and leave.
     */
    @Override public Collection<Player> getOnlinePlayers() { return new ArrayList<Player>(players.values()); }

    @Override public Player getPlayerExact(String name) { return players.get(name.toLowerCase(Locale.ROOT)); }

    @Override public CommandSender getConsoleSender() { return console; }

    /**
     * Knows only the six commands named above and checks no permissions, whereas Bukkit's
     * dispatchCommand also runs commands that plugins register.
     */
    @Override public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] arg = commandLine.trim().split("\\s+");
        Player player = getPlayerExact(arg.length > 1 ? arg[1] : "");
        if (arg[0].equals("join") && arg.length == 2) {
            players.put(arg[1].toLowerCase(Locale.ROOT), new Player(arg[1], this));
            sender.sendMessage(arg[1] + " joined the game");
        } else if (arg[0].equals("list") && arg.length == 1) {
            List<String> names = new ArrayList<String>();
            for (Player online : players.values()) names.add(online.getName());
            sender.sendMessage("There are " + names.size() + " of a max of 20 players online: " + String.join(", ", names));
        } else if (arg[0].equals("say") && arg.length > 1) {
            // said to everyone, so the console reads it whoever sent it
            console.sendMessage("[Server] " + commandLine.trim().substring(3).trim());
        } else if (arg[0].equals("stop") && arg.length == 1) {
            sender.sendMessage("Stopping the server");
            stop();
        } else if (arg[0].equals("kick") && arg.length == 2 || arg[0].equals("give") && (arg.length == 3 || arg.length == 4)) {
            if (player == null) {
                sender.sendMessage("No player was found");
                return false;
            }
            if (arg[0].equals("kick")) {
                players.remove(arg[1].toLowerCase(Locale.ROOT));
                sender.sendMessage("Kicked " + player.getName());
            } else {
                sender.sendMessage("Gave " + (arg.length == 4 ? arg[3] : "1") + " [" + arg[2] + "] to " + player.getName());
            }
        } else {
            sender.sendMessage("Unknown or incomplete command: " + commandLine);
            return false;
        }
        return true;
    }

    /**
     * The plugin argument is ignored and nothing is returned, so the task runs until the executor
     * stops. Bukkit ties each task to its plugin, returns a BukkitTask that can cancel it, and
     * cancels a plugin's tasks when that plugin is disabled.
     */
    @Override public void runTaskTimerAsynchronously(JavaPlugin plugin, Runnable task, long delay, long period) {
        async.scheduleAtFixedRate(task, delay * 50, period * 50, TimeUnit.MILLISECONDS);
    }

    @Override public <T> Future<T> callSyncMethod(JavaPlugin plugin, Callable<T> task) { return main.submit(task); }

    private void stop() {
        main.shutdown();
        async.shutdownNow();
        try {
            if (rcon != null) rcon.close();
        } catch (IOException ignored) {
            // already closed
        }
    }

    /** One RCON client: little-endian length, id, type, body and two NUL bytes, each way. */
    private void serve(Socket client, String password) {
        boolean authenticated = false;
        try (Socket socket = client;
             DataInputStream in = new DataInputStream(socket.getInputStream());
             DataOutputStream out = new DataOutputStream(socket.getOutputStream())) {
            while (true) {
                int size = Integer.reverseBytes(in.readInt());
                int id = Integer.reverseBytes(in.readInt());
                int type = Integer.reverseBytes(in.readInt());
                if (size < 10 || size > 4106) return;
                byte[] body = new byte[size - 10];
                in.readFully(body);
                in.readUnsignedShort();
                String text = new String(body, StandardCharsets.UTF_8);
                if (type == 3) {
                    // An empty password never logs in here, although the socket stays open;
                    // vanilla Minecraft does not start RCON at all when rcon.password is empty.
                    authenticated = !password.isEmpty() && password.equals(text);
                    send(out, authenticated ? id : -1, 2, "");
                } else if (type == 2 && authenticated) {
                    List<String> output = new ArrayList<String>();
                    main.submit(() -> dispatchCommand(output::add, text)).get();
                    send(out, id, 0, String.join("\n", output));
                } else {
                    return;
                }
            }
        } catch (Exception closed) {
            // the client left or the server stopped
        }
    }

    private static void send(DataOutputStream out, int id, int type, String text) throws IOException {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        out.writeInt(Integer.reverseBytes(data.length + 10));
        out.writeInt(Integer.reverseBytes(id));
        out.writeInt(Integer.reverseBytes(type));
        out.write(data);
        out.writeShort(0);
        out.flush();
    }

    private static Thread daemon(Runnable task) {
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        return thread;
    }
}
