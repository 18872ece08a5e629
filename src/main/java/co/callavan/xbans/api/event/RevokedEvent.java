/*
 * A Bukkit event carrying a revoked punishment and whether the revocation arrived from another
 * server. The constructor marks it asynchronous, so it must be fired off the main server thread.
 * Listeners register through the shared static handler list.
 */
package co.callavan.xbans.api.event;

import co.callavan.xbans.api.Punishment;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/** Fired for a revoked punishment; the flag tells whether it came from another server. */
public final class RevokedEvent extends Event {

    /**
     * One handler list is shared by every instance; both getHandlers and the static getHandlerList
     * return it.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final Punishment punishment;
    private final boolean fromOtherServer;

    public RevokedEvent(@NotNull Punishment punishment, boolean fromOtherServer) {
        // The true flag makes the event asynchronous, so calling it on the main thread is refused
        // by Bukkit.
        super(true);
        this.punishment = punishment;
        this.fromOtherServer = fromOtherServer;
    }

    public @NotNull Punishment getPunishment() {
        return punishment;
    }

    public boolean isFromOtherServer() {
        return fromOtherServer;
    }

    @Override
    public @NotNull HandlerList getHandlers() {
        return HANDLERS;
    }

    public static @NotNull HandlerList getHandlerList() {
        return HANDLERS;
    }
}
