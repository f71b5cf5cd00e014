// Stand-in for the Velocity proxy.
package com.velocitypowered.api.scheduler;

import java.time.Duration;
import java.util.concurrent.*;

public class Scheduler {
    /**
     * Ignores the plugin argument, which Velocity records as the task's owner.
     */
    public TaskBuilder buildTask(Object plugin, Runnable task) { return new TaskBuilder(task, 0); }

    public record TaskBuilder(Runnable task, long delayMillis) {
        public TaskBuilder delay(long time, TimeUnit unit) { return new TaskBuilder(task, unit.toMillis(time)); }

        public TaskBuilder delay(Duration duration) { return new TaskBuilder(task, duration.toMillis()); }

        public ScheduledTask schedule() {
            CompletableFuture<Void> future = CompletableFuture.runAsync(task,
                    CompletableFuture.delayedExecutor(delayMillis, TimeUnit.MILLISECONDS));
            return () -> future.cancel(false);
        }
    }
}
