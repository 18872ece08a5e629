package co.callavan.xbans.core.task;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Runs work on Paper's schedulers, which Folia shares: the async pool, the global region and an
 * entity's own scheduler.
 */
public final class Tasks {

    private final Plugin plugin;

    /** @param plugin the owner of every task */
    public Tasks(Plugin plugin) {
        this.plugin = plugin;
    }

    /** Runs the task off the server's threads. */
    public void async(Runnable task) {
        plugin.getServer().getAsyncScheduler().runNow(plugin, scheduled -> task.run());
    }

    /** Runs the task on the global region (the main thread on Paper). */
    public void global(Runnable task) {
        plugin.getServer().getGlobalRegionScheduler().execute(plugin, task);
    }

    /** Runs the task on the thread that owns the player; nothing if the player has left. */
    public void entity(Player player, Runnable task) {
        player.getScheduler().run(plugin, scheduled -> task.run(), null);
    }

    /** Runs the task where the sender may be spoken to: a player's own thread, else the global region. */
    public void sender(CommandSender sender, Runnable task) {
        if (sender instanceof Player player) entity(player, task);
        else global(task);
    }

    /** Runs the task on the global region's next tick. */
    public void nextTick(Runnable task) {
        plugin.getServer().getGlobalRegionScheduler().run(plugin, scheduled -> task.run());
    }

    /**
     * Runs the task off the server's threads after {@code delay}, then every {@code period}.
     *
     * @return the task, to cancel
     */
    public ScheduledTask asyncRepeating(Runnable task, Duration delay, Duration period) {
        return plugin.getServer().getAsyncScheduler().runAtFixedRate(plugin, scheduled -> task.run(),
                delay.toMillis(), period.toMillis(), TimeUnit.MILLISECONDS);
    }
}
