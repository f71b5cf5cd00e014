// Stand-in for the Velocity proxy.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.event.EventManager;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.scheduler.Scheduler;
import java.util.*;

public class ProxyServer {
    private final Scheduler scheduler = new Scheduler();
    private final EventManager eventManager = new EventManager();
    protected final List<String> serverNames;
    public ProxyServer(String... serverNames) { this.serverNames = List.of(serverNames); }

    public Optional<RegisteredServer> getServer(String name) {
        // Only names given to the constructor resolve, each call building a new record; the real
        // proxy looks up servers registered with it.
        return Optional.of(name).filter(serverNames::contains).map(RegisteredServer::new);
    }

    public Scheduler getScheduler() { return scheduler; }
    public EventManager getEventManager() { return eventManager; }
}
