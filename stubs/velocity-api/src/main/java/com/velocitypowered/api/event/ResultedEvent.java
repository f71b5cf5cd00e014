// Stand-in for the Velocity proxy.
package com.velocitypowered.api.event;

public interface ResultedEvent {
    record ComponentResult(boolean isAllowed) {
        public static ComponentResult allowed() { return new ComponentResult(true); }
    }
}
