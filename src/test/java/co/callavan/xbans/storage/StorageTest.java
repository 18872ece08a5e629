/*
 * Drives the plug-in through the test server's console commands and checks both the text they
 * return and what lands in the database. Bans must still refuse the player after restart() on
 * SQLite and on MariaDB. Schema steps must run only past the stored version, and a failing step
 * must leave no table and no version bump. Stored IPs must switch from raw to hashed when the hash
 * setting flips, with the salt file checked on each reload.
 */
package co.callavan.xbans.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import co.callavan.xbans.ServerTest;
import co.callavan.xbans.core.db.Database;
import co.callavan.xbans.core.db.SchemaStep;
import co.callavan.xbans.core.db.StorageSettings;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.List;

import org.junit.jupiter.api.Test;

class StorageTest extends ServerTest {

    /** The first value the query gives, or null. */
    private static String one(Connection connection, String query) throws SQLException {
        // Only the first column of the first row is read, so COUNT(*) comes back as text such as
        // "1". A query with no rows gives null, which the migration test uses to show that a table
        // is absent.
        try (var rows = connection.createStatement().executeQuery(query)) {
            return rows.next() ? rows.getString(1) : null;
        }
    }

    private Connection sqlite() throws SQLException {
        // Opens the same punishments.db that the SQLite ban test checks for, so queries see what
        // the plug-in wrote. Each call opens a new connection, which the caller closes.
        return DriverManager.getConnection("jdbc:sqlite:" + folder.resolve("plugins/xBans/punishments.db"));
    }

    @Test
    void banSurvivesRestartOnSqlite() {
        type("join Steve 203.0.113.5");
        type("ban Steve cheating");
        // The restart sits between the ban and the join, so the refusal has to come from what was
        // stored rather than from memory.
        restart();
        assertTrue(Files.exists(folder.resolve("plugins/xBans/punishments.db")));
        String join = type("join Steve 203.0.113.5");
        // Passing join as the failure message shows the console text when the check fails.
        assertTrue(join.contains("[refused Steve]") && join.contains("cheating"), join);
    }

    @Test
    void banSurvivesRestartOnMariadb() throws Exception {
        // The text mariadb returns must name xbans_t_store, the database queried directly below.
        assertTrue(mariadb("xbans_t_store").contains("MariaDB database xbans_t_store"));
        type("join Alex 203.0.113.5");
        type("ban Alex cheating");
        restart();
        String join = type("join Alex 203.0.113.5");
        assertTrue(join.contains("[refused Alex]") && join.contains("cheating"), join);
        try (var connection = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/xbans_t_store", "xbans", "xbans")) {
            // Exactly one row for Alex: the ban was stored once and survived the restart without a
            // second copy.
            assertEquals("1", one(connection, "SELECT COUNT(*) FROM xbans_punishments WHERE name = 'Alex'"));
        }
    }

    /** Steps past the kept version run once, in order; a failing step leaves nothing behind. */
    @Test
    void migrationRunsOnlyNewerSteps() throws Exception {
        Path file = folder.resolve("other.db");
        // A separate file and the prefix t_ keep this database apart from the plug-in's xbans_
        // tables. Each {p} becomes that prefix, as the later queries of t_meta and t_c show.
        Database database = Database.open(new StorageSettings("sqlite", null, 0, null, null, null, "t_"), file);
        // Plain CREATE TABLE fails when run twice, so a step run again would throw.
        SchemaStep first = SchemaStep.of(1, "a", "CREATE TABLE {p}a (x INT)");
        SchemaStep second = SchemaStep.of(2, "b", "CREATE TABLE {p}b (x INT)");
        // Step 3 creates a table and then runs invalid SQL, so it fails after part of its work is
        // done.
        SchemaStep third = SchemaStep.of(3, "c", "CREATE TABLE {p}c (x INT)", "NOT SQL");
        // migrate returns the version reached: 1 after step 1, 2 once step 2 is added, and still 2
        // when nothing is newer.
        assertEquals(1, database.migrate(List.of(first)));
        assertEquals(2, database.migrate(List.of(first, second)));
        assertEquals(2, database.migrate(List.of(first, second)));
        SQLException failed = assertThrows(SQLException.class, () -> database.migrate(List.of(first, second, third)));
        assertTrue(failed.getMessage().contains("schema step 3"), failed.getMessage());
        try (Connection connection = database.connect()) {
            // The version stays at 2 and t_c is absent, so step 3's CREATE was undone together
            // with the statement that failed.
            assertEquals("2", one(connection, "SELECT value FROM t_meta WHERE name = 'schema-version'"));
            assertEquals(null, one(connection, "SELECT name FROM sqlite_master WHERE name = 't_c'"));
            // A database with a meta table but no version gets every step.
            connection.createStatement().executeUpdate("DELETE FROM t_meta");
            // Dropping both tables lets steps 1 and 2 succeed when they are rerun; left in place,
            // the plain CREATE TABLE would throw.
            connection.createStatement().executeUpdate("DROP TABLE t_a");
            connection.createStatement().executeUpdate("DROP TABLE t_b");
        }
        // Reaching 2 again shows that both steps ran against the emptied meta table.
        assertEquals(2, database.migrate(List.of(first, second)));
    }

    /** Raw to hashed rewrites what is stored; a wrong or missing salt is refused; reset-ip-salt.txt starts over. */
    @Test
    void ipsBecomeHashedWithTheSaltChecked() throws Exception {
        type("join Steve 203.0.113.5");
        // Joining and then quitting records Steve's address, so ipban has an IP to ban while he is
        // offline.
        type("quit Steve");
        type("ipban Steve spamming");
        try (Connection connection = sqlite()) {
            // Before hashing, the address is stored as typed and ip-mode reads raw.
            assertEquals("203.0.113.5", one(connection, "SELECT ip FROM xbans_punishments"));
            assertEquals("raw", one(connection, "SELECT value FROM xbans_meta WHERE name = 'ip-mode'"));
        }
        edit("hash: false", "hash: true");
        assertTrue(type("xbans reload").contains("IPs are hashed from now on; hashed the 1 already stored"));
        Path salt = folder.resolve("plugins/xBans/ip-salt.txt");
        // The salt is 64 hex digits, while each stored IP becomes 32, in both the ban row and the
        // xbans_ips record.
        assertTrue(Files.readString(salt).strip().matches("[0-9a-f]{64}"));
        try (Connection connection = sqlite()) {
            assertTrue(one(connection, "SELECT ip FROM xbans_punishments").matches("[0-9a-f]{32}"));
            assertTrue(one(connection, "SELECT ip FROM xbans_ips").matches("[0-9a-f]{32}"));
            assertEquals("hashed", one(connection, "SELECT value FROM xbans_meta WHERE name = 'ip-mode'"));
        }
        // The stored ban matches the address by its hashed key.
        assertTrue(type("join Alex 203.0.113.5").contains("[refused Alex]"));

        // Hashed stays hashed with ips.hash off, but only with the salt that hashed it.
        Files.writeString(salt, "ab".repeat(32) + "\n");
        // The replacement salt has the right form but a different value; the reload must notice
        // this and keep the old one in use.
        edit("hash: true", "hash: false");
        String wrong = type("xbans reload");
        assertTrue(wrong.contains("ip-salt.txt isn't the one") && wrong.contains("Still using"), wrong);
        // With hashed data stored, a deleted salt is refused with its own message.
        Files.delete(salt);
        edit("hash: false", "hash: true");
        assertTrue(type("xbans reload").contains("ip-salt.txt is missing"));

        // An empty reset-ip-salt.txt asks for a new salt; the reload deletes the request file and
        // writes a fresh ip-salt.txt.
        Files.writeString(folder.resolve("plugins/xBans/reset-ip-salt.txt"), "");
        edit("hash: true", "hash: false");
        assertTrue(type("xbans reload").contains("Started over with the salt"));
        assertFalse(Files.exists(folder.resolve("plugins/xBans/reset-ip-salt.txt")));
        assertTrue(Files.exists(salt));
        // Bans hashed with the lost salt match nobody now.
        assertTrue(type("join Alex 203.0.113.5").contains("Alex joined the game"));
        // The new salt is the one checked from now on.
        restart();
        // After the restart the new salt loads without complaint, and a join from another address
        // goes through.
        assertTrue(type("join Bob 198.51.100.1").contains("Bob joined the game"));
    }
}
