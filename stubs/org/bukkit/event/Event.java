// Stands in for the Paper server: an event, synchronous (main thread) or asynchronous (any other thread).
package org.bukkit.event;

public abstract class Event {
    private final boolean async;

    public Event() { this(false); }

    public Event(boolean isAsync) { this.async = isAsync; }

    public abstract HandlerList getHandlers();

    public final boolean isAsynchronous() { return async; }

    public String getEventName() { return getClass().getSimpleName(); }
}
