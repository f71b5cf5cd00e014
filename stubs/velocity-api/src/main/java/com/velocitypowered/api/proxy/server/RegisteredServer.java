// Stand-in for the Velocity proxy.
package com.velocitypowered.api.proxy.server;

public record RegisteredServer(String getName) {
}
