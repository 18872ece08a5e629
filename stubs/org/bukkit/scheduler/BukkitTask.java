// Stands in for the Paper server: a task of the classic scheduler.
package org.bukkit.scheduler;

public interface BukkitTask {
    void cancel();
}
