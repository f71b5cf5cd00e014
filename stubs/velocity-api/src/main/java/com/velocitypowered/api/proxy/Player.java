// Stand-in for the Velocity proxy.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.player.ServerPreConnectEvent;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import java.net.InetSocketAddress;
import java.util.UUID;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;

public class Player {
    private final ProxyServer proxy;
    private final String username;
    private final InetSocketAddress remoteAddress;
    private final String permission;
    private volatile boolean active = true;
    private volatile RegisteredServer currentServer;

    public Player(ProxyServer proxy, String username, String ip, String permission) {
        this.proxy = proxy;
        this.username = username;
        this.remoteAddress = new InetSocketAddress(ip, 25565);
        this.permission = permission;
    }

    public UUID getUniqueId() { return UUID.nameUUIDFromBytes(("OfflinePlayer:" + username).getBytes()); }
    public String getUsername() { return username; }
    public InetSocketAddress getRemoteAddress() { return remoteAddress; }
    /**
     * Grants only the one permission string passed in, unlike Velocity's permission providers.
     */
    public boolean hasPermission(String name) { return name.equals(permission); }
    public boolean isActive() { return active; }
    /**
     * Needs a TextComponent; Velocity accepts any Component.
     */
    public void disconnect(Component reason) { leave(((TextComponent) reason).content()); }

    public synchronized void leave(String reason) {
        if (!active) return;
        active = false;
        System.out.println(username + " disconnected: " + reason);
        proxy.getEventManager().fire(new DisconnectEvent(this));
    }

    /**
     * Connects at once on the calling thread, whereas Velocity's fireAndForget runs
     * asynchronously.
     */
    public ConnectionRequestBuilder createConnectionRequest(RegisteredServer server) { return () -> connect(server); }

    public void connect(RegisteredServer server) {
        ServerPreConnectEvent event = new ServerPreConnectEvent(this, server, currentServer);
        proxy.getEventManager().fire(event).getResult().getServer().filter(target -> active).ifPresent(target -> {
            currentServer = target;
            System.out.println(username + " connected to " + target.getName());
        });
    }

    public interface ConnectionRequestBuilder {
        void fireAndForget();
    }
}
