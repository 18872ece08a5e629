package co.callavan.xbans.enforce;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The online players' address keys, as the current backend keys them, and who of them is to
 * leave without a quit message.
 */
public final class Sessions {

    private final Map<UUID, String> keys = new ConcurrentHashMap<>();
    private final Set<UUID> quiet = ConcurrentHashMap.newKeySet();

    /**
     * @param player an online player
     * @return their address key, or null when they have none (IPs off, local address)
     */
    public String ip(UUID player) {
        return keys.get(player);
    }

    /**
     * Keeps a joining player's address key; a null key keeps none.
     *
     * @param player the player
     * @param key    their address key, or null
     */
    public void put(UUID player, String key) {
        if (key == null) keys.remove(player);
        else keys.put(player, key);
    }

    /**
     * Replaces every key, as a new backend keys the online players.
     *
     * @param next the new keys; players left out have none
     */
    public void rekey(Map<UUID, String> next) {
        // Dropping the missing ones before adding keeps the players present in both keyed
        // throughout.
        keys.keySet().retainAll(next.keySet());
        keys.putAll(next);
    }

    /**
     * Marks a player about to be kicked by a punishment, so they leave without the quit message.
     *
     * @param player the player
     */
    public void quietQuit(UUID player) {
        quiet.add(player);
    }

    /**
     * Forgets a player who left.
     *
     * @param player the player
     * @return whether they were to leave quietly
     */
    public boolean remove(UUID player) {
        keys.remove(player);
        return quiet.remove(player);
    }
}
