/*
 * Runs one timed verification session per player. Starting a session records an attempt, saves it
 * and schedules an end task after verification-time seconds. When that task fires for a player who
 * is still online and in limbo, the player is marked verified, saved, released from limbo and sent
 * to the target server. pauseSession cancels a pending task, and the map's size is the number of
 * running sessions.
 */
package com.torsania.rxnobots.verification;

import com.torsania.rxnobots.RxNoBotsPlugin;
import com.torsania.rxnobots.database.PlayerData;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.scheduler.ScheduledTask;

import java.util.*;
import java.util.concurrent.*;

import org.jetbrains.annotations.NotNull;

/** Live verification sessions, each ending after verification-time seconds. */
public class VerificationManager {

    private final RxNoBotsPlugin plugin;
    private final Map<UUID, ScheduledTask> sessions = new ConcurrentHashMap<>();

    public VerificationManager(@NotNull RxNoBotsPlugin plugin) { this.plugin = plugin; }

    public void startSession(@NotNull Player player) {
        UUID uuid = player.getUniqueId();
        // The player's data must already be cached, e.g. by getOrCreatePlayerData; otherwise
        // orElseThrow throws NoSuchElementException.
        PlayerData data = plugin.getDatabaseManager().getCachedPlayerData(uuid).orElseThrow();
        data.startVerification();
        plugin.getDatabaseManager().updatePlayerData(data);
        // The task captures this player and this data object, so the end step mutates the same
        // cached instance.
        sessions.put(uuid, plugin.getServer().getScheduler()
                .buildTask(plugin, () -> endSession(player, data))
                .delay(plugin.getConfigManager().getVerificationTime(), TimeUnit.SECONDS)
                .schedule());
    }

    private void endSession(@NotNull Player player, @NotNull PlayerData data) {
        UUID uuid = player.getUniqueId();
        // Dropped before the redirect, so the session no longer counts against the global cap.
        if (sessions.remove(uuid) == null || !player.isActive() || !plugin.getLimboManager().isPlayerInLimbo(uuid)) {
            return;
        }
        data.completeVerification(plugin.getPlayerIP(player), plugin.getConfigManager().getCooldownDuration());
        plugin.getDatabaseManager().updatePlayerData(data);
        plugin.getLogger().info("✅ Player {} verified", player.getUsername());
        plugin.getLimboManager().forceLeaveLimbo(uuid).thenRun(() -> plugin.sendPlayerToTargetServer(player));
    }

    public void pauseSession(@NotNull UUID uuid) {
        // The entry is removed before the task is cancelled, so a task that is already running
        // finds no entry in endSession and returns without verifying.
        Optional.ofNullable(sessions.remove(uuid)).ifPresent(ScheduledTask::cancel);
    }

    public ScheduledTask getSession(@NotNull UUID uuid) { return sessions.get(uuid); }
    public int getSessionCount() { return sessions.size(); }
}
