// Stand-in for the Velocity proxy.
package com.velocitypowered.api.scheduler;

public interface ScheduledTask {
    void cancel();
}
