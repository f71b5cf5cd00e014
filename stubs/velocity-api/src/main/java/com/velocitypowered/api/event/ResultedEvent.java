// Stand-in for the Velocity proxy.
package com.velocitypowered.api.event;

public interface ResultedEvent {
    final class ComponentResult {
        public static ComponentResult allowed() { return new ComponentResult(); }
    }
}
