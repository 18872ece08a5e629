package co.callavan.xbans.core.db;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

/**
 * An SQLite file or a MySQL/MariaDB database, opened from {@link StorageSettings}. Each
 * {@link #connect()} hands out a new connection; SQL goes through {@link #sql} to get the table
 * prefix and the dialect's pieces.
 */
public final class Database {

    /** The {@code {p}meta} row holding the schema version. */
    static final String VERSION = "schema-version";

    private final Dialect dialect;
    private final String url;
    private final Properties properties;
    private final String prefix;
    private final String description;

    private Database(Dialect dialect, String url, Properties properties, String prefix, String description) {
        this.dialect = dialect;
        this.url = url;
        this.properties = properties;
        this.prefix = prefix;
        this.description = description;
    }

    /**
     * Opens the database the settings name: {@code sqliteFile} for {@code sqlite} (its folder is
     * made), else MySQL/MariaDB through MySQL Connector/J. Nothing is connected yet.
     *
     * @throws DatabaseException when the settings are unusable or the driver is missing
     */
    public static Database open(StorageSettings settings, Path sqliteFile) throws DatabaseException {
        String prefix = settings.tablePrefix() == null ? "" : settings.tablePrefix();
        Properties properties = new Properties();
        String type = String.valueOf(settings.type()).toLowerCase(Locale.ROOT);
        switch (type) {
            case "sqlite" -> {
                driver("org.sqlite.JDBC", "SQLite");
                try {
                    Files.createDirectories(sqliteFile.toAbsolutePath().getParent());
                } catch (IOException e) {
                    throw new DatabaseException("couldn't make the folder for " + sqliteFile + ": " + e, e);
                }
                // WAL lets reads run while the writer holds a transaction; the busy timeout makes a
                // connection wait for a lock instead of failing at once.
                properties.setProperty("journal_mode", "WAL");
                properties.setProperty("busy_timeout", "10000");
                return new Database(Dialect.SQLITE, "jdbc:sqlite:" + sqliteFile, properties, prefix,
                        "SQLite file " + sqliteFile);
            }
            case "mysql", "mariadb" -> {
                driver("com.mysql.cj.jdbc.Driver", "MySQL");
                properties.setProperty("user", String.valueOf(settings.user()));
                properties.setProperty("password", settings.password() == null ? "" : settings.password());
                String address = settings.host() + ":" + settings.port();
                return new Database(Dialect.MYSQL,
                        "jdbc:mysql://" + address + "/" + settings.database() + "?characterEncoding=utf8",
                        properties, prefix, (type.equals("mysql") ? "MySQL" : "MariaDB") + " database "
                        + settings.database() + " on " + address);
            }
            default -> throw new DatabaseException("storage.type is \"" + settings.type()
                    + "\", but xBans only knows sqlite, mysql and mariadb.");
        }
    }

    /** Loads a JDBC driver so DriverManager finds it. */
    private static void driver(String name, String label) throws DatabaseException {
        try {
            Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new DatabaseException("this server has no " + label + " driver; Paper and Folia include one.", e);
        }
    }

    /** A new connection, in autocommit mode; the caller closes it. */
    public Connection connect() throws SQLException {
        return DriverManager.getConnection(url, properties);
    }

    /** What was opened, for the log: "SQLite file plugins/xBans/punishments.db". */
    public String description() {
        return description;
    }

    public Dialect dialect() {
        return dialect;
    }

    /**
     * Fills in {@code {p}} (the table prefix), {@code {rowid}} (an auto-increment primary key) and
     * {@code {table}} (options after a CREATE TABLE's columns).
     */
    public String sql(String sql) {
        return sql.replace("{p}", prefix).replace("{rowid}", dialect.rowid()).replace("{table}", dialect.table());
    }

    /**
     * Runs the steps newer than the version kept in {@code {p}meta} (made if missing), in order,
     * each with the new version in one transaction where the database allows it.
     *
     * @return the schema version now
     */
    public int migrate(List<SchemaStep> steps) throws SQLException {
        try (Connection connection = connect()) {
            try (Statement create = connection.createStatement()) {
                create.executeUpdate(sql("CREATE TABLE IF NOT EXISTS {p}meta (name VARCHAR(64) NOT NULL PRIMARY KEY,"
                        + " value VARCHAR(255) NOT NULL){table}"));
            }
            int version = 0;
            try (PreparedStatement query = connection.prepareStatement(sql("SELECT value FROM {p}meta WHERE name = ?"))) {
                query.setString(1, VERSION);
                try (ResultSet rows = query.executeQuery()) {
                    if (rows.next()) {
                        version = Integer.parseInt(rows.getString(1));
                    }
                }
            }
            for (SchemaStep step : steps) {
                if (step.version() <= version) {
                    continue;
                }
                connection.setAutoCommit(false);
                try (Statement statement = connection.createStatement()) {
                    for (String each : step.statements()) {
                        statement.executeUpdate(sql(each));
                    }
                    // The first step inserts the version row, later ones update it.
                    try (PreparedStatement record = connection.prepareStatement(sql(version == 0
                            ? "INSERT INTO {p}meta (value, name) VALUES (?, ?)"
                            : "UPDATE {p}meta SET value = ? WHERE name = ?"))) {
                        record.setString(1, Integer.toString(step.version()));
                        record.setString(2, VERSION);
                        record.executeUpdate();
                    }
                    connection.commit();
                } catch (SQLException e) {
                    connection.rollback();
                    throw new SQLException("schema step " + step.version() + " (" + step.description()
                            + ") failed: " + e.getMessage(), e);
                } finally {
                    connection.setAutoCommit(true);
                }
                version = step.version();
            }
            return version;
        }
    }
}
