package co.callavan.xbans.core.db;

/**
 * Whether servers sharing the database hear each other's changes: config.yml's {@code network} section.
 *
 * @param enabled    whether the change feed is on
 * @param pollMillis how often the feed looks for new changes
 */
public record NetworkSettings(boolean enabled, long pollMillis) {
}
