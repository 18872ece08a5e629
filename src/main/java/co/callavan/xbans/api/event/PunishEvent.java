/*
 * Carries a punishment request to Bukkit listeners before it is written; any listener may cancel
 * it, and whoever fires it checks isCancelled afterwards.
 */
package co.callavan.xbans.api.event;

import co.callavan.xbans.api.PunishRequest;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/** Fired before a punishment is written; cancelling it stops the punishment. */
public final class PunishEvent extends Event implements Cancellable {

    /**
     * Bukkit finds listeners through the static getHandlerList, so it and getHandlers must return
     * this one shared list.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final PunishRequest request;
    private boolean cancelled;

    public PunishEvent(@NotNull PunishRequest request) {
        // True marks the event asynchronous, so Bukkit rejects firing it from the main server
        // thread.
        super(true);
        this.request = request;
    }

    public @NotNull PunishRequest getRequest() {
        return request;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    @Override
    public @NotNull HandlerList getHandlers() {
        return HANDLERS;
    }

    public static @NotNull HandlerList getHandlerList() {
        return HANDLERS;
    }
}
