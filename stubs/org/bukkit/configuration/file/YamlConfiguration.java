// Stands in for the Paper server: a YAML file read and written by SnakeYAML; keys are paths split on '.'.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import org.bukkit.Bukkit;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration {
    private Map<Object, Object> root = new LinkedHashMap<>();
    private final Map<String, Object> defaults = new LinkedHashMap<>();
    private final YamlConfigurationOptions options = new YamlConfigurationOptions();

    /** The file's contents; empty when it is missing or unreadable (the latter is logged). */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            Object loaded = new Yaml().load(reader);
            // A file whose top level is not a map, such as a lone scalar or a list, loads as empty
            // here without a log line, where Bukkit logs it as an invalid configuration.
            if (loaded instanceof Map<?, ?> map) config.root = new LinkedHashMap<>(map);
        } catch (FileNotFoundException | java.nio.file.NoSuchFileException ignored) {
            // A missing file is an empty configuration.
        } catch (IOException | RuntimeException e) {
            Bukkit.getServer().getLogger().log(Level.SEVERE, "Cannot load " + file, e);
        }
        return config;
    }

    public YamlConfigurationOptions options() { return options; }

    public void addDefault(String path, Object value) { defaults.put(path, value); }

    public boolean isSet(String path) {
        return options.copyDefaults() ? get(path) != null : find(path) != null;
    }

    public String getString(String path) {
        Object def = defaults.get(path);
        return getString(path, def == null ? null : def.toString());
    }

    public String getString(String path, String def) {
        Object value = find(path);
        return value != null ? value.toString() : def;
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean value ? value : def;
    }

    public long getLong(String path, long def) {
        return get(path) instanceof Number value ? value.longValue() : def;
    }

    /** Writes the values (with the defaults when copyDefaults is on) under the header as comments. */
    public void save(File file) throws IOException {
        Map<Object, Object> out = copy(root);
        if (options.copyDefaults()) {
            defaults.forEach((path, value) -> { if (find(out, path) == null) put(out, path, value); });
        }
        DumperOptions dump = new DumperOptions();
        dump.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        StringBuilder text = new StringBuilder();
        if (options.header() != null) {
            for (String line : options.header().split("\n", -1)) text.append("# ").append(line).append('\n');
            text.append('\n');
        }
        text.append(out.isEmpty() ? "" : new Yaml(dump).dump(out));
        if (file.getParentFile() != null) Files.createDirectories(file.getParentFile().toPath());
        Files.writeString(file.toPath(), text, StandardCharsets.UTF_8);
    }

    /**
     * getBoolean and getLong go through this method, so an addDefault value wins over their def
     * argument; in Bukkit the def argument wins when the path is unset.
     */
    private Object get(String path) {
        Object value = find(path);
        return value != null ? value : defaults.get(path);
    }

    private Object find(String path) { return find(root, path); }

    private static Object find(Map<?, ?> map, String path) {
        Object at = map;
        for (String key : path.split("\\.")) {
            if (!(at instanceof Map<?, ?> section)) return null;
            at = null;
            for (Map.Entry<?, ?> entry : section.entrySet()) {
                if (String.valueOf(entry.getKey()).equals(key)) at = entry.getValue();
            }
        }
        return at;
    }

    @SuppressWarnings("unchecked")
    private static void put(Map<Object, Object> map, String path, Object value) {
        String[] keys = path.split("\\.");
        for (int i = 0; i < keys.length - 1; i++) {
            map = (Map<Object, Object>) map.computeIfAbsent(keys[i], k -> new LinkedHashMap<>());
        }
        map.put(keys[keys.length - 1], value);
    }

    private static Map<Object, Object> copy(Map<?, ?> map) {
        Map<Object, Object> out = new LinkedHashMap<>();
        map.forEach((key, value) -> out.put(key, value instanceof Map<?, ?> section ? copy(section) : value));
        return out;
    }
}
