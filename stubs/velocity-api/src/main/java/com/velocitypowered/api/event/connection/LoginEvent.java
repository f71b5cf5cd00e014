// Stand-in for the Velocity proxy.
package com.velocitypowered.api.event.connection;

import com.velocitypowered.api.event.ResultedEvent.ComponentResult;

/**
 * Carries no player, unlike Velocity's LoginEvent.
 */
public class LoginEvent {
    private ComponentResult result = ComponentResult.allowed();
    public ComponentResult getResult() { return result; }
    public void setResult(ComponentResult result) { this.result = result; }
}
