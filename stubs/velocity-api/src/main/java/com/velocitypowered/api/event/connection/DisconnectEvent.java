// Stand-in for the Velocity proxy.
package com.velocitypowered.api.event.connection;

import com.velocitypowered.api.proxy.Player;

public record DisconnectEvent(Player getPlayer) {
}
