/*
 * Tracks the UUIDs of players held for verification in a concurrent set. Adding a player also
 * starts their verification session, while leaving only removes the UUID.
 */
package com.torsania.rxnobots.limbo;

import com.torsania.rxnobots.RxNoBotsPlugin;
import com.velocitypowered.api.proxy.Player;

import java.util.*;
import java.util.concurrent.*;

import org.jetbrains.annotations.NotNull;

/** Players held in Limbo: on the proxy, on no server, until verified. */
public class LimboManager {

    private final RxNoBotsPlugin plugin;
    private final Set<UUID> playersInLimbo = ConcurrentHashMap.newKeySet();

    public LimboManager(@NotNull RxNoBotsPlugin plugin) { this.plugin = plugin; }

    public void sendToLimbo(@NotNull Player player) {
        playersInLimbo.add(player.getUniqueId());
        // The UUID is added before the session starts, so the limbo check in endSession passes
        // when the timer fires.
        plugin.getVerificationManager().startSession(player);
    }

    public boolean isPlayerInLimbo(@NotNull UUID uuid) { return playersInLimbo.contains(uuid); }

    public CompletableFuture<Void> forceLeaveLimbo(@NotNull UUID uuid) {
        onPlayerLeftLimbo(uuid);
        // The future is already complete, so actions chained on it run on the caller's thread
        // right after removal.
        return CompletableFuture.completedFuture(null);
    }

    public void onPlayerLeftLimbo(@NotNull UUID uuid) { playersInLimbo.remove(uuid); }
}
