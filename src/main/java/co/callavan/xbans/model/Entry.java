package co.callavan.xbans.model;

import co.callavan.xbans.api.Punishment;
import co.callavan.xbans.api.PunishmentType;
import co.callavan.xbans.api.Removal;

import java.time.Instant;

/**
 * A punishment together with data the core keeps about it that {@link Punishment} does not carry:
 * the IP it applies to and the weight of the staff member who issued it.
 */
public record Entry(Punishment punishment, String ip, int staffWeight) {

    /** Staff weight of console, which outranks everyone. */
    public static final int CONSOLE = Integer.MAX_VALUE;

    public Entry(Punishment punishment, String ip) {
        // Weight 0 for callers that don't know the issuer's weight.
        this(punishment, ip, 0);
    }

    public long id() {
        return punishment.id();
    }

    public PunishmentType type() {
        return punishment.type();
    }

    /** Whether the entry currently takes effect as of {@code now} (epoch millis). */
    public boolean active(long now) {
        Punishment p = punishment;
        // A type that doesn't last, or any removal, makes the entry inactive regardless of expiry.
        if (!p.type().lasts() || p.removal() != null) {
            return false;
        }
        // Strictly after now: an entry expiring at exactly now is already inactive.
        return p.expires() == null || p.expires().toEpochMilli() > now;
    }

    /** Whether the entry is global or applies on the given scope. */
    public boolean appliesOn(String scope) {
        // A global punishment applies to every scope.
        return punishment.isGlobal() || punishment.scope().equalsIgnoreCase(scope);
    }

    public Entry withId(long id) {
        Punishment p = punishment;
        // Every field except the id is carried over, including any removal.
        return new Entry(new Punishment(id, p.type(), p.target(), p.targetName(), p.ipBased(),
                p.reason(), p.staff(), p.staffName(), p.created(), p.expires(), p.scope(),
                p.silent(), p.template(), p.removal()), ip, staffWeight);
    }

    public Entry revoked(Removal removal) {
        return new Entry(punishment.withRemoval(removal), ip, staffWeight);
    }

    /** Remaining duration in millis, or {@code -1} when permanent. */
    public long left(long now) {
        Instant expires = punishment.expires();
        // Expiry 5000ms ahead gives 5000; a past expiry gives 0, never negative, so it stays
        // distinct from -1.
        return expires == null ? -1 : Math.max(0, expires.toEpochMilli() - now);
    }
}
