// Stand-in for the Velocity proxy.
package com.velocitypowered.api.event.player;

import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import java.util.Optional;

public class ServerPreConnectEvent {
    private final Player player;
    private final RegisteredServer previousServer;
    private ServerResult result;

    /**
     * Keeps the requested server only inside the result; Velocity's event also exposes it through
     * getOriginalServer.
     */
    public ServerPreConnectEvent(Player player, RegisteredServer server, RegisteredServer previousServer) {
        this.player = player;
        this.previousServer = previousServer;
        this.result = ServerResult.allowed(server);
    }

    public Player getPlayer() { return player; }
    public RegisteredServer getPreviousServer() { return previousServer; }
    public ServerResult getResult() { return result; }
    public void setResult(ServerResult result) { this.result = result; }

    public record ServerResult(Optional<RegisteredServer> getServer) {
        public static ServerResult allowed(RegisteredServer server) { return new ServerResult(Optional.of(server)); }

        public static ServerResult denied() { return new ServerResult(Optional.empty()); }
    }
}
