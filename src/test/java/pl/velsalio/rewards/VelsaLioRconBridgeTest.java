/*
 * Runs VelsaLioRconBridge end to end against two stubs. Before each test, a RewardsApi serves
 * HTTPS on one free port, and a MinecraftServer, given a server.properties that turns RCON on with
 * password secret, listens on another. Each test then writes the bridge's properties file and
 * calls its main through bridge(), capturing standard error for warned(). Results come from the
 * API's log of requests and state changes, the console lines the server collects and the captured
 * warnings, each polled with await.
 */
package pl.velsalio.rewards;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.MinecraftServer;
import stubs.RewardsApi;

class VelsaLioRconBridgeTest {
    /**
     * Zero-padded to exactly 64 hex digits; for example, a nanoTime of 255 gives 62 zeros then ff.
     * refusesBadConfig shows that a token like ABC is refused.
     */
    private final String token = String.format("%064x", System.nanoTime());
    /**
     * A thread-safe list, because the server stub adds console lines from its main thread while
     * the test thread reads them in await.
     */
    private final List<String> console = new CopyOnWriteArrayList<String>();
    private final ByteArrayOutputStream err = new ByteArrayOutputStream();
    @TempDir Path folder;
    private int rconPort;
    private MinecraftServer server;
    private RewardsApi api;

    @BeforeEach void start() throws Exception {
        rconPort = freePort();
        int httpsPort = freePort();
        api = new RewardsApi(httpsPort, token);
        System.setProperty("velsalio.endpoint", "https://localhost:" + httpsPort + "/pages/api-nagrody.php");
        // Written before the server is built, because the stub's constructor reads
        // server.properties once and opens the RCON socket only when enable-rcon is true.
        Files.write(folder.resolve("server.properties"), Arrays.asList("enable-rcon=true", "rcon.port=" + rconPort, "rcon.password=secret"));
        server = new MinecraftServer(folder, console::add);
    }

    /**
     * stop shuts down the stub's executors and closes its RCON socket, so no threads or ports
     * carry over into the next test.
     */
    @AfterEach void stop() throws Exception { server.command("stop"); }

    /** Starts the bridge with these lines after a working token, port and password. */
    private void bridge(String... lines) throws Exception {
        // The working values come first and the caller's lines are appended after them, so
        // refusesBadConfig depends on a repeated key such as rcon-password= replacing the earlier
        // one.
        List<String> config = new ArrayList<String>(Arrays.asList("token=" + token, "rcon-port=" + rconPort, "rcon-password=secret"));
        config.addAll(Arrays.asList(lines));
        Path file = Files.write(folder.resolve("velsalio-rcon.properties"), config);
        PrintStream stderr = System.err;
        System.setErr(new PrintStream(err, true, "UTF-8"));
        try {
            VelsaLioRconBridge.main(new String[] {file.toString()});
        } finally {
            System.setErr(stderr);
        }
    }

    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) { return socket.getLocalPort(); }
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Checks up to 200 times, 50 ms apart, which is about 10 seconds, then asserts once more
        // so that a condition that never held fails the test.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(condition.getAsBoolean());
    }

    private boolean warned(String warning) { return new String(err.toByteArray(), StandardCharsets.UTF_8).contains(warning); }

    @Test void deliversRewardsToOnlinePlayersOverRcon() throws Exception {
        server.command("join Steve");
        server.command("join Alex");
        api.vote("Steve");
        api.vote("alex");
        bridge("reward.1=/say {player} #{vote_id}");
        await(() -> api.log().contains("#2 alex: claimed -> delivered"));
        assertTrue(api.log().contains("#1 steve: claimed -> delivered"));
        assertTrue(console.containsAll(Arrays.asList("[Server] Steve #1", "[Server] Alex #2")));
    }

    @Test void refusesBadConfig() {
        assertEquals("Ustaw port, hasło RCON i co najmniej jedną komendę nagrody.",
                assertThrows(IllegalArgumentException.class, () -> bridge("rcon-password=", "reward.1=list")).getMessage());
        assertEquals("Wklej token VelsaLio.PL z panelu serwera.",
                assertThrows(IllegalArgumentException.class, () -> bridge("token=ABC", "reward.1=list")).getMessage());
    }

    @Test void reportsThrowingDeliveryAsFailedAndReleasesPlayerWhoLeft() throws Exception {
        server.command("join Steve");
        api.vote("Steve");
        api.vote("Steve");
        // The first reward line kicks Steve. The second line's body is say plus 4100 characters,
        // 4104 bytes; sent as one packet, its size would be 4114, above the 4106 the server stub
        // accepts, so the stub drops the connection. Vote #1 must end failed, and vote #2, whose
        // player has left, must be released to pending.
        bridge("reward.1=kick {player}", "reward.2=say " + String.join("", Collections.nCopies(4100, "x")));
        await(() -> api.log().contains("#2 steve: claimed -> pending"));
        assertTrue(api.log().contains("#1 steve: claimed -> failed"));
        assertTrue(warned("Nie udało się bezpiecznie potwierdzić wykonania nagrody #1."));
    }

    @Test void wrongRconPasswordEndsTickWithWarning() throws Exception {
        // With this password the stub answers the login with id -1, and the test expects the tick
        // to end with an IOException warning.
        bridge("rcon-password=wrong", "reward.1=list");
        await(() -> warned("Synchronizacja nagród nie powiodła się: IOException"));
    }
}
