package co.callavan.xbans.api;

import java.time.Duration;
import java.util.Objects;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What to punish and how, built up from sensible defaults.
 *
 * @param type      the kind of punishment
 * @param target    the account to punish
 * @param reason    why
 * @param duration  how long it lasts, {@code null} for forever
 * @param staff     who is doing it, {@code null} for the console
 * @param staffName how that staff shows (name or console)
 * @param silent    hide it from the public
 * @param ipBased   whether it follows the player's internet address
 * @param scope     where it applies
 * @see #of(PunishmentType, UUID, String)
 */
public record PunishRequest(
        @NotNull PunishmentType type,
        @NotNull UUID target,
        @NotNull String reason,
        @Nullable Duration duration,
        @Nullable UUID staff,
        @NotNull String staffName,
        boolean silent,
        boolean ipBased,
        @Nullable String scope) {

    /**
     * Rejects missing required values and durations that aren't positive.
     *
     * @see PunishRequest
     */
    public PunishRequest {
        // Staff, duration and scope may be null, but staffName may not. A console request still
        // needs a name to show, as of() gives "Console".
        Objects.requireNonNull(type, "type");
        Objects.requireNonNull(target, "target");
        Objects.requireNonNull(reason, "reason");
        Objects.requireNonNull(staffName, "staffName");

        // Zero is rejected too, so Duration.ZERO cannot stand for forever; only null does. For
        // example, Duration.ofSeconds(-5) throws here.
        if (duration != null && (duration.isZero() || duration.isNegative()))
            throw new IllegalArgumentException("A duration must be positive; use null for permanent.");
    }

    /**
     * A permanent punishment by the console, ready to be shaped further through the {@code with..} variations of this.
     *
     * @param type   the kind of punishment
     * @param target whom it applies to
     * @param reason why
     * @return the request for this configuration
     */
    public static @NotNull PunishRequest of(
            @NotNull PunishmentType type, @NotNull UUID target, @NotNull String reason) {
        // Defaults: no duration (permanent), console staff, not silent, not IP-based, and a null
        // scope.
        return new PunishRequest(type, target, reason, null, null, "Console", false, false, null);
    }

    /** @see PunishRequest */
    public @NotNull PunishRequest withDuration(@Nullable Duration duration) {
        // Each with-method goes through the canonical constructor, so the checks run again and the
        // receiver stays unchanged. withDuration(Duration.ZERO) throws.
        return new PunishRequest(
                this.type,
                this.target,
                this.reason,
                duration,
                this.staff,
                this.staffName,
                this.silent,
                this.ipBased,
                this.scope);
    }

    /** @see PunishRequest */
    public @NotNull PunishRequest withStaff(@Nullable UUID id, @NotNull String name) {
        // Passing a null id with a name gives a console punishment under a custom display name. A
        // null name throws.
        return new PunishRequest(
                this.type,
                this.target,
                this.reason,
                this.duration,
                id,
                name,
                this.silent,
                this.ipBased,
                this.scope);
    }

    /** @see PunishRequest */
    public @NotNull PunishRequest withSilent(boolean silent) {
        return new PunishRequest(
                this.type,
                this.target,
                this.reason,
                this.duration,
                this.staff,
                this.staffName,
                silent,
                this.ipBased,
                this.scope);
    }

    /** @see PunishRequest */
    public @NotNull PunishRequest withIpBased(boolean ipBased) {
        return new PunishRequest(
                this.type,
                this.target,
                this.reason,
                this.duration,
                this.staff,
                this.staffName,
                this.silent,
                ipBased,
                this.scope);
    }

    /** @see PunishRequest */
    public @NotNull PunishRequest withScope(@Nullable String scope) {
        return new PunishRequest(
                this.type,
                this.target,
                this.reason,
                this.duration,
                this.staff,
                this.staffName,
                this.silent,
                this.ipBased,
                scope);
    }

}
