package co.callavan.xbans.core.config;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.RecordComponent;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

/**
 * How a YAML config file becomes a record of type {@code C}.
 *
 * <p>Each record component is read from the key of the same name written in kebab case
 * ({@code defaultScope} from {@code default-scope}). A nested record is a section; a
 * {@code Map<String, T>} is a section whose keys the user chooses; a {@code List<T>} is a YAML
 * list; an enum is one of its constants' names in any case; any other type needs a {@link Codec}.
 *
 * <p>A key missing from the file takes its value from the defaults resource. Sections the user
 * names themselves are not filled with the defaults' entries, only each entry with the keys of the
 * default entry of the same name, if there is one.
 *
 * @param <C> the config record
 */
public final class ConfigSpec<C> {

    private final Class<C> type;
    private final String defaults;
    private final Map<Class<?>, Codec<?>> codecs = new HashMap<>(Map.of(
            String.class, Codec.STRING, boolean.class, Codec.BOOLEAN,
            int.class, Codec.INTEGER, long.class, Codec.LONG));

    private ConfigSpec(Class<C> type, String defaults) {
        this.type = type;
        this.defaults = defaults;
    }

    /** A spec reading {@code type}, filling missing keys from the resource {@code defaults}, such as /config.yml. */
    public static <C> ConfigSpec<C> of(Class<C> type, String defaults) {
        return new ConfigSpec<>(type, defaults);
    }

    /** Reads values of {@code kind} with {@code codec}. */
    public <T> ConfigSpec<C> with(Class<T> kind, Codec<T> codec) {
        codecs.put(kind, codec);
        return this;
    }

    /**
     * Reads {@code file}.
     *
     * @throws IOException when the file can't be read or isn't YAML
     * @throws IllegalArgumentException for a bad value, with the message {@code "<dotted.key> <sentence>"}
     */
    public C load(Path file) throws IOException {
        Object shipped;
        try (InputStream in = type.getResourceAsStream(defaults)) {
            shipped = new Yaml().load(in);
        }
        Object given;
        try (Reader in = Files.newBufferedReader(file)) {
            given = new Yaml().load(in);
        } catch (YAMLException e) {
            throw new IOException(file.getFileName() + " isn't valid YAML: " + e.getMessage(), e);
        }
        return type.cast(read(type, given, shipped, ""));
    }

    private Object read(Type wanted, Object given, Object shipped, String key) {
        Object raw = given != null ? given : shipped;
        if (raw == null) throw new IllegalArgumentException(key + " is missing");
        Class<?> kind = (Class<?>) (wanted instanceof ParameterizedType generic ? generic.getRawType() : wanted);
        if (kind.isRecord()) {
            Map<?, ?> mine = section(given, key), theirs = section(shipped, key);
            RecordComponent[] parts = kind.getRecordComponents();
            Object[] values = new Object[parts.length];
            Class<?>[] types = new Class<?>[parts.length];
            for (int i = 0; i < parts.length; i++) {
                String name = parts[i].getName().replaceAll("([A-Z])", "-$1").toLowerCase(Locale.ROOT);
                values[i] = read(parts[i].getGenericType(), mine.get(name), theirs.get(name),
                        key.isEmpty() ? name : key + "." + name);
                types[i] = parts[i].getType();
            }
            try {
                var constructor = kind.getDeclaredConstructor(types);
                constructor.setAccessible(true);
                return constructor.newInstance(values);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Can't make " + kind.getName(), e);
            }
        }
        if (kind == Map.class) {
            // The user's entries when they wrote the section, otherwise the defaults' entries.
            Type each = ((ParameterizedType) wanted).getActualTypeArguments()[1];
            Map<?, ?> theirs = section(shipped, key);
            Map<String, Object> entries = new LinkedHashMap<>();
            section(raw, key).forEach((name, value) ->
                    entries.put(name.toString(), read(each, value, theirs.get(name), key + "." + name)));
            return Collections.unmodifiableMap(entries);
        }
        if (kind == List.class) {
            if (!(raw instanceof List<?> items)) throw new IllegalArgumentException(key + " isn't a list");
            Type each = ((ParameterizedType) wanted).getActualTypeArguments()[0];
            List<Object> values = new ArrayList<>();
            for (Object item : items) values.add(read(each, item, null, key));
            return Collections.unmodifiableList(values);
        }
        if (kind.isEnum()) {
            String word = raw.toString().replace('-', '_');
            for (Object constant : kind.getEnumConstants()) {
                if (((Enum<?>) constant).name().equalsIgnoreCase(word)) return constant;
            }
            throw new IllegalArgumentException(key + " isn't one of "
                    + Arrays.stream(kind.getEnumConstants()).map(c -> c.toString().toLowerCase(Locale.ROOT))
                            .collect(Collectors.joining(", ")));
        }
        Codec<?> codec = codecs.get(kind);
        if (codec == null) throw new IllegalStateException("No codec reads " + kind.getName());
        try {
            return codec.decode(raw);
        } catch (IllegalArgumentException bad) {
            throw new IllegalArgumentException(key + " " + bad.getMessage(), bad);
        }
    }

    /** The settings under a key; none when it is absent. */
    private static Map<?, ?> section(Object raw, String key) {
        if (raw == null) return Map.of();
        if (raw instanceof Map<?, ?> map) return map;
        throw new IllegalArgumentException((key.isEmpty() ? "The file" : key) + " needs settings under it");
    }
}
