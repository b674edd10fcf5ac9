/*
 * Runs a standalone process that hands vote rewards to players on a server on the same machine,
 * through RCON. `main` loads a UTF-8 properties file, builds this adapter and a `RewardClient`,
 * and schedules `tick` to run every 15 seconds. `players()` and `deliver()` each open their own
 * authenticated connection, send `list`, and close the connection when the call returns. `Rcon`
 * frames requests as little-endian packets and numbers them, so that each reply can be matched to
 * the command that caused it.
 */
package pl.velsalio.rewards;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public final class VelsaLioRconBridge implements RewardClient.Adapter {
    private final int port;
    private final String password;
    private final List<String> commands;

    private VelsaLioRconBridge(Properties properties) {
        // The port defaults to 25575 when the key is absent; a value that is not numeric makes
        // `parseInt` throw before any validation runs.
        port = Integer.parseInt(properties.getProperty("rcon-port", "25575"));
        password = properties.getProperty("rcon-password", "");
        commands = new ArrayList<String>();
        // Reads `reward.1`, `reward.2` and so on, stopping at the first missing number, so with
        // only `reward.1` and `reward.3` present only `reward.1` is used. Blank entries are
        // skipped but do not end the loop.
        for (int i = 1; ; i++) {
            String command = properties.getProperty("reward." + i);
            if (command == null) break;
            command = command.trim();
            if (command.startsWith("/")) command = command.substring(1);
            if (!command.isEmpty()) commands.add(command);
        }
        if (port < 1 || port > 65535 || password.isEmpty() || commands.isEmpty()) {
            throw new IllegalArgumentException("Ustaw port, hasło RCON i co najmniej jedną komendę nagrody.");
        }
    }

    public static void main(String[] args) throws IOException {
        // Exactly one argument is taken as the config path; with any other count the default file
        // in the working directory is used.
        Path config = Paths.get(args.length == 1 ? args[0] : "velsalio-rcon.properties");
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(config, StandardCharsets.UTF_8)) {
            properties.load(reader);
        }

        VelsaLioRconBridge bridge = new VelsaLioRconBridge(properties);
        RewardClient client = new RewardClient(
                properties.getProperty("token", "").trim(), "RCON", bridge, System.err::println);
        System.out.println("VelsaLioVoteRewards Bridge " + RewardClient.VERSION + " (VelsaLio.PL)");
        // `main` returns right after scheduling, and the executor's non-daemon thread keeps the
        // JVM running. With a fixed delay, the next tick starts 15 seconds after the previous one
        // ends.
        Executors.newSingleThreadScheduledExecutor().scheduleWithFixedDelay(client::tick, 0, 15, TimeUnit.SECONDS);
    }

    @Override
    public Collection<String> players() throws IOException {
        try (Rcon rcon = connect()) { return readPlayers(rcon.command("list")); }
    }

    @Override
    public String deliver(String player, long voteId) throws IOException {
        try (Rcon rcon = connect()) {
            // The player is checked again at delivery time. If they went offline, "release" is
            // returned and sent to the API as the operation instead of running any command.
            if (!readPlayers(rcon.command("list")).contains(player)) return "release";
            for (String command : commands) {
                // Example: `give {player} diamond 1` for player Steve becomes `give Steve diamond
                // 1`. An exception from any command propagates, and the caller then reports
                // "failed".
                rcon.command(command.replace("{player}", player).replace("{vote_id}", Long.toString(voteId)));
            }
            return "done";
        }
    }

    private static List<String> readPlayers(String response) throws IOException {
        // Names are taken from after the first colon, so a reply ending in `: Alex, Steve` yields
        // [Alex, Steve]. A reply with no colon is rejected as an unknown format.
        int separator = response.indexOf(':');
        if (separator < 0) throw new IOException("Unexpected player list format");
        List<String> players = new ArrayList<String>();
        for (String item : response.substring(separator + 1).split(",")) {
            String name = item.trim();
            // Keeps only names of 3–16 letters, digits or underscores. An empty tail, as when
            // nobody is online, therefore gives an empty list.
            if (name.matches("[A-Za-z0-9_]{3,16}")) players.add(name);
        }
        return players;
    }

    private Rcon connect() throws IOException { return new Rcon(port, password); }

    private static final class Rcon implements AutoCloseable {
        private final Socket socket = new Socket();
        private final DataInputStream in;
        private final DataOutputStream out;
        /**
         * Id 1 is used by the login packet, so commands start from 2.
         */
        private int id = 1;

        Rcon(int port, String password) throws IOException {
            try {
                // Connects only to loopback with a 3 s connect timeout. The read timeout below
                // limits each blocking `read()` to 3 s as well.
                socket.connect(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 3000);
                socket.setSoTimeout(3000);
                in = new DataInputStream(socket.getInputStream());
                out = new DataOutputStream(socket.getOutputStream());
                // type 3 is the login request; the server answers with type 2, possibly preceded by an empty type 0
                send(1, 3, password);
                Packet response = read();
                if (response.id == 1 && response.type == 0) response = read();
                // Any reply other than id 1 with type 2 counts as a failed login.
                if (response.id != 1 || response.type != 2) {
                    throw new IOException("RCON authentication failed");
                }
            } catch (IOException ex) {
                // If the constructor throws, try-with-resources never receives the object, so the
                // socket must be closed here.
                socket.close();
                throw ex;
            }
        }

        String command(String value) throws IOException {
            int current = ++id;
            send(current, 2, value);
            Packet response;
            // skip stale replies to earlier requests
            do { response = read(); } while (response.id >= 0 && response.id < current);
            // Negative ids are not skipped and end up here as an error. Only the text of the first
            // matching packet is returned.
            if (response.id != current || response.type != 0) {
                throw new IOException("Unexpected RCON response");
            }
            return response.text;
        }

        private void send(int id, int type, String value) throws IOException {
            byte[] data = value.getBytes(StandardCharsets.UTF_8);
            // The body is capped at 4096 UTF-8 bytes and may not contain NUL, because a NUL byte
            // would end it early on the wire.
            if (data.length > 4096 || value.indexOf(0) >= 0) {
                throw new IOException("Invalid RCON request");
            }
            // little-endian length, id and type, then the body and two NUL bytes
            out.writeInt(Integer.reverseBytes(data.length + 10));
            out.writeInt(Integer.reverseBytes(id));
            out.writeInt(Integer.reverseBytes(type));
            out.write(data);
            out.writeShort(0);
            out.flush();
        }

        private Packet read() throws IOException {
            int size = Integer.reverseBytes(in.readInt());
            // The size counts id, type and terminator, so the body is size − 10 bytes. The upper
            // bound caps the buffer that gets allocated.
            if (size < 10 || size > 65536) throw new IOException("Invalid RCON packet");
            int packetId = Integer.reverseBytes(in.readInt());
            int type = Integer.reverseBytes(in.readInt());
            byte[] data = new byte[size - 10];
            in.readFully(data);
            // Reads the two trailing NUL bytes together as one unsigned short.
            if (in.readUnsignedShort() != 0) throw new IOException("Invalid RCON terminator");
            return new Packet(packetId, type, new String(data, StandardCharsets.UTF_8));
        }

        @Override
        public void close() throws IOException { socket.close(); }
    }

    /**
     * Immutable holder for one decoded reply.
     */
    private static final class Packet {
        private final int id;
        private final int type;
        private final String text;

        Packet(int id, int type, String text) {
            this.id = id;
            this.type = type;
            this.text = text;
        }
    }
}
