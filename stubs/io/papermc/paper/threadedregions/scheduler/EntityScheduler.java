// Stands in for the Paper server: runs tasks where an entity is (the main thread here) while it exists.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;
import org.bukkit.plugin.Plugin;

public interface EntityScheduler {
    /** Runs the task next, or {@code retired} if the entity is gone by then; null if it is gone already. */
    ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired);
}
