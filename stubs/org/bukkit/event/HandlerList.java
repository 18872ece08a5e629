// Stands in for the Paper server: the listeners of one event class, in priority order.
package org.bukkit.event;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredListener;

public class HandlerList {
    private static final List<HandlerList> ALL = new CopyOnWriteArrayList<>();

    private final List<RegisteredListener> listeners = new ArrayList<>();
    private volatile RegisteredListener[] baked = new RegisteredListener[0];

    public HandlerList() { ALL.add(this); }

    public synchronized void register(RegisteredListener listener) {
        listeners.add(listener);
        bake();
    }

    public synchronized void unregister(Listener listener) { remove(l -> l.getListener() == listener); }

    public synchronized void unregister(Plugin plugin) { remove(l -> l.getPlugin() == plugin); }

    /** Removes the listener from every event. */
    public static void unregisterAll(Listener listener) { ALL.forEach(list -> list.unregister(listener)); }

    /** Removes the plug-in's listeners from every event. */
    public static void unregisterAll(Plugin plugin) { ALL.forEach(list -> list.unregister(plugin)); }

    public RegisteredListener[] getRegisteredListeners() { return baked; }

    private void remove(Predicate<RegisteredListener> which) {
        if (listeners.removeIf(which)) bake();
    }

    private void bake() {
        // A stable sort: listeners of one priority keep their registration order.
        baked = listeners.stream().sorted(Comparator.comparing(RegisteredListener::getPriority))
                .toArray(RegisteredListener[]::new);
    }
}
