/*
 * Gates each player's first server connection on a Velocity proxy behind a verification step that
 * takes place in a limbo area. onServerPreConnect denies that first connection unless the player
 * is bypassed or cached data allows a skip. Otherwise it loads or creates stored player data
 * asynchronously, and processPlayerData then disconnects timed-out players, releases players who
 * may skip to the target server, or calls sendToLimbo. shouldSkipVerification is shared by the
 * cache and database paths and may itself persist a reset or a timeout. pendingConnections holds
 * one future per UUID while that work runs, and onDisconnect cancels it and releases limbo and
 * session state.
 */
package com.torsania.rxnobots.events;

import com.torsania.rxnobots.RxNoBotsPlugin;
import com.torsania.rxnobots.database.PlayerData;
import com.velocitypowered.api.event.ResultedEvent;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.connection.LoginEvent;
import com.velocitypowered.api.event.player.ServerPreConnectEvent;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.scheduler.ScheduledTask;

import java.sql.Timestamp;
import java.time.Duration;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.jetbrains.annotations.NotNull;

/**
 * Handles player connection events through the verification system.
 *
 */
public class PlayerConnectionHandler {

    private final RxNoBotsPlugin plugin;
    /**
     * At most one in-flight future per UUID: putIfAbsent in onServerPreConnect denies a second
     * pre-connect while the first is still processing, and the entry is dropped when processing
     * completes or the player disconnects.
     */
    private final Map<UUID, CompletableFuture<Void>> pendingConnections = new ConcurrentHashMap<>();

    /**
     * If processing is still unfinished after this many seconds, the watchdog task fails the
     * future with a TimeoutException and disconnects the player.
     */
    private static final long PENDING_TIMEOUT_SECONDS = 15;

    private static final long LIMBO_SEND_DELAY_MS = 150;                // Delay antes de enviar a Limbo

    private static final long REDIRECT_DELAY_MS = 500;                  // Delay para redirección al servidor destino

    public PlayerConnectionHandler(@NotNull RxNoBotsPlugin plugin) {
        this.plugin = plugin;
    }

    @Subscribe
    public void onLogin(@NotNull LoginEvent event) {
        // Verification happens at server pre-connect rather than at login, so this handler sets
        // every login result to allowed, unless another plug-in has denied it.
        if (!event.getResult().isAllowed()) return;
        event.setResult(ResultedEvent.ComponentResult.allowed());
    }

    @Subscribe
    public void onServerPreConnect(@NotNull ServerPreConnectEvent event) {

        // This check runs before the previous-server test, so during shutdown every pre-connect is
        // denied, server switches included.
        if (plugin.isShuttingDown()) {
            event.setResult(ServerPreConnectEvent.ServerResult.denied());
            return;
        }

        // Only the first connection after login is handled; a player who already has a previous
        // server is switching servers and passes through unchanged.
        if (event.getPreviousServer() != null) return;

        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();
        String username = player.getUsername();
        String playerIP = plugin.getPlayerIP(player);

        plugin.getLogger().info("🔍 onServerPreConnect: {} (uuid={}, ip={})", username, uuid, playerIP);

        // BYPASS explícito: solo hacemos esto si realmente debe saltarse
        if (player.hasPermission(plugin.getConfigManager().getBypassPermission()) ||
                plugin.getConfigManager().getIpWhitelist().contains(playerIP)) {
            plugin.getLogger().info("✅ Player {} bypassed verification (permission/IP)", username);
            return;
        }

        // Capacity compares the verification manager's live session count with
        // getMaxSessionsCount; at or above it the player is disconnected as well as denied.
        if (plugin.getVerificationManager().getSessionCount() >= plugin.getConfigManager().getMaxSessionsCount()) {
            player.disconnect(plugin.getLanguageManager().getMessage("verification.server-full"));
            event.setResult(ServerPreConnectEvent.ServerResult.denied());
            return;
        }

        // A player already in limbo is denied so a repeated pre-connect cannot start a second
        // verification.
        if (plugin.getLimboManager().isPlayerInLimbo(uuid)) {
            plugin.getLogger().info("⏳ Player {} already in Limbo, denying", username);
            event.setResult(ServerPreConnectEvent.ServerResult.denied());
            return;
        }

        Optional<PlayerData> cached = plugin.getDatabaseManager().getCachedPlayerData(uuid);
        if (cached.isPresent()) {
            PlayerData data = cached.get();
            plugin.getLogger().info("📦 Cache hit for {}: verified={}, timedOut={}, inCooldown={}",
                    username, data.isVerified(), data.isTimedOut(), data.isInCooldown());
            // On the cache path the original target is replaced with the configured target server;
            // if that server is not registered the result is left as it was, so the proxy's own
            // choice stands. pauseSession runs either way.
            if (shouldSkipVerification(data, playerIP, username)) {
                plugin.getLogger().info("✅ Player {} skipped verification (cache)", username);
                RegisteredServer targetServer = plugin.getServer()
                        .getServer(plugin.getConfigManager().getTargetServer())
                        .orElse(null);
                if (targetServer != null) {
                    event.setResult(ServerPreConnectEvent.ServerResult.allowed(targetServer));
                } else {
                    plugin.getLogger().warn("Target server not found, allowing default connection");
                }
                plugin.getVerificationManager().pauseSession(uuid);
                return;
            } else {
                plugin.getLogger().info("❌ Player {} NOT skipped (cache), will process normally", username);
            }
        }

        // The future is registered before the asynchronous lookup starts so that a concurrent
        // pre-connect for the same UUID finds it and is denied.
        CompletableFuture<Void> future = new CompletableFuture<>();
        CompletableFuture<Void> existing = pendingConnections.putIfAbsent(uuid, future);
        if (existing != null) {
            event.setResult(ServerPreConnectEvent.ServerResult.denied());
            return;
        }

        // The first connection is denied on this path; the player is moved later, either by the
        // limbo manager or by sendPlayerToTargetServer, once the asynchronous work finishes.
        event.setResult(ServerPreConnectEvent.ServerResult.denied());

        // The watchdog is cancelled in whenComplete if processing ends first; otherwise its isDone
        // check keeps it from touching a future that processing already completed.
        ScheduledTask timeoutTask = plugin.getServer().getScheduler()
                .buildTask(plugin, () -> {
                    if (!future.isDone()) {
                        future.completeExceptionally(new TimeoutException("Connection processing timed out"));
                        if (player.isActive()) {
                            player.disconnect(plugin.getLanguageManager().getMessage("errors.connection-timeout"));
                        }
                    }
                })
                .delay(PENDING_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .schedule();

        plugin.getDatabaseManager().getOrCreatePlayerData(uuid, username)
                .thenCompose(data -> processPlayerData(player, data, playerIP, username))
                .whenComplete((result, ex) -> {
                    timeoutTask.cancel();
                    // The two-argument remove drops the entry only while it still maps to this
                    // future, so an entry put by a later connection for the same UUID is left
                    // alone.
                    pendingConnections.remove(uuid, future);
                    if (!future.isDone()) {
                        if (ex != null) {
                            future.completeExceptionally(ex);
                        } else {
                            future.complete(null);
                        }
                    }
                    if (ex != null) {
                        // A failure raised inside thenCompose reaches whenComplete wrapped in a
                        // CompletionException, so the original exception is read from getCause.
                        // "Player disconnected" and "Plugin shutting down" are expected outcomes
                        // and end silently; any other failure logs a warning and disconnects the
                        // player if still active.
                        Throwable cause = ex.getCause();
                        if (cause instanceof IllegalStateException) {
                            String msg = cause.getMessage();
                            if ("Player disconnected".equals(msg) || "Plugin shutting down".equals(msg)) {
                                return;
                            }
                        }
                        plugin.getLogger().warn("Connection processing for {} failed: {}", username, ex.getMessage());
                        if (player.isActive()) {
                            player.disconnect(plugin.getLanguageManager().getMessage("errors.limbo-error"));
                        }
                    }
                });
    }

    private CompletableFuture<Void> processPlayerData(@NotNull Player player, @NotNull PlayerData data,
                                                      @NotNull String playerIP, @NotNull String username) {
        UUID uuid = player.getUniqueId();

        // State is checked again because the database lookup can finish after shutdown began or
        // the player left; these two messages are exactly the ones onServerPreConnect ignores.
        if (plugin.isShuttingDown() || !player.isActive()) {
            return CompletableFuture.failedFuture(
                    new IllegalStateException(plugin.isShuttingDown() ? "Plugin shutting down" : "Player disconnected"));
        }

        plugin.getLogger().info("📊 Processing player {}: verified={}, timedOut={}, inCooldown={}",
                username, data.isVerified(), data.isTimedOut(), data.isInCooldown());

        if (data.isTimedOut()) {
            // The floored minute count plus one rounds up. For example, 90,000 ms left gives
            // 90,000/1000/60 = 1, shown as 2; exactly 120,000 ms gives 2 plus 1 = 3.
            long remainingMinutes = (data.getTimeoutUntil().getTime() - System.currentTimeMillis()) / 1000 / 60 + 1;
            player.disconnect(plugin.getLanguageManager().getMessage("verification.timeout",
                    Map.of("time", String.valueOf(remainingMinutes))));
            return CompletableFuture.failedFuture(new IllegalStateException("Timed out"));
        }

        // Unlike the cache path, this connection has already been denied, so a player who may skip
        // is taken out of limbo first and then sent after REDIRECT_DELAY_MS. Active and shutdown
        // state are checked both before scheduling and again when the task runs.
        if (shouldSkipVerification(data, playerIP, username)) {
            plugin.getLogger().info("✅ Player {} skipped verification (DB)", username);
            plugin.getVerificationManager().pauseSession(uuid);
            return plugin.getLimboManager().forceLeaveLimbo(uuid)
                    .thenRun(() -> {
                        if (player.isActive() && !plugin.isShuttingDown()) {
                            plugin.getServer().getScheduler().buildTask(plugin, () -> {
                                if (player.isActive() && !plugin.isShuttingDown()) {
                                    plugin.getLogger().info("🚀 Sending {} to target server after DB skip", username);
                                    plugin.sendPlayerToTargetServer(player);
                                }
                            }).delay(Duration.ofMillis(REDIRECT_DELAY_MS)).schedule();
                        }
                    });
        }

        plugin.getLogger().info("🔄 Player {} requires verification, sending to Limbo", username);
        return sendToLimbo(player);
    }

    /**
     * Checks run in order: verified and not timed out, bypass granted, cooldown with a matching
     * tracked identity, timed out, and attempts reaching the limit. The first match decides the
     * result. Database writes made here are not awaited, and their failures are only logged.
     */
    private boolean shouldSkipVerification(@NotNull PlayerData data, @NotNull String playerIP, @NotNull String username) {

        if (data.isVerified() && !data.isTimedOut()) {
            String stage = data.getVerificationStage();
            // A verified player with a non-null stage other than "COMPLETED" has leftover progress
            // cleared and saved, yet still skips without waiting for the write.
            if (stage != null && !"COMPLETED".equals(stage)) {
                data.resetVerificationProgress();
                plugin.getDatabaseManager().updatePlayerData(data)
                        .exceptionally(ex -> {
                            plugin.getLogger().warn("Failed to reset stale verification stage for {}: {}",
                                    username, ex.getMessage());
                            return null;
                        });
            }
            plugin.getLogger().info("🔓 shouldSkipVerification: {} is verified and not timed out -> TRUE", username);
            return true;
        }

        if (data.isBypassGranted()) {
            plugin.getLogger().info("🔓 shouldSkipVerification: {} has bypass -> TRUE", username);
            return true;
        }
        // Cooldown grants a skip only when the tracked identity matches the stored one: username
        // compared case-insensitively, IP exactly, and a null stored IP never matches. With both
        // tracking modes off no branch matches, so cooldown grants no skip.
        if (data.isInCooldown()) {
            boolean trackUser = plugin.getConfigManager().isTrackByUser();
            boolean trackIP = plugin.getConfigManager().isTrackByIP();
            String lastIP = data.getLastIP();
            boolean ipMatch = (lastIP != null && lastIP.equals(playerIP));
            boolean userMatch = username.equalsIgnoreCase(data.getUsername());
            // With both tracking modes on, the username and the IP must both match.
            if ((trackUser && trackIP && ipMatch && userMatch) ||
                    (trackUser && !trackIP && userMatch) ||
                    (trackIP && !trackUser && ipMatch)) {
                plugin.getLogger().info("🔓 shouldSkipVerification: {} in cooldown -> TRUE", username);
                return true;
            }
        }
        if (data.isTimedOut()) {
            plugin.getLogger().info("🔒 shouldSkipVerification: {} is timed out -> FALSE", username);
            return false;
        }
        int maxSessions = plugin.getConfigManager().getMaxSessions();
        // getMaxSessions here is a per-player attempt limit, separate from the capacity limit
        // getMaxSessionsCount. Reaching it sets timeoutUntil to now plus getTimeoutDuration
        // seconds; a duration of 300, for example, adds 300,000 ms. Progress is then reset and the
        // data saved asynchronously.
        if (data.getTotalAttempts() >= maxSessions && !data.isInCooldown()) {
            long timeoutMillis = System.currentTimeMillis() + (plugin.getConfigManager().getTimeoutDuration() * 1000L);
            data.setTimeoutUntil(new Timestamp(timeoutMillis));
            data.resetVerificationProgress();
            plugin.getDatabaseManager().updatePlayerData(data)
                    .exceptionally(ex -> {
                        plugin.getLogger().error("Failed to save timeout for {}: {}", username, ex.getMessage());
                        return null;
                    });
            plugin.getLogger().info("🔒 shouldSkipVerification: {} exceeded max sessions -> FALSE", username);
            return false;
        }

        plugin.getLogger().info("🔒 shouldSkipVerification: {} requires verification (default) -> FALSE", username);
        return false;
    }

    /**
     * Resolves at once when the player is already in limbo or has a session. Otherwise the send is
     * scheduled after LIMBO_SEND_DELAY_MS, and both conditions are checked again when it runs,
     * since either can change during the delay.
     */
    private CompletableFuture<Void> sendToLimbo(@NotNull Player player) {
        if (plugin.isShuttingDown() || !player.isActive()) {
            return CompletableFuture.failedFuture(new IllegalStateException("Player not available for Limbo"));
        }
        UUID uuid = player.getUniqueId();
        if (plugin.getLimboManager().isPlayerInLimbo(uuid) || plugin.getVerificationManager().getSession(uuid) != null) {
            return CompletableFuture.completedFuture(null);
        }
        CompletableFuture<Void> result = new CompletableFuture<>();
        plugin.getServer().getScheduler().buildTask(plugin, () -> {
            if (plugin.isShuttingDown() || !player.isActive()) {
                result.completeExceptionally(new IllegalStateException("Player disconnected during Limbo send"));
                return;
            }
            if (plugin.getLimboManager().isPlayerInLimbo(uuid) || plugin.getVerificationManager().getSession(uuid) != null) {
                result.complete(null);
                return;
            }
            try {
                plugin.getLimboManager().sendToLimbo(player);
                result.complete(null);
            } catch (Exception e) {
                plugin.getLogger().error("Failed to send player {} to Limbo: {}", player.getUsername(), e.getMessage(), e);
                if (player.isActive()) {
                    player.disconnect(plugin.getLanguageManager().getMessage("errors.limbo-error"));
                }
                result.completeExceptionally(e);
            }
        }).delay(Duration.ofMillis(LIMBO_SEND_DELAY_MS)).schedule();
        return result;
    }

    @Subscribe
    public void onDisconnect(@NotNull DisconnectEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();
        String username = event.getPlayer().getUsername();

        // cancel(true) only marks this future done; the database chain keeps running and stops at
        // the player-active checks in processPlayerData and sendToLimbo.
        CompletableFuture<Void> future = pendingConnections.remove(uuid);
        if (future != null && !future.isDone()) {
            future.cancel(true);
        }

        // Both limbo calls and pauseSession run on every disconnect, including players who were
        // bypassed and never entered limbo. The forceLeaveLimbo future is not awaited.
        plugin.getLimboManager().onPlayerLeftLimbo(uuid);
        plugin.getLimboManager().forceLeaveLimbo(uuid);

        plugin.getVerificationManager().pauseSession(uuid);

        if (plugin.isDebug()) {
            plugin.getLogger().debug("Player {} disconnected, resources cleaned (cache kept)", username);
        }
    }
}
