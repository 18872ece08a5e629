// Stands in for the Paper server: the main thread, running queued work in order; it is the global region and every
// entity's region, and runs the classic scheduler's tasks.
package standin;

import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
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
    /** A server tick; the host waits a few of them to call the server quiet. */
    static final long TICK = TimeUnit.MILLISECONDS.toNanos(50);

    private final LinkedBlockingQueue<Runnable> soon = new LinkedBlockingQueue<>();
    private final Set<Task> live = ConcurrentHashMap.newKeySet();
    /** Work queued to run soon, or running. */
    private final AtomicInteger busy = new AtomicInteger();
    private final Thread thread = new Thread(this::loop, "Server thread");
    private volatile boolean running = true;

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
        while (running) {
            Runnable work;
            try {
                work = soon.take();
            } catch (InterruptedException e) {
                return;
            }
            try {
                work.run();
            } catch (Throwable e) {
                Bukkit.getServer().getLogger().log(Level.SEVERE, "Error on the main thread", e);
            } finally {
                busy.decrementAndGet();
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

    @Override
    public void execute(Plugin plugin, Runnable run) { run(plugin, task -> run.run()); }

    @Override
    public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task) { return now(new Task(plugin, task, 0, null, null)); }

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
