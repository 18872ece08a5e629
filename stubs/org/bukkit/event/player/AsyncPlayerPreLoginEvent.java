// Stands in for the Paper server: a login attempt before the player exists, fired off the main thread.
package org.bukkit.event.player;

import java.net.InetAddress;
import java.util.UUID;
import net.kyori.adventure.text.Component;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class AsyncPlayerPreLoginEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();
    private final String name;
    private final InetAddress ipAddress;
    private final UUID uniqueId;
    private Result result = Result.ALLOWED;
    private Component message = Component.empty();

    public AsyncPlayerPreLoginEvent(String name, InetAddress ipAddress, UUID uniqueId) {
        super(true);
        this.name = name;
        this.ipAddress = ipAddress;
        this.uniqueId = uniqueId;
    }

    public String getName() { return name; }
    public InetAddress getAddress() { return ipAddress; }
    public UUID getUniqueId() { return uniqueId; }
    public Result getLoginResult() { return result; }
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
