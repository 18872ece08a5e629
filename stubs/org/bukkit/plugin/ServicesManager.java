// Stands in for the Paper server: services that plug-ins provide to each other.
package org.bukkit.plugin;

public interface ServicesManager {
    <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority);

    /** The provider of the highest priority, or null. */
    <T> T load(Class<T> service);

    void unregister(Class<?> service, Object provider);

    void unregisterAll(Plugin plugin);
}
