/*
 * Persists per-player verification records in an H2 file database and keeps a UUID-keyed cache in
 * front of it. Writes update the cache at once and queue the SQL on a single-thread executor, so
 * statements on the one shared connection run one at a time in submission order. Loads check the
 * cache first and, on a miss, read or insert the row on that same thread.
 */
package com.torsania.rxnobots.database;

import java.nio.file.Path;
import java.sql.*;
import java.util.*;
import java.util.concurrent.*;

import org.jetbrains.annotations.NotNull;

/** An H2 file database, cached by UUID; the SQL runs on one background thread. */
public class DatabaseManager {

    private final Connection connection;
    private final Map<UUID, PlayerData> cache = new ConcurrentHashMap<>();
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public DatabaseManager(@NotNull Path dataDirectory) throws SQLException {
        // H2 keeps this as rxnobots.mv.db in the data directory; the path is made absolute because
        // H2 does not accept a bare relative file path.
        connection = DriverManager.getConnection("jdbc:h2:" + dataDirectory.toAbsolutePath().resolve("rxnobots"));
        // Column order must match the positional getters in getOrCreatePlayerData and the nine
        // values in save, since MERGE names no columns and column 1 is uuid.
        connection.createStatement().execute("CREATE TABLE IF NOT EXISTS players (uuid UUID PRIMARY KEY, username VARCHAR, "
                + "last_ip VARCHAR, verified BOOLEAN, bypass_granted BOOLEAN, verification_stage VARCHAR, total_attempts INT, "
                + "timeout_until TIMESTAMP, cooldown_until TIMESTAMP)");
    }

    public Optional<PlayerData> getCachedPlayerData(@NotNull UUID uuid) { return Optional.ofNullable(cache.get(uuid)); }

    public CompletableFuture<PlayerData> getOrCreatePlayerData(@NotNull UUID uuid, @NotNull String username) {
        PlayerData cached = cache.get(uuid);
        // A cache hit skips the executor and returns the shared cached object itself, so a caller
        // that mutates it changes the cached entry.
        if (cached != null) return CompletableFuture.completedFuture(cached);
        return async(() -> {
            try (PreparedStatement statement = connection.prepareStatement("SELECT * FROM players WHERE uuid = ?")) {
                statement.setObject(1, uuid);
                ResultSet row = statement.executeQuery();
                PlayerData data = row.next() ? new PlayerData(uuid, row.getString(2), row.getString(3), row.getBoolean(4),
                        row.getBoolean(5), row.getString(6), row.getInt(7), row.getTimestamp(8), row.getTimestamp(9)) : null;
                if (data == null) {
                    data = new PlayerData(uuid, username, null, false, false, null, 0, null, null);
                    // A first-time player is inserted at once with defaults: unverified, no stage,
                    // zero attempts, no timeout and no cooldown.
                    save(data);
                }
                cache.put(uuid, data);
                return data;
            }
        });
    }

    public CompletableFuture<Void> updatePlayerData(@NotNull PlayerData data) {
        // The cache is updated on the caller's thread before the write is queued, so
        // getCachedPlayerData already sees the new state while the SQL is still pending.
        cache.put(data.getUuid(), data);
        return async(() -> {
            save(data);
            return null;
        });
    }

    /** Waits for pending saves, then closes the database. */
    public void close() {
        // On the single-thread executor this task runs only after every save queued before it;
        // once shutdown has run, further async calls throw RejectedExecutionException.
        async(() -> {
            connection.close();
            return null;
        }).join();
        executor.shutdown();
    }

    private void save(@NotNull PlayerData data) throws SQLException {
        Object[] values = {data.getUuid(), data.getUsername(), data.getLastIP(), data.isVerified(), data.isBypassGranted(),
                data.getVerificationStage(), data.getTotalAttempts(), data.getTimeoutUntil(), data.getCooldownUntil()};
        try (PreparedStatement statement = connection.prepareStatement("MERGE INTO players VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
            for (int i = 0; i < values.length; i++) {
                statement.setObject(i + 1, values[i]);
            }
            statement.executeUpdate();
        }
    }

    private <T> CompletableFuture<T> async(@NotNull Callable<T> task) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                return task.call();
            } catch (Exception e) {
                // Checked SQL exceptions are wrapped so the lambda can throw them; callers see
                // them as the future's exceptional completion.
                throw new CompletionException(e);
            }
        }, executor);
    }
}
