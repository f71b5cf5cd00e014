/*
 * End-to-end tests that boot the test proxy with the plugin in a temporary plugins directory and
 * drive it with console lines such as "join Name ip [permission]", "quit Name" and "stop". Results
 * are checked by scanning captured standard output and by polling plugin state, because sessions
 * end on background timers. Each start builds a fresh proxy over the same directory, so the config
 * and database persist across restarts within one test.
 */
package com.torsania.rxnobots;

import static org.junit.jupiter.api.Assertions.*;

import com.torsania.rxnobots.database.PlayerData;
import com.velocitypowered.proxy.Velocity;
import java.io.*;
import java.nio.file.*;
import java.sql.Timestamp;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RxNoBotsPluginTest {

    @TempDir
    Path plugins;
    private final ByteArrayOutputStream console = new ByteArrayOutputStream();
    private Velocity proxy;
    private RxNoBotsPlugin plugin;

    /** Starts the proxy with "key=value" settings, if any, over the default config. */
    private void start(String settings, String... lines) throws Exception {
        if (!settings.isEmpty()) {
            Path config = Files.createDirectories(plugins.resolve("rxnobots")).resolve("config.properties");
            // The appended lines override earlier keys, because Properties keeps the last value of
            // a duplicate key; e.g. "max-sessions=2" replaces the default.
            Files.writeString(config, new String(getClass().getResourceAsStream("/config.properties").readAllBytes()) + settings);
        }
        console.reset();
        // Redirected before the proxy is built, so output from startup is captured too.
        System.setOut(new PrintStream(console, true));
        proxy = new Velocity(plugins, "lobby");
        plugin = (RxNoBotsPlugin) proxy.plugin;
        run(lines);
    }

    private void run(String... lines) {
        for (String line : lines) {
            proxy.handle(line);
        }
    }

    private boolean printed(String text) { return console.toString().contains(text); }
    /**
     * Uses the same name-based derivation as the test proxy's Player, so a test can look up a
     * player by name.
     */
    private static UUID uuid(String name) { return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes()); }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 100 times at 100 ms intervals, giving a condition about ten seconds before
        // the final assertion.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    private void awaitHeld(String name) throws InterruptedException {
        await(() -> plugin.getLimboManager().isPlayerInLimbo(uuid(name)));
    }

    @Test
    void startCreatesDataFilesAndShutdownDeniesConnectionsAndClosesTheDatabase() throws Exception {
        // The join comes after stop, so Admin is expected not to connect even with the bypass
        // permission.
        start("", "stop", "join Admin 127.0.0.5 rxnobots.bypass");
        for (String file : new String[] {"config.properties", "messages.properties", "rxnobots.mv.db"}) {
            assertTrue(Files.exists(plugins.resolve("rxnobots").resolve(file)), file);
        }
        assertFalse(printed("connected"));
        // The executor has been shut down by close, so queuing a load throws
        // RejectedExecutionException, which is a RuntimeException.
        assertThrows(RuntimeException.class, () -> plugin.getDatabaseManager().getOrCreatePlayerData(uuid("A"), "A"));
    }

    @Test
    void bypassByPermissionOrWhitelistedIpConnectsAtOnce() throws Exception {
        start("", "join Admin 127.0.0.5 rxnobots.bypass", "join Friend 127.0.0.1");
        assertTrue(printed("Admin connected to lobby") && printed("Friend connected to lobby"));
    }

    @Test
    void newPlayerIsHeldThenVerifiedAndReturnsFromCacheAndDatabase() throws Exception {
        // The one-second session ends on its own timer and releases Alice to the lobby.
        start("verification-time=1", "join Alice 127.0.0.5");
        awaitHeld("Alice");
        await(() -> printed("Alice connected to lobby"));
        run("quit Alice");
        console.reset();
        // This join reads the cached record; the next start reads the saved row back and uses a
        // 60-second session, yet Alice must connect within the ten-second wait.
        run("join Alice 127.0.0.5", "stop");
        assertTrue(printed("Alice connected to lobby"));
        start("verification-time=60", "join Alice 127.0.0.5");
        await(() -> printed("Alice connected to lobby"));
    }

    @Test
    void leavingBeforeTheEndCountsTowardsTimeout() throws Exception {
        // Each join-and-quit starts a session that is then abandoned; after two of these, the
        // third join is expected to be refused with the timeout message.
        start("max-sessions=2");
        for (int i = 0; i < 2; i++) {
            run("join Bob 127.0.0.5");
            awaitHeld("Bob");
            run("quit Bob");
        }
        run("join Bob 127.0.0.5");
        await(() -> printed("Bob disconnected: Too many verification attempts. Try again in 5 minutes."));
    }

    @Test
    void globalCapRefusesNewPlayers() throws Exception {
        // Carol holds the only session slot, so Dave is expected to be refused.
        start("max-sessions-count=1", "join Carol 127.0.0.5");
        awaitHeld("Carol");
        run("join Dave 127.0.0.6");
        assertTrue(printed("Dave disconnected: Too many players are being verified."));
    }

    @Test
    void cooldownMatchesTrackedNameAndIpAndStaleStageIsCleared() throws Exception {
        start("");
        // Gus is verified but has a leftover IN_PROGRESS stage; connecting is expected to reset
        // this same cached object to null and zero attempts.
        PlayerData gus = new PlayerData(uuid("Gus"), "Gus", null, true, false, "IN_PROGRESS", 2, null, null);
        plugin.getDatabaseManager().updatePlayerData(new PlayerData(uuid("Erin"), "Erin", "127.0.0.5", false, false, null, 0, null,
                new Timestamp(System.currentTimeMillis() + 600_000)));
        plugin.getDatabaseManager().updatePlayerData(gus).join();
        run("join Gus 127.0.0.5", "join Erin 127.0.0.6");
        assertTrue(printed("Gus connected to lobby") && gus.getVerificationStage() == null && gus.getTotalAttempts() == 0);
        awaitHeld("Erin");
        // Joining again from the saved IP during the cooldown is expected to connect without a new
        // session.
        run("quit Erin", "join Erin 127.0.0.5", "stop");
        assertTrue(printed("Erin connected to lobby"));
        // With user tracking off, the saved IP alone is expected to match the cooldown after the
        // restart.
        start("track-by-user=false", "join Erin 127.0.0.5");
        await(() -> printed("Erin connected to lobby"));
    }
}
