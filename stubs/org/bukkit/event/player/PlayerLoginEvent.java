// Stands in for the Paper server: a login on the main thread, before the player is online.
package org.bukkit.event.player;

import java.net.InetAddress;
import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public class PlayerLoginEvent extends PlayerEvent {
    private static final HandlerList HANDLERS = new HandlerList();
    private final InetAddress address;
    private Result result = Result.ALLOWED;
    private Component message = Component.empty();

    public PlayerLoginEvent(Player player, String hostname, InetAddress address) {
        super(player);
        this.address = address;
    }

    public InetAddress getAddress() { return address; }
    public Result getResult() { return result; }
    public Component kickMessage() { return message; }

    /** Refuses the login with the message as the player's screen. */
    public void disallow(Result result, Component message) {
        this.result = result;
        this.message = message;
    }

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }

    public enum Result { ALLOWED, KICK_FULL, KICK_BANNED, KICK_WHITELIST, KICK_OTHER }
}
