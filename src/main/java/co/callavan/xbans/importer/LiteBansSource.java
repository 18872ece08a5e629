/*
 * Imports LiteBans data by reading its config.yml for connection settings, refusing any driver
 * other than MySQL or MariaDB, and opening a JDBC connection. The history table is read first,
 * giving each UUID its newest name and a first/last date for each punishable address. Then the
 * bans, mutes, warnings and kicks tables are read in id order, producing one row per record keyed
 * "litebans:<table>:<id>"; wildcard IP bans are only counted. Columns are looked up through
 * result-set metadata, so an absent column reads as null, 0 or false. An absent table is passed
 * over rather than failing the import.
 */
package co.callavan.xbans.importer;

import co.callavan.xbans.api.Punishment;
import co.callavan.xbans.api.PunishmentType;
import co.callavan.xbans.api.Removal;
import co.callavan.xbans.ip.IpKeys;
import co.callavan.xbans.model.Entry;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * litebans bans/mutes/warnings/kicks and history, read from LiteBans' MySQL or MariaDB database.
 * H2 isn't supported, and the reason says so.
 */
final class LiteBansSource implements Source {

    @Override
    public String name() {
        return "litebans";
    }

    @Override
    public Haul read(Path server, Path plugins, String scope) throws ImportException {
        Path config = plugins.resolve("LiteBans/config.yml");
        if (!Files.exists(config)) {
            throw new ImportException("there's no plugins/LiteBans/config.yml.");
        }
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(config.toFile());
        // The driver defaults to H2 when the setting is absent and is compared in lower case.
        String driver = yaml.getString("sql.driver", "H2").toLowerCase(Locale.ROOT);
        // MySQL and MariaDB both go on to the same MySQL JDBC URL and driver.
        if (!driver.equals("mysql") && !driver.equals("mariadb")) {
            throw new ImportException("LiteBans uses " + yaml.getString("sql.driver", "H2")
                    + ". xBans reads LiteBans from MySQL or MariaDB: move it there with LiteBans' own"
                    + " import first, as the docs' Switching from LiteBans page says.");
        }
        String address = yaml.getString("sql.address", "localhost:3306");
        String database = yaml.getString("sql.database", "litebans");
        String prefix = yaml.getString("sql.table_prefix", "litebans_");
        // Accepts only letters, digits and underscores, and also accepts an empty prefix.
        if (!prefix.matches("[A-Za-z0-9_]*")) {
            // The prefix goes into SQL strings; refuse anything that isn't a plain name.
            throw new ImportException("LiteBans' table_prefix has characters xBans won't put in a query.");
        }
        Properties credentials = new Properties();
        credentials.setProperty("user", yaml.getString("sql.username", "root"));
        credentials.setProperty("password", yaml.getString("sql.password", ""));
        String url = "jdbc:mysql://" + address + "/" + database + "?characterEncoding=utf8";
        try {
            // Loads the driver class explicitly; if it is absent, the import stops with a
            // reply-ready message.
            Class.forName("com.mysql.cj.jdbc.Driver");
        } catch (ClassNotFoundException e) {
            throw new ImportException("this server has no MySQL driver; Paper and Folia include one.", e);
        }
        // The connection is closed after the read. Any SQL failure is reported with the address
        // and database it came from.
        try (Connection db = DriverManager.getConnection(url, credentials)) {
            return read(db, prefix, scope);
        } catch (SQLException e) {
            throw new ImportException("couldn't read LiteBans' database at " + address + "/" + database
                    + ": " + e.getMessage(), e);
        }
    }

    /** Reads the history and the four punishment tables. */
    static Haul read(Connection db, String prefix, String scope) throws SQLException {
        Haul haul = new Haul();
        // History comes first because its names become the target names of the punishment rows.
        Map<UUID, String> names = history(db, prefix, haul);
        long now = System.currentTimeMillis();
        // The table order here sets the order of rows in the haul, which is also the order they
        // are written.
        table(db, prefix, "bans", PunishmentType.BAN, names, scope, now, haul);
        table(db, prefix, "mutes", PunishmentType.MUTE, names, scope, now, haul);
        table(db, prefix, "warnings", PunishmentType.WARN, names, scope, now, haul);
        table(db, prefix, "kicks", PunishmentType.KICK, names, scope, now, haul);
        return haul;
    }

    /** history gives every uuid its newest name and every punishable address a timestamp range. */
    private static Map<UUID, String> history(Connection db, String prefix, Haul haul) throws SQLException {
        // names and at keep the name from the newest history row per UUID. ips maps a "uuid|ip"
        // key to a [first, last] date pair.
        Map<UUID, String> names = new HashMap<>();
        Map<UUID, Long> at = new HashMap<>();
        Map<String, long[]> ips = new HashMap<>();
        Set<UUID> punishable = new HashSet<>();
        try (Statement statement = db.createStatement();
                ResultSet rs = statement.executeQuery("SELECT * FROM " + prefix + "history")) {
            Set<String> columns = columns(rs);
            while (rs.next()) {
                UUID id = VanillaSource.uuid(rs.getString("uuid"));
                String name = rs.getString("name");
                if (id == null || name == null) continue;
                long date = millis(rs, columns, "date");
                // Using >= means a later row with the same date replaces the name. Since at starts
                // at Long.MIN_VALUE, a player's first row always sets a name, even when the date
                // column is missing and reads 0.
                if (date >= at.getOrDefault(id, Long.MIN_VALUE)) {
                    at.put(id, date);
                    names.put(id, name);
                }
                String ip = columns.contains("ip") ? rs.getString("ip") : null;
                // Only addresses that IpKeys.punishable accepts get a date range and mark the
                // player as punishable.
                if (ip == null || !IpKeys.punishable(ip)) continue;
                punishable.add(id);
                // For example, dates 100, 50 and 300 for one player and address give the range
                // [50, 300].
                long[] range = ips.computeIfAbsent(id + "|" + ip, ignored -> new long[] {date, date});
                range[0] = Math.min(range[0], date);
                range[1] = Math.max(range[1], date);
            }
        } catch (SQLException e) {
            // A missing history table only leaves names and addresses out.
            if (!missingTable(e)) throw e;
        }
        for (var addr : ips.entrySet()) {
            // The limit of 2 keeps everything after the first "|" as the address. A UUID string
            // contains no "|".
            String[] parts = addr.getKey().split("\\|", 2);
            UUID id = UUID.fromString(parts[0]);
            // Each address belongs to a UUID already in names, because a range is only recorded
            // after a row with a UUID and name.
            haul.seen(id, names.get(id), parts[1], addr.getValue()[0], addr.getValue()[1]);
        }
        // Players without a punishable address still get an entry, without an IP.
        for (var seen : names.entrySet()) {
            // A player with no punishable address gets a single seen record, with no IP, at their
            // newest history date.
            if (!punishable.contains(seen.getKey())) {
                long seenAt = at.get(seen.getKey());
                haul.seen(seen.getKey(), seen.getValue(), null, seenAt, seenAt);
            }
        }
        return names;
    }

    private static void table(Connection db, String prefix, String table, PunishmentType type, Map<UUID, String> names,
            String scope, long now, Haul haul) throws SQLException {
        try (Statement statement = db.createStatement();
                ResultSet rs = statement.executeQuery("SELECT * FROM " + prefix + table + " ORDER BY id")) {
            Set<String> columns = columns(rs);
            while (rs.next()) {
                // Wildcard rows are checked before conversion, so they never become entries.
                if (flag(rs, columns, "ipban_wildcard")) {
                    // Wildcard IP bans aren't imported, only counted.
                    haul.wildcard();
                    continue;
                }
                // The import key pairs the table with LiteBans' row id, so each source row is
                // written at most once across runs.
                haul.add(row(rs, columns, type, names, scope, now),
                        "litebans:" + table + ":" + rs.getLong("id"));
            }
        } catch (SQLException e) {
            if (!missingTable(e)) throw e;
        }
    }

    /** Turns one punishment row into an entry. */
    static Entry row(ResultSet rs, Set<String> columns, PunishmentType type, Map<UUID, String> names,
            String scope, long now) throws SQLException {
        // If the uuid column is missing or unparseable, target is null and the row is treated as
        // an IP-only punishment.
        UUID target = VanillaSource.uuid(text(rs, columns, "uuid"));
        String ip = text(rs, columns, "ip");
        // A row counts as IP-based only if its ipban flag is set and its address is present and
        // punishable.
        boolean ipBased = flag(rs, columns, "ipban") && ip != null && IpKeys.punishable(ip);
        // The target name comes from history when known, otherwise the UUID string. IP-only
        // targets are labelled from the raw IP; Imports relabels these from the stored key.
        String targetName = target != null ? names.getOrDefault(target, target.toString()) : IpKeys.label(ip);
        String reason = text(rs, columns, "reason");
        UUID staff = VanillaSource.uuid(text(rs, columns, "banned_by_uuid"));
        String staffName = text(rs, columns, "banned_by_name");
        long created = millis(rs, columns, "time");
        // until is read as a raw long. A value of 0 or less means the punishment has no end.
        long until = columns.contains("until") ? rs.getLong("until") : 0;
        Instant createdAt = Instant.ofEpochMilli(created > 0 ? created : now);
        // Kicks never carry an expiry.
        Instant expires = type == PunishmentType.KICK || until <= 0 ? null : Instant.ofEpochMilli(until);
        String serverScope = text(rs, columns, "server_scope");
        // A missing scope, "*" or "global" (in any case) all become the global scope. Any other
        // server name is kept as it is.
        if (serverScope == null || serverScope.equals("*") || serverScope.equalsIgnoreCase("global")) {
            serverScope = Punishment.GLOBAL;
        }
        Removal removal = null;
        // Removal details are only built for types whose lasts() is true.
        if (type.lasts()) {
            // A table without an active column treats every row as active.
            boolean active = !columns.contains("active") || flag(rs, columns, "active");
            String removedBy = text(rs, columns, "removed_by_name");
            // An inactive row was lifted, unless LiteBans marked it #expired or it ran out by
            // itself without a remover.
            boolean expired = "#expired".equals(removedBy);
            boolean ranOut = expires != null && expires.toEpochMilli() <= now;
            // Examples: inactive with remover "Mod" gives a removal. Inactive with no remover and
            // an end already past gives none, because it ran out. Inactive with no remover and no
            // end gives a removal by "LiteBans".
            if (!active && !expired && (removedBy != null || !ranOut)) {
                long removedAt = millis(rs, columns, "removed_by_date");
                String removedReason = text(rs, columns, "removed_by_reason");
                removal = new Removal(VanillaSource.uuid(text(rs, columns, "removed_by_uuid")),
                        removedBy == null ? "LiteBans" : removedBy,
                        Instant.ofEpochMilli(removedAt > 0 ? removedAt : created),
                        removedReason == null ? "" : removedReason);
            }
        }
        // A missing reason becomes an empty string, and a missing staff name becomes "Console".
        // The template is always null.
        Punishment punishment = new Punishment(0, type, target, targetName, ipBased,
                reason == null ? "" : reason, staff, staffName == null ? "Console" : staffName,
                createdAt, expires, serverScope, flag(rs, columns, "silent"), null, removal);
        // Only an IP ban carries its address.
        return new Entry(punishment, ipBased ? ip : null);
    }

    private static Set<String> columns(ResultSet rs) throws SQLException {
        ResultSetMetaData meta = rs.getMetaData();
        Set<String> names = new HashSet<>();
        // Column labels are lowercased so later lookups by lowercase name match however the
        // database cased them.
        for (int i = 1; i <= meta.getColumnCount(); i++) names.add(meta.getColumnLabel(i).toLowerCase(Locale.ROOT));
        return names;
    }

    private static String text(ResultSet rs, Set<String> columns, String column) throws SQLException {
        if (!columns.contains(column)) return null;
        String value = rs.getString(column);
        // An empty string is treated the same as an absent value.
        return value == null || value.isEmpty() ? null : value;
    }

    private static boolean flag(ResultSet rs, Set<String> columns, String column) throws SQLException {
        // An absent column reads as false.
        return columns.contains(column) && rs.getBoolean(column);
    }

    /**
     * Accepts numeric epoch values, Timestamps and LocalDateTimes. Anything else, or an absent
     * column, gives 0.
     */
    private static long millis(ResultSet rs, Set<String> columns, String column) throws SQLException {
        if (!columns.contains(column)) return 0;
        Object value = rs.getObject(column);
        if (value instanceof Number n) return n.longValue();
        if (value instanceof Timestamp stamp) return stamp.getTime();
        // Datetime columns that come back as a LocalDateTime are read in the local zone.
        if (value instanceof LocalDateTime local) return Timestamp.valueOf(local).getTime();
        return 0;
    }

    private static boolean missingTable(SQLException e) {
        // Treats the listed error code, the listed SQL state, or a "no such table" message as a
        // missing table. Any other failure is rethrown.
        return e.getErrorCode() == 1146 || "42S02".equals(e.getSQLState())
                || (e.getMessage() != null && e.getMessage().contains("no such table"));
    }
}
