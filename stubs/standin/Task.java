// Stands in for the Paper server: a task of the stand-in's schedulers (main thread or async pool).
package standin;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.logging.Level;
import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

final class Task implements ScheduledTask {
    final Plugin plugin;
    private final Consumer<ScheduledTask> body;
    /** Nanoseconds between runs (async pool); 0 runs once. */
    final long period;
    /** While it answers false the entity is gone: the task retires instead of running. */
    private final BooleanSupplier alive;
    private final Runnable retired;
    private volatile boolean cancelled;
    private volatile boolean done;
    volatile Future<?> future;

    Task(Plugin plugin, Consumer<ScheduledTask> body, long period, BooleanSupplier alive, Runnable retired) {
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled");
        this.plugin = plugin;
        this.body = body;
        this.period = period;
        this.alive = alive;
        this.retired = retired;
    }

    /** Runs the body once (or retires), logging what it throws. */
    void run() {
        if (cancelled) return;
        try {
            if (alive != null && !alive.getAsBoolean()) {
                cancelled = true;
                if (retired != null) retired.run();
            } else {
                body.accept(this);
            }
        } catch (Throwable e) {
            Bukkit.getServer().getLogger().log(Level.WARNING, "Plugin " + plugin.getName() + " generated an exception while executing task", e);
        } finally {
            if (period == 0) done = true;
        }
    }

    boolean isCancelled() { return cancelled; }

    @Override
    public CancelledState cancel() {
        if (done) return CancelledState.ALREADY_EXECUTED;
        if (cancelled) return period > 0 ? CancelledState.NEXT_RUNS_CANCELLED_ALREADY : CancelledState.CANCELLED_ALREADY;
        cancelled = true;
        Future<?> f = future;
        if (f != null) f.cancel(false);
        return period > 0 ? CancelledState.NEXT_RUNS_CANCELLED : CancelledState.CANCELLED_BY_CALLER;
    }
}
