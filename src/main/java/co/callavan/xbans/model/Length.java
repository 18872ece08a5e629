package co.callavan.xbans.model;

import co.callavan.xbans.core.config.Codec;

import java.time.Duration;
import java.util.Locale;

/**
 * A punishment length in milliseconds, or permanent.
 *
 * <p>{@code 0} means permanent. Typed input shorter than a second is rejected.
 */
public final class Length implements Comparable<Length> {

    /** Permanent, carrying no duration. */
    public static final Length PERMANENT = new Length(0);

    private final long millis;

    public Length(long millis) {
        // No validation; only 0 means permanent.
        this.millis = millis;
    }

    public long millis() {
        return millis;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Length length && length.millis == millis;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(millis);
    }

    @Override
    public String toString() {
        return typed();
    }

    /** Whether this is permanent. */
    public boolean permanent() {
        return millis == 0;
    }

    /** The duration, or {@code null} when permanent. */
    public Duration duration() {
        return permanent() ? null : Duration.ofMillis(millis);
    }

    /** The length of {@code duration}, where a missing one means permanent. */
    public static Length of(Duration duration) {
        // A supplied duration is at least a millisecond so it cannot turn into permanent.
        return duration == null ? PERMANENT : new Length(Math.max(1, duration.toMillis()));
    }

    @Override
    public int compareTo(Length other) {
        if (permanent() || other.permanent()) {
            // Permanent sorts above every finite length, and two permanents compare equal.
            return Boolean.compare(permanent(), other.permanent());
        }
        return Long.compare(millis, other.millis);
    }

    /** The typed form, such as {@code 3d} or {@code permanent}. */
    public String typed() {
        if (permanent()) {
            return "permanent";
        }
        // Whole years, weeks or days are written as a single unit.
        for (int unit : new int[] {0, 2, 3}) {
            if (millis % SIZES[unit] == 0) {
                return (millis / SIZES[unit]) + UNITS[unit];
            }
        }
        StringBuilder buf = new StringBuilder();
        long rest = millis;
        // The breakdown starts at days, so 36h becomes 1d12h; any leftover under a second is
        // dropped.
        for (int i = 3; i < SIZES.length; i++) {
            if (rest >= SIZES[i]) {
                buf.append(rest / SIZES[i]).append(UNITS[i]);
                rest %= SIZES[i];
            }
        }
        return buf.isEmpty() ? "1s" : buf.toString(); // sub-second lengths are not typeable
    }

    /** The length in display form. */
    public String shown() {
        return format(millis);
    }

    /** {@code milliseconds} expressed coarse-to-fine in at most two units, so 12999ms reads as
     * {@code 12s}. */
    public static String format(long milliseconds) {
        // Negative input is clamped, giving 0s.
        long rest = Math.max(0, milliseconds);
        StringBuilder buf = new StringBuilder();
        int shown = 0;
        // Stops after two non-zero units, truncating the rest. 45 days reads as 1mo 2w, and
        // 1d1h1m1s reads as 1d 1h.
        for (int i = 0; i < SIZES.length && shown < 2; i++) {
            long n = rest / SIZES[i];
            if (n > 0) {
                if (!buf.isEmpty()) {
                    buf.append(' ');
                }
                buf.append(n).append(UNITS[i]);
                rest -= n * SIZES[i];
                shown++;
            }
        }
        return buf.isEmpty() ? "0s" : buf.toString();
    }

    /**
     * Indices must stay aligned with UNITS and the sizes with unit(). typed() relies on the
     * positions of y, w and d.
     */
    private static final long[] SIZES = {
            365L * 24 * 3600 * 1000, // y
            30L * 24 * 3600 * 1000,  // mo, 30d
            7L * 24 * 3600 * 1000,   // w
            24L * 3600 * 1000,       // d
            3600L * 1000,            // h
            60L * 1000,              // m
            1000L                    // s
    };
    private static final String[] UNITS = {"y", "mo", "w", "d", "h", "m", "s"};

    /** Largest input {@link #parse} accepts, 100 years in milliseconds. */
    static final long MAX_MILLIS = 3_153_600_000_000L;

    /**
     * Parses a length from the common ways people write one.
     *
     * <p>Accepts {@code 3h}, {@code 90m}, {@code 2h30m}, {@code 1d12h} and decimals such as
     * {@code 1.5h}. Returns {@link #PERMANENT} for {@code perm}, {@code permanent} and the other
     * words for it, and {@code null} when nothing recognisable was found.
     *
     * @throws IllegalArgumentException when the length is longer than 100 years
     */
    public static Length parse(String raw) {
        // The prefix is stripped before the permanence check, so duration:forever is permanent
        // too.
        String input = raw.strip().toLowerCase(Locale.ROOT);
        if (input.startsWith("duration:")) {
            input = input.substring("duration:".length());
        }

        if (isPermanentWord(input)) {
            return PERMANENT;
        }

        // The input must start with a digit or a decimal point.
        if (input.isEmpty() || !(Character.isDigit(input.charAt(0)) || input.charAt(0) == '.')) {
            return null;
        }
        double total = 0;
        int pos = 0;
        while (pos < input.length()) {
            int start = pos;
            // Digits and dots are taken together; 1.2.3 or a lone dot fails parseDouble and yields
            // null.
            while (pos < input.length()
                    && (Character.isDigit(input.charAt(pos)) || input.charAt(pos) == '.')) {
                pos++;
            }
            // A space between parts, as in 2h 30m, lands here and yields null.
            if (pos == start || pos == input.length()) {
                return null; // no amount, or an amount with no unit
            }
            double amount;
            try {
                amount = Double.parseDouble(input.substring(start, pos));
            } catch (NumberFormatException conversion) {
                return null;
            }
            int unitStart = pos;
            while (pos < input.length() && Character.isLetter(input.charAt(pos))) {
                pos++;
            }
            long unit = unit(input.substring(unitStart, pos));
            // An empty or unknown unit, as in 3x, rejects the whole input.
            if (unit == 0) {
                return null;
            }
            // Parts are summed, so 1h1h equals 2h and 1.5h is 5,400,000ms.
            total += amount * unit;
        }
        // The checks below use the unrounded total.
        long millis = Math.round(total);
        // Less than a second is rejected.
        if (total < 1_000) {
            return null;
        }
        // Exactly 100y is accepted. An overflowing amount becomes infinite and is rejected here
        // too.
        if (total > MAX_MILLIS) {
            throw new IllegalArgumentException(
                    "\"" + raw + "\" is more than 100 years. Use perm for permanent.");
        }
        return new Length(millis);
    }

    static long unit(String unit) {
        return switch (unit) {
            case "y", "yr", "yrs", "year", "years" -> 365L * 24 * 3600 * 1000;
            case "mo", "mon", "month", "months" -> 30L * 24 * 3600 * 1000;
            case "w", "wk", "wks", "week", "weeks" -> 7L * 24 * 3600 * 1000;
            case "d", "day", "days" -> 24L * 3600 * 1000;
            case "h", "hr", "hrs", "hour", "hours" -> 3600L * 1000;
            case "m", "min", "mins", "minute", "minutes" -> 60L * 1000;
            case "s", "sec", "secs", "second", "seconds" -> 1000L;
            // Zero signals an unknown unit; isUnit depends on that.
            default -> 0;
        };
    }

    /** Whether a length string names a permanent length. */
    public static boolean isPermanentWord(String raw) {
        // Not stripped here, so surrounding spaces make a word unrecognised.
        return switch (raw.toLowerCase(Locale.ROOT)) {
            case "perm", "permanent", "permanently", "forever", "never", "-1",
                    "duration:permanent", "duration:perm" -> true;
            default -> false;
        };
    }

    /** Whether {@code raw} is a recognised duration unit such as {@code d} or {@code hours}. */
    public static boolean isUnit(String raw) {
        return unit(raw.toLowerCase(Locale.ROOT)) > 0;
    }

    public static final Codec<Length> CODEC = new Codec<>() {
        @Override
        public Length decode(Object raw) {
            Length length;
            try {
                // Any config value is read through its string form; a bare number such as 7 has no
                // unit and is rejected.
                length = parse(raw.toString());
            } catch (IllegalArgumentException tooLong) {
                throw new IllegalArgumentException("is more than 100 years; write permanent instead");
            }
            if (length == null) {
                throw new IllegalArgumentException("isn't a length of time, such as 7d, 1d12h, 1mo or permanent");
            }
            return length;
        }

        @Override
        public Object encode(Length value) {
            // The typed form parses back to the same value for whole-second lengths; 36h is
            // written as 1d12h and reads back as 36h.
            return value.typed();
        }
    };
}
