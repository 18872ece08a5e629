package co.callavan.xbans.core.db;

/**
 * Where punishments are stored: config.yml's {@code storage} section.
 *
 * @param type        {@code sqlite}, {@code mysql} or {@code mariadb}
 * @param host        the MySQL/MariaDB host
 * @param port        its port
 * @param database    the database on it
 * @param user        the user to log in as
 * @param password    that user's password
 * @param tablePrefix put before every table name
 */
public record StorageSettings(String type, String host, int port, String database, String user, String password,
        String tablePrefix) {
}
