// Stand-in for the Velocity proxy.
package com.velocitypowered.api.event.proxy;

public class ProxyInitializeEvent {
}
