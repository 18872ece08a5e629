// Stands in for the Paper server: a player who is online.
package org.bukkit.entity;

import java.net.InetSocketAddress;
import net.kyori.adventure.text.Component;
import org.bukkit.OfflinePlayer;

public interface Player extends HumanEntity, OfflinePlayer {
    InetSocketAddress getAddress();
    /** Disconnects the player, showing them the message. Main thread only. */
    void kick(Component message);
}
