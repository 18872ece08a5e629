package co.callavan.xbans.core.player;

import co.callavan.xbans.core.task.Tasks;

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/** Names and UUIDs of players this server knows: the online ones and its offline-player cache. */
public final class Profiles {

    private static final Pattern NAME = Pattern.compile("[A-Za-z0-9_]{1,16}");

    /**
     * A player as the server knows them.
     *
     * @param id   the UUID
     * @param name the last known name
     */
    public record Profile(UUID id, String name) {}

    private final Executor async;

    /** @param tasks runs the lookups off the server's threads */
    public Profiles(Tasks tasks) {
        this.async = tasks::async;
    }

    /** Whether the text can be a player's name. */
    public static boolean validName(String name) {
        return NAME.matcher(name).matches();
    }

    /** The player with that UUID, if the server knows their name. */
    public Optional<Profile> cached(UUID id) {
        Player online = Bukkit.getPlayer(id);
        String name = online != null ? online.getName() : Bukkit.getOfflinePlayer(id).getName();
        return name == null ? Optional.empty() : Optional.of(new Profile(id, name));
    }

    /** {@link #cached(UUID)}, looked up off the server's threads. */
    public CompletableFuture<Optional<Profile>> byId(UUID id) {
        return CompletableFuture.supplyAsync(() -> cached(id), async);
    }

    /** The player of that name (in any case), if the server knows them. */
    public CompletableFuture<Optional<Profile>> byName(String name) {
        return CompletableFuture.supplyAsync(() -> {
            Player online = Bukkit.getPlayerExact(name);
            if (online != null) return Optional.of(new Profile(online.getUniqueId(), online.getName()));
            OfflinePlayer offline = Bukkit.getOfflinePlayerIfCached(name);
            if (offline == null) return Optional.empty();
            return Optional.of(new Profile(offline.getUniqueId(), offline.getName() != null ? offline.getName() : name));
        }, async);
    }
}
