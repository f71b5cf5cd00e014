/*
 * Velocity plugin entry point. On proxy start it builds the config, language, database, limbo and
 * verification managers in that order, then registers a connection listener; on shutdown it raises
 * a flag and closes the database. The limbo and verification managers reach the others through
 * this object's getters, so those getters return null until initialization has run. It also
 * extracts a player's IP and redirects a player to the configured target server.
 */
package com.torsania.rxnobots;

import com.google.inject.Inject;
import com.torsania.rxnobots.config.ConfigManager;
import com.torsania.rxnobots.database.DatabaseManager;
import com.torsania.rxnobots.events.PlayerConnectionHandler;
import com.torsania.rxnobots.language.LanguageManager;
import com.torsania.rxnobots.limbo.LimboManager;
import com.torsania.rxnobots.verification.VerificationManager;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.proxy.*;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.*;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;

@Plugin(id = "rxnobots")
public class RxNoBotsPlugin {

    private final ProxyServer server;
    private final Logger logger;
    private final Path dataDirectory;
    private ConfigManager configManager;
    private LanguageManager languageManager;
    private DatabaseManager databaseManager;
    private LimboManager limboManager;
    private VerificationManager verificationManager;
    /**
     * Set just before the database closes on shutdown and read through isShuttingDown; volatile,
     * so other threads see the change without locking.
     */
    private volatile boolean shuttingDown;

    @Inject
    public RxNoBotsPlugin(@NotNull ProxyServer server, @NotNull Logger logger, @NotNull @DataDirectory Path dataDirectory) {
        this.server = server;
        this.logger = logger;
        this.dataDirectory = dataDirectory;
    }

    @Subscribe
    public void onProxyInitialize(@NotNull ProxyInitializeEvent event) throws Exception {
        // Any of these constructors can throw, which aborts initialization; the listener is
        // registered last, after every manager field has been assigned.
        configManager = new ConfigManager(dataDirectory);
        languageManager = new LanguageManager(dataDirectory);
        databaseManager = new DatabaseManager(dataDirectory);
        limboManager = new LimboManager(this);
        verificationManager = new VerificationManager(this);
        server.getEventManager().register(this, new PlayerConnectionHandler(this));
    }

    @Subscribe
    public void onProxyShutdown(@NotNull ProxyShutdownEvent event) {
        shuttingDown = true;
        databaseManager.close();
    }

    public String getPlayerIP(@NotNull Player player) { return player.getRemoteAddress().getAddress().getHostAddress(); }

    public void sendPlayerToTargetServer(@NotNull Player player) {
        // Does nothing when target-server names no registered server, and fireAndForget reports no
        // outcome back to this method.
        server.getServer(configManager.getTargetServer()).ifPresent(target -> player.createConnectionRequest(target).fireAndForget());
    }

    public boolean isShuttingDown() { return shuttingDown; }
    public boolean isDebug() { return configManager.isDebug(); }
    public ProxyServer getServer() { return server; }
    public Logger getLogger() { return logger; }
    public ConfigManager getConfigManager() { return configManager; }
    public LanguageManager getLanguageManager() { return languageManager; }
    public DatabaseManager getDatabaseManager() { return databaseManager; }
    public LimboManager getLimboManager() { return limboManager; }
    public VerificationManager getVerificationManager() { return verificationManager; }
}
