// Stands in for the Paper server: the async scheduler, a growing pool of threads with a timer for delays.
package standin;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.logging.Level;
import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

final class AsyncPool implements AsyncScheduler {
    private final AtomicInteger threads = new AtomicInteger();
    private final ExecutorService workers = Executors.newCachedThreadPool(r -> daemon(r, "Async task " + threads.incrementAndGet()));
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> daemon(r, "Async timer"));
    private final Set<Task> live = ConcurrentHashMap.newKeySet();
    /** Work queued to run now, or running, other than repeating tasks. */
    private final AtomicInteger busy = new AtomicInteger();
    /** The threads running a repeating task just now. */
    private final Set<Thread> repeating = ConcurrentHashMap.newKeySet();

    private static Thread daemon(Runnable work, String name) {
        Thread thread = new Thread(work, name);
        thread.setDaemon(true);
        return thread;
    }

    boolean idle() { return busy.get() == 0; }

    boolean repeating(Thread thread) { return repeating.contains(thread); }

    /** Runs the work on a pool thread now. */
    void submit(Runnable work) {
        busy.incrementAndGet();
        try {
            workers.execute(() -> {
                try {
                    work.run();
                } catch (Throwable e) {
                    Bukkit.getServer().getLogger().log(Level.SEVERE, "Error on an async thread", e);
                } finally {
                    busy.decrementAndGet();
                }
            });
        } catch (RejectedExecutionException e) {
            busy.decrementAndGet();
            throw e;
        }
    }

    void shutdown() {
        timer.shutdownNow();
        workers.shutdownNow();
    }

    /**
     * None of the three scheduling methods here checks that the plug-in is enabled; Paper throws
     * IllegalPluginAccessException when a disabled plug-in schedules a task.
     */
    @Override
    public ScheduledTask runNow(Plugin plugin, Consumer<ScheduledTask> task) {
        Task scheduled = new Task(plugin, task, 0, null, null);
        live.add(scheduled);
        submit(() -> {
            live.remove(scheduled);
            scheduled.run();
        });
        return scheduled;
    }

    @Override
    public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delay, TimeUnit unit) {
        return later(new Task(plugin, task, 0, null, null), unit.toNanos(delay));
    }

    @Override
    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelay, long period, TimeUnit unit) {
        if (period <= 0) throw new IllegalArgumentException("Period may not be <= 0");
        return later(new Task(plugin, task, unit.toNanos(period), null, null), unit.toNanos(initialDelay));
    }

    /** Hands the task to the pool after the delay; a repeating one comes back a period after each run ends. */
    private Task later(Task task, long nanos) {
        live.add(task);
        task.future = timer.schedule(() -> {
            if (task.isCancelled()) return;
            if (task.period == 0) {
                submit(() -> {
                    live.remove(task);
                    task.run();
                });
            } else {
                workers.execute(() -> {
                    repeating.add(Thread.currentThread());
                    task.run();
                    repeating.remove(Thread.currentThread());
                    try {
                        if (task.isCancelled()) live.remove(task);
                        else later(task, task.period);
                    } catch (RejectedExecutionException stopped) {
                        // The server has stopped.
                    }
                });
            }
        }, nanos, TimeUnit.NANOSECONDS);
        return task;
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        for (Task task : live) if (task.plugin == plugin) task.cancel();
    }
}
