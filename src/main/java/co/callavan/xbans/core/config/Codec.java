package co.callavan.xbans.core.config;

/**
 * Turns one config value into a {@code T} and back.
 *
 * <p>A bad value makes {@link #decode} throw an {@link IllegalArgumentException} whose message is a
 * sentence about the value without its key, such as {@code "isn't a whole number"};
 * {@link ConfigSpec} puts the dotted key in front.
 */
public interface Codec<T> {

    /** Text, from any single value. */
    Codec<String> STRING = Object::toString;

    /** {@code true} or {@code false}. */
    Codec<Boolean> BOOLEAN = raw -> {
        if (raw instanceof Boolean value) return value;
        throw new IllegalArgumentException("isn't true or false");
    };

    /** A whole number. */
    Codec<Integer> INTEGER = raw -> {
        if (raw instanceof Integer value) return value;
        throw new IllegalArgumentException("isn't a whole number");
    };

    /** A whole number, allowed to be large. */
    Codec<Long> LONG = raw -> {
        if (raw instanceof Integer || raw instanceof Long) return ((Number) raw).longValue();
        throw new IllegalArgumentException("isn't a whole number");
    };

    /** The value read from the YAML: a String, Boolean, Integer, Long, Double, List or Map. */
    T decode(Object raw);

    /** The value as it is written to YAML. */
    default Object encode(T value) {
        return value;
    }
}
