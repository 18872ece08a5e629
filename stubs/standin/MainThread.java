// Stands in for the Paper server: the main thread, ticking every 50 ms; it is the global region and every
// entity's region, and runs the classic scheduler's tasks.
package standin;

import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.logging.Level;
import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

final class MainThread implements GlobalRegionScheduler, BukkitScheduler {
    static final long TICK = TimeUnit.MILLISECONDS.toNanos(50);

    private final LinkedBlockingQueue<Runnable> soon = new LinkedBlockingQueue<>();
    private final PriorityQueue<Task> timed = new PriorityQueue<>(Comparator.comparingLong(t -> t.due));
    private final Set<Task> live = ConcurrentHashMap.newKeySet();
    /** Work queued to run soon, or running, other than repeating tasks. */
    private final AtomicInteger busy = new AtomicInteger();
    private final Thread thread = new Thread(this::loop, "Server thread");
    private volatile boolean running = true;
    private long tick;

    MainThread() {
        thread.setDaemon(true);
        thread.start();
    }

    boolean isMain() { return Thread.currentThread() == thread; }

    boolean idle() { return busy.get() == 0; }

    /** Runs the work on the main thread as soon as it is free. */
    void submit(Runnable work) {
        busy.incrementAndGet();
        soon.add(work);
    }

    void shutdown() {
        running = false;
        thread.interrupt();
    }

    private void loop() {
        long next = System.nanoTime() + TICK;
        while (running) {
            long wait = next - System.nanoTime();
            if (wait > 0) {
                Runnable work;
                try {
                    work = soon.poll(wait, TimeUnit.NANOSECONDS);
                } catch (InterruptedException e) {
                    return;
                }
                if (work != null) {
                    try {
                        work.run();
                    } catch (Throwable e) {
                        Bukkit.getServer().getLogger().log(Level.SEVERE, "Error on the main thread", e);
                    } finally {
                        busy.decrementAndGet();
                    }
                    continue;
                }
            }
            next = Math.max(next + TICK, System.nanoTime());
            List<Task> due = new ArrayList<>();
            synchronized (timed) {
                tick++;
                while (!timed.isEmpty() && timed.peek().due <= tick) due.add(timed.poll());
            }
            for (Task task : due) {
                if (task.period == 0) busy.incrementAndGet();
                task.run();
                if (task.period == 0) busy.decrementAndGet();
                if (task.period > 0 && !task.isCancelled()) later(task, task.period);
                else live.remove(task);
            }
        }
    }

    /** The task runs soon (or retires, when its entity is gone). */
    Task now(Task task) {
        live.add(task);
        submit(() -> {
            live.remove(task);
            task.run();
        });
        return task;
    }

    /** The task runs after the delay in ticks (at least one). */
    Task later(Task task, long delay) {
        if (delay < 1) throw new IllegalArgumentException("Delay ticks may not be <= 0");
        live.add(task);
        synchronized (timed) {
            task.due = tick + delay;
            timed.add(task);
        }
        return task;
    }

    @Override
    public void execute(Plugin plugin, Runnable run) { run(plugin, task -> run.run()); }

    @Override
    public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task) { return now(new Task(plugin, task, 0, null, null)); }

    @Override
    public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delayTicks) {
        return later(new Task(plugin, task, 0, null, null), delayTicks);
    }

    @Override
    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelayTicks, long periodTicks) {
        if (periodTicks < 1) throw new IllegalArgumentException("Period ticks may not be <= 0");
        return later(new Task(plugin, task, periodTicks, null, null), initialDelayTicks);
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        for (Task task : live) if (task.plugin == plugin) task.cancel();
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        ScheduledTask scheduled = run(plugin, t -> task.run());
        return scheduled::cancel;
    }
}
