package co.callavan.xbans.api;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Everything xBans knows, reachable from another plugin through the Bukkit services manager.
 *
 * @see #get()
 * @see #punish(PunishRequest)
 */
public interface XBansApi {

    /**
     * Hook into this instance.
     *
     * @return the API
     * @throws IllegalStateException when xBans isn't enabled
     */
    static @NotNull XBansApi get() {
        // The services manager returns null when no provider is registered for XBansApi.
        var api = Bukkit.getServicesManager().load(XBansApi.class);

        // Throws rather than returning null, so a plugin that loads before xBans fails here
        // instead of later.
        if (api == null)
            throw new IllegalStateException(
                    "xBans isn't enabled. Add it to depend (or softdepend and check first).");

        return api;
    }

    /** @see Punishment#isActive(java.time.Instant) */
    boolean isBanned(@NotNull UUID target);

    /** @see Punishment#isActive(java.time.Instant) */
    boolean isMuted(@NotNull UUID target);

    /**
     * Their current ban, if any.
     *
     * @see Punishment#isActive(java.time.Instant)
     */
    @NotNull
    Optional<Punishment> getActiveBan(@NotNull UUID target);

    /**
     * Their current mute, if any.
     *
     * @see Punishment#isActive(java.time.Instant)
     */
    @NotNull
    Optional<Punishment> getActiveMute(@NotNull UUID target);

    /**
     * Hands out a punishment.
     *
     * @param punish the punishment to be done
     * @return the punishment once done
     * @see PunishRequest
     */
    @NotNull
    CompletableFuture<Punishment> punish(@NotNull PunishRequest punish);

    /**
     * Removes a punishment that already exists.
     *
     * @param target      whom it was on
     * @param type        the kind of punishment
     * @param staff       who is revoking, {@code null} for the console
     * @param staffName   how that staff shows
     * @param reason      why
     * @return the removed punishment, empty if nothing met
     * @see PunishmentType#lasts()
     * @see #punish(PunishRequest)
     */
    @NotNull
    CompletableFuture<Optional<Punishment>> revoke(
            @NotNull UUID target,
            @NotNull PunishmentType type,
            @Nullable UUID staff,
            @NotNull String staffName,
            @NotNull String reason);

    /**
     * This player's record.
     *
     * @param target whom
     * @param page   the page
     * @param size   entries per page
     * @return such page
     * @see #punish(PunishRequest)
     */
    @NotNull
    CompletableFuture<HistoryPage> history(@NotNull UUID target, int page, int size);

    /**
     * The punishments handed out by this staff.
     *
     * @param staff  who to pull, {@code null} for the console
     * @param page   the page
     * @param size   entries per page
     * @return such page
     * @see #punish(PunishRequest)
     */
    @NotNull
    CompletableFuture<HistoryPage> staffHistory(@Nullable UUID staff, int page, int size);

    /**
     * The accounts seen on the same address.
     *
     * @param target the account in question
     * @return who else shows on their address
     */
    @NotNull
    CompletableFuture<List<Alt>> alts(@NotNull UUID target);

}
