// Stands in for the Paper server: one @EventHandler method of a registered listener.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

public class RegisteredListener {
    private final Listener listener;
    private final Method method;
    private final EventPriority priority;
    private final Plugin plugin;
    private final boolean ignoreCancelled;

    /**
     * Takes the handler method itself, not an EventExecutor as Bukkit does.
     */
    public RegisteredListener(Listener listener, Method method, EventPriority priority, Plugin plugin, boolean ignoreCancelled) {
        this.listener = listener;
        this.method = method;
        this.priority = priority;
        this.plugin = plugin;
        this.ignoreCancelled = ignoreCancelled;
    }

    public Listener getListener() { return listener; }
    public Plugin getPlugin() { return plugin; }
    public EventPriority getPriority() { return priority; }

    /** Calls the method, unless the event is of another class or cancelled and ignored. */
    public void callEvent(Event event) throws Throwable {
        if (ignoreCancelled && event instanceof Cancellable c && c.isCancelled()) return;
        if (!method.getParameterTypes()[0].isInstance(event)) return;
        try {
            method.invoke(listener, event);
        } catch (InvocationTargetException e) {
            // The listener's own exception is rethrown as is; Bukkit wraps it in an
            // EventException.
            throw e.getCause();
        }
    }
}
