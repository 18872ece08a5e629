// Stands in for the Paper server: a task on one of Paper's (Folia) schedulers.
package io.papermc.paper.threadedregions.scheduler;

public interface ScheduledTask {
    /** Stops the task's future runs; a run in progress finishes. */
    CancelledState cancel();

    enum CancelledState {
        CANCELLED_BY_CALLER, CANCELLED_ALREADY, RUNNING, ALREADY_EXECUTED, NEXT_RUNS_CANCELLED, NEXT_RUNS_CANCELLED_ALREADY
    }
}
