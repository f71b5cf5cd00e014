// Stand-in for the Velocity proxy: fired when a player logs in; the stand-in lets every login through.
package com.velocitypowered.api.event.connection;

import com.velocitypowered.api.event.ResultedEvent;

public class LoginEvent {
    public void setResult(ResultedEvent.ComponentResult result) { }
}
