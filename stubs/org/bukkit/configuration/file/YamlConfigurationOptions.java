// Stands in for the Paper server: the save options of a YamlConfiguration.
package org.bukkit.configuration.file;

public class YamlConfigurationOptions {
    private boolean copyDefaults;
    private String header;

    public boolean copyDefaults() { return copyDefaults; }

    public YamlConfigurationOptions copyDefaults(boolean value) {
        copyDefaults = value;
        return this;
    }

    public String header() { return header; }

    public YamlConfigurationOptions header(String value) {
        header = value;
        return this;
    }
}
