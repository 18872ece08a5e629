// Stands in for the Paper server: events and permissions.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;
import org.bukkit.permissions.Permission;

public interface PluginManager {
    /** The plug-in of that name, or null. */
    Plugin getPlugin(String name);

    /** Registers every @EventHandler method of the listener. */
    void registerEvents(Listener listener, Plugin plugin);

    /** Runs the event's listeners by priority on this thread. */
    void callEvent(Event event);

    /** Throws IllegalArgumentException if a permission of that name exists. */
    void addPermission(Permission perm);

    Permission getPermission(String name);

    void removePermission(Permission perm);

    void removePermission(String name);
}
