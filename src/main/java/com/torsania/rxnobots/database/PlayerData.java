/*
 * Mutable state of one player's verification, mirroring a row of the players table field for
 * field. Time limits are kept as absolute timestamps and compared with the system clock on every
 * check. Instances are shared through the database cache, so changes made here are seen by every
 * holder even before they are saved.
 */
package com.torsania.rxnobots.database;

import java.sql.Timestamp;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;

public class PlayerData {

    private final UUID uuid;
    private final String username;
    private String lastIP;
    private boolean verified;
    private final boolean bypassGranted;
    private String verificationStage;
    private int totalAttempts;
    private Timestamp timeoutUntil;
    private Timestamp cooldownUntil;

    public PlayerData(@NotNull UUID uuid, @NotNull String username, String lastIP, boolean verified, boolean bypassGranted,
            String verificationStage, int totalAttempts, Timestamp timeoutUntil, Timestamp cooldownUntil) {
        this.uuid = uuid;
        this.username = username;
        this.lastIP = lastIP;
        this.verified = verified;
        this.bypassGranted = bypassGranted;
        this.verificationStage = verificationStage;
        this.totalAttempts = totalAttempts;
        this.timeoutUntil = timeoutUntil;
        this.cooldownUntil = cooldownUntil;
    }

    public boolean isTimedOut() { return isFuture(timeoutUntil); }
    public boolean isInCooldown() { return isFuture(cooldownUntil); }
    /**
     * Null or a past instant counts as inactive; e.g. a cooldownUntil one second in the past
     * returns false.
     */
    private static boolean isFuture(Timestamp time) { return time != null && time.getTime() > System.currentTimeMillis(); }

    public void startVerification() {
        verificationStage = "IN_PROGRESS";
        // Every start counts as an attempt, whether or not the session later completes.
        totalAttempts++;
    }

    public void completeVerification(@NotNull String ip, long cooldownSeconds) {
        verified = true;
        verificationStage = "COMPLETED";
        lastIP = ip;
        // The cooldown runs from the moment of completion: with cooldownSeconds 300 it ends 300000
        // ms later.
        cooldownUntil = new Timestamp(System.currentTimeMillis() + cooldownSeconds * 1000);
    }

    public void resetVerificationProgress() {
        // Clears only the stage and attempt count; verified, lastIP and both timestamps stay
        // unchanged.
        verificationStage = null;
        totalAttempts = 0;
    }

    public UUID getUuid() { return uuid; }
    public String getUsername() { return username; }
    public String getLastIP() { return lastIP; }
    public boolean isVerified() { return verified; }
    public boolean isBypassGranted() { return bypassGranted; }
    public String getVerificationStage() { return verificationStage; }
    public int getTotalAttempts() { return totalAttempts; }
    public Timestamp getTimeoutUntil() { return timeoutUntil; }
    public void setTimeoutUntil(Timestamp timeoutUntil) { this.timeoutUntil = timeoutUntil; }
    public Timestamp getCooldownUntil() { return cooldownUntil; }
}
