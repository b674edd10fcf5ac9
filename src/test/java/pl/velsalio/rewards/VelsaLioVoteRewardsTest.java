/*
 * Runs the VelsaLioVoteRewards plugin inside the MinecraftServer stub, against a fresh RewardsApi
 * stub for each test. enable() writes config.yml when given commands, then loads the plugin from
 * this classpath through its plugin.yml. The last two tests call a RewardClient's tick directly.
 * Warnings reach WARNINGS through a handler on the logger named VelsaLioVoteRewards, which is the
 * name the stub's JavaPlugin.init uses for the plugin's logger.
 */
package pl.velsalio.rewards;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static pl.velsalio.rewards.VelsaLioRconBridgeTest.await;
import static pl.velsalio.rewards.VelsaLioRconBridgeTest.freePort;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.MinecraftServer;
import stubs.RewardsApi;

class VelsaLioVoteRewardsTest {
    private static final List<String> WARNINGS = new CopyOnWriteArrayList<String>();
    /**
     * Kept in a static field because java.util.logging holds named loggers only weakly; without
     * this reference the logger and its handler could be collected and a new logger handed out.
     */
    private static final Logger LOGGER = Logger.getLogger("VelsaLioVoteRewards");
    static {
        LOGGER.addHandler(new Handler() {
            // Stores only the raw message, with no parameters formatted into it.
            @Override public void publish(LogRecord record) { WARNINGS.add(record.getMessage()); }
            @Override public void flush() { }
            @Override public void close() { }
        });
    }

    private final String token = String.format("%064x", System.nanoTime());
    private final List<String> console = new CopyOnWriteArrayList<String>();
    @TempDir Path folder;
    private MinecraftServer server;
    private RewardsApi api;

    @BeforeEach void start() throws Exception {
        WARNINGS.clear();
        int httpsPort = freePort();
        api = new RewardsApi(httpsPort, token);
        System.setProperty("velsalio.endpoint", "https://localhost:" + httpsPort + "/pages/api-nagrody.php");
        // No server.properties is written, so the stub opens no RCON socket.
        server = new MinecraftServer(folder, console::add);
    }

    @AfterEach void stop() throws Exception { server.command("stop"); }

    /** Enables the plugin from this classpath, as the server does from a jar, with this token and these commands. */
    private VelsaLioVoteRewards enable(String... commands) throws Exception {
        // When there are no commands, no config is written, so the stub's saveDefaultConfig copies
        // /config.yml from the classpath instead.
        if (commands.length > 0) {
            // Builds flat YAML: token: followed by the single-quoted token, then reward-commands:
            // with one single-quoted "- " entry for each command.
            StringBuilder config = new StringBuilder("token: '" + token + "'\nreward-commands:\n");
            for (String command : commands) config.append("  - '").append(command).append("'\n");
            Files.createDirectories(folder.resolve("plugins/VelsaLioVoteRewards"));
            Files.write(folder.resolve("plugins/VelsaLioVoteRewards/config.yml"), config.toString().getBytes("UTF-8"));
        }
        return (VelsaLioVoteRewards) server.enable(getClass().getClassLoader());
    }

    @Test void writesDefaultConfigThenDeliversWithConsoleCommands() throws Exception {
        enable();
        assertTrue(Files.exists(folder.resolve("plugins/VelsaLioVoteRewards/config.yml")));
        assertEquals(Arrays.asList("Wklej token VelsaLio.PL z panelu serwera."), WARNINGS);

        server.command("join Steve");
        api.vote("Steve");
        // Each enable builds a new plugin instance, and the stub's JavaPlugin caches config per
        // instance, so this instance reads the config just written over the default.
        enable("/say {player} #{vote_id}");
        await(() -> api.log().contains("#1 steve: claimed -> delivered"));
        assertTrue(console.contains("[Server] Steve #1"));
    }

    @Test void reportsFailingCommandAsFailedAndReleasesPlayerWhoLeft() throws Exception {
        server.command("join Steve");
        api.vote("Steve");
        api.vote("Steve");
        // kick removes Steve, and nosuch is unknown to the stub, whose dispatchCommand then
        // returns false. Vote #1 must end failed, and vote #2, whose player left, must be
        // released.
        enable("kick {player}", "nosuch {player}");
        await(() -> api.log().contains("#2 steve: claimed -> pending"));
        assertTrue(api.log().contains("#1 steve: claimed -> failed"));
    }

    @Test void pollReportsAtMost200PlayersRotating() throws Exception {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < 250; i++) {
            names.add(String.format("p%03d", i));
            server.command("join " + names.get(i));
        }
        RewardClient client = new RewardClient(token, "Bukkit", enable(), WARNINGS::add);
        client.tick();
        client.tick();
        // The stub lists players in join order. The first poll sends p000 to p199. The second poll
        // starts at p200 and wraps around: p200 to p249, then p000 to p149, which is 50 + 150 =
        // 200 names.
        List<String> second = new ArrayList<String>(names.subList(200, 250));
        second.addAll(names.subList(0, 150));
        String poll = "op=poll&adapter=Bukkit&version=1.0.0&players=";
        assertEquals(Arrays.asList(poll + String.join(",", names.subList(0, 200)) + " -> 200",
                poll + String.join(",", second) + " -> 200"), api.log());
    }

    @Test void wrongTokenEndsTickWithWarning() throws Exception {
        server.command("join Steve");
        // Formatting 1 gives a token of the right 64-digit form that the API stub does not hold,
        // so the stub answers 403.
        new RewardClient(String.format("%064x", 1), "Bukkit", enable(), WARNINGS::add).tick();
        assertTrue(WARNINGS.contains("Synchronizacja nagród nie powiodła się: ApiError HTTP 403"));
    }
}
