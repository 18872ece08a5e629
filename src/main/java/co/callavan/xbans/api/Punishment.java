package co.callavan.xbans.api;

import java.time.Instant;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One punishment, active or past.
 *
 * @param id         storage id
 * @param type       what kind of punishment it is
 * @param target     the account it is on, if any
 * @param targetName what their name was at the time
 * @param ipBased    whether it follows the address rather than just the account
 * @param reason     the staff's reason for the punishing
 * @param staff      who handed it out, or {@code null} when it was the console
 * @param staffName  how the staff shows (name, or console)
 * @param created    when it was dealt
 * @param expires    when it runs out, {@code null} for forever
 * @param scope      where it applies, {@link #GLOBAL} for everywhere
 * @param silent     whether this was kept from the public
 * @param template   the template it was made from, if any
 * @param removal    present when it was removed
 * @see #isPermanent()
 * @see #isActive(Instant)
 */
public record Punishment(
        long id,
        @NotNull PunishmentType type,
        @Nullable UUID target,
        @NotNull String targetName,
        boolean ipBased,
        @NotNull String reason,
        @Nullable UUID staff,
        @NotNull String staffName,
        @NotNull Instant created,
        @Nullable Instant expires,
        @NotNull String scope,
        boolean silent,
        @Nullable String template,
        @Nullable Removal removal) {

    /**
     * Compared exactly by isGlobal, so any other scope string, even blank, is treated as local.
     */
    public static final String GLOBAL = "*";

    /**
     * @return whether it never runs out
     * @see #expires
     */
    public boolean isPermanent() { return this.expires == null; }

    /**
     * Whether it is in effect.
     *
     * @param now when to look
     * @see Punishment
     */
    public boolean isActive(@NotNull Instant now) {
        // A KICK is never active, whatever its expiry or removal. Expiry is exclusive: with
        // expires at 12:00 and now at 12:00, it is no longer active.
        return this.type.lasts() && this.removal == null && (this.expires == null || this.expires.isAfter(now));
    }

    /**
     * @return whether it applies everywhere
     * @see #scope
     */
    public boolean isGlobal() { return GLOBAL.equals(this.scope); }

    /**
     * Marks this punishment as no longer in effect.
     *
     * @see #removal
     */
    public @NotNull Punishment withRemoval(@NotNull Removal removal) {
        // Returns a copy and leaves this one as it was. An existing removal is replaced without
        // any check.
        return new Punishment(
                this.id,
                this.type,
                this.target,
                this.targetName,
                this.ipBased,
                this.reason,
                this.staff,
                this.staffName,
                this.created,
                this.expires,
                this.scope,
                this.silent,
                this.template,
                removal);
    }

}
