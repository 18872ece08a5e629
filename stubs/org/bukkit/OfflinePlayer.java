// Stands in for the Paper server: a player who may not be online.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    /** Null when the server never saw this player. */
    String getName();
    UUID getUniqueId();
    boolean isOnline();
}
