package co.callavan.xbans.lookup;

import co.callavan.xbans.api.Punishment;
import co.callavan.xbans.config.XBConfig;
import co.callavan.xbans.core.text.Placeholders;
import co.callavan.xbans.model.Entry;
import co.callavan.xbans.model.Length;

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.function.Supplier;

import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.Tag;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

/**
 * The shared text rendering of the lists: dates in the configured format, the type
 * word, the status word and the full punishment placeholders.
 */
public final class Texts {

    private static final MiniMessage MINI = MiniMessage.miniMessage();

    private final Supplier<XBConfig> config;

    /* Pair of pattern and formatter: swapped together on reload */
    private volatile Formatter formatter;

    private record Formatter(String pattern, DateTimeFormatter format) {
    }

    /**
     * @param config configuration reader used on every render
     */
    public Texts(Supplier<XBConfig> config) {
        this.config = config;
    }

    /**
     * Renders an instant according to lists.date-format (rebuilt only when the pattern
     * changes).
     *
     * @param instant instant to render
     * @return rendered date
     */
    public String date(Instant instant) {
        String pattern = config.get().lists().dateFormat();
        Formatter cached = formatter;
        // Rebuilt only when the configured pattern text changes. A reload with the same pattern
        // keeps the formatter.
        if (cached == null || !cached.pattern().equals(pattern)) {
            DateTimeFormatter built;
            try {
                // An Instant has no date fields without a zone, so the server's default zone is
                // attached.
                built = DateTimeFormatter.ofPattern(pattern).withZone(ZoneId.systemDefault());
            } catch (IllegalArgumentException e) {
                // An invalid pattern falls back to a fixed one. It is still cached under the
                // invalid pattern, so it isn't parsed again on every render.
                built = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneId.systemDefault());
            }
            cached = new Formatter(pattern, built);
            formatter = cached;
        }
        return cached.format().format(instant);
    }

    /**
     * How long the punishment runs: the unit wording ("14d") or "permanent".
     *
     * @param punishment punishment to rate
     * @return duration wording
     */
    public String length(Punishment punishment) {
        if (punishment.expires() == null) {
            return "permanent";
        }
        // Measured from creation to expiry, not from now. A 14-day ban reads "14d" on any day of
        // it.
        return Length.format(Duration.between(punishment.created(), punishment.expires()).toMillis());
    }

    /**
     * The duration for sentences ("for 14 days ", "permanently") - {@code <duration>}
     *
     * @param punishment punishment to render
     * @return duration sentence
     */
    public String forDuration(Punishment punishment) {
        XBConfig.Broadcasts broadcasts = config.get().broadcasts();
        if (punishment.expires() == null) {
            return broadcasts.permanently();
        }
        // <time> is replaced as plain text before the line reaches MiniMessage.
        return broadcasts.forTime()
                .replace("<time>", Length.format(Duration.between(punishment.created(), punishment.expires()).toMillis()));
    }

    /**
     * The type word ("ban", "ipmute"…): replaces {@code <type>} in the lists' line
     *
     * @param punishment punishment to render
     * @return type word
     */
    public String typeWord(Punishment punishment) {
        XBConfig.TypeWords words = config.get().messages().types();
        // A switch expression over the enum with no default, so a new type won't compile until it
        // gets a word here.
        return switch (punishment.type()) {
            case BAN -> punishment.ipBased() ? words.ipBan() : words.ban();
            case MUTE -> punishment.ipBased() ? words.ipMute() : words.mute();
            case WARN -> words.warn();
            case KICK -> words.kick();
        };
    }

    /**
     * The status wording of the punishment as of {@code now}: replaces {@code <status>}.
     *
     * @param entry punishment entry to render
     * @param now   evaluation instant
     * @return status word
     */
    public String status(Entry entry, long now) {
        XBConfig.StatusWords words = config.get().messages().status();
        Punishment punishment = entry.punishment();
        if (!punishment.type().lasts()) {
            return words.kick();
        }
        // Revocation is checked before activity, so a removed punishment never reads as active or
        // ended.
        if (punishment.removal() != null) {
            // The staff name is escaped because this wording is deserialised as MiniMessage by of.
            return words.revoked().replace("<staff>", MINI.escapeTags(punishment.removal().staffName()));
        }
        if (entry.active(now)) {
            long left = entry.left(now);
            // A negative time left means there is no end.
            return words.active().replace("<time>", left < 0 ? "permanent" : Length.format(left));
        }
        return words.ended();
    }

    /**
     * Resolver with the full placeholder set of the punishment, evaluated as of
     * {@code now}: {@code <id>},
     * {@code <player>}, {@code <staff>}, {@code <reason>}, {@code <scope>}, {@code <date>},
     * {@code <expires>}, {@code <time-left>}, {@code <length>} (unit wording, "14d" or
     * "permanent"), {@code <duration>} ("for 14 days" or "permanently"), {@code <appeal>},
     * {@code <type>} and {@code <status>}
     *
     * @param entry punishment entry to render
     * @param now   evaluation instant
     * @return resolver with the full set
     */
    public TagResolver of(Entry entry, long now) {
        Punishment punishment = entry.punishment();
        // One now and one time-left feed every placeholder, so time-left and status always agree.
        long left = entry.left(now);
        XBConfig current = config.get();
        return TagResolver.resolver(
                Placeholders.text("id", punishment.id()),
                Placeholders.text("player", punishment.targetName()),
                Placeholders.text("staff", punishment.staffName()),
                Placeholders.text("reason", punishment.reason()),
                Placeholders.text("scope", punishment.isGlobal() ? "global" : punishment.scope()),
                Placeholders.text("date", date(punishment.created())),
                Placeholders.text("expires", punishment.expires() == null ? "never" : date(punishment.expires())),
                Placeholders.text("time-left", left < 0 ? "forever" : Length.format(left)),
                Placeholders.text("length", length(punishment)),
                Placeholders.text("duration", forDuration(punishment)),
                Placeholders.text("appeal", current.screens().appealLink()),
                TagResolver.resolver("type", Tag.selfClosingInserting(MINI.deserialize(typeWord(punishment)))),
                TagResolver.resolver("status", Tag.selfClosingInserting(MINI.deserialize(status(entry, now)))));
    }
}
