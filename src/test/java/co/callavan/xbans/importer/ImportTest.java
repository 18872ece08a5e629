/*
 * Tests importing punishments from vanilla ban lists, Essentials userdata and a LiteBans MySQL
 * database through /xbans import. Each import has two steps: without confirm it only counts what
 * the source holds, and with confirm it writes, after which joins and chat show the punishments in
 * force. serverFolder runs before each test and points the importer at the test folder and its
 * plugins folder, where the tests write their source files. id builds the offline-mode UUID
 * strings the server assigns, so the source files match the players who join.
 */
package co.callavan.xbans.importer;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import co.callavan.xbans.ServerTest;
import co.callavan.xbans.XBans;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.DriverManager;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ImportTest extends ServerTest {

    private static String id(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)).toString();
    }

    /**
     * A real server's working folder is its own; the stand-in's is this JVM's, so the vanilla source
     * is pointed at the server's folder.
     */
    @BeforeEach
    void serverFolder() {
        // A real server's working folder holds the lists; the test server's is its temp folder.
        ((XBans) Bukkit.getPluginManager().getPlugin("xBans")).imports().folders(folder, folder.resolve("plugins"));
    }

    /** Steve banned for good, one address banned, one expired and one loopback entry. */
    private void vanillaLists() throws Exception {
        // Every entry shares the same creation time and source.
        String created = "\"created\": \"2024-05-07 14:23:11 +0200\", \"source\": \"Server\"";
        Files.writeString(folder.resolve("banned-players.json"), "[{\"uuid\": \"" + id("Steve")
                + "\", \"name\": \"Steve\", " + created + ", \"expires\": \"forever\", \"reason\": \"Hacking\"}]");
        Files.writeString(folder.resolve("banned-ips.json"), "[{\"ip\": \"198.51.100.7\", " + created
                + ", \"expires\": \"forever\", \"reason\": \"Alt abuse\"},"
                + " {\"ip\": \"198.51.100.8\", " + created + ", \"expires\": \"2020-01-01 00:00:00 +0000\", \"reason\": \"Old\"},"
                + " {\"ip\": \"127.0.0.1\", " + created + ", \"expires\": \"forever\", \"reason\": \"Local\"}]");
    }

    @Test
    void vanilla() throws Exception {
        vanillaLists();
        // Only 2 of the 4 entries are counted as bans.
        assertTrue(type("xbans import vanilla").contains("holds 2 bans, 0 mutes"));
        // Counting writes nothing.
        assertTrue(type("join Steve 203.0.113.5").contains("Steve joined the game"));
        // Steve quits so the confirmed import is checked on a fresh join.
        type("quit Steve");
        assertTrue(type("xbans import vanilla confirm").contains("Imported 2 punishments from vanilla"));
        String steve = type("join Steve 203.0.113.5");
        assertTrue(steve.contains("[refused Steve]") && steve.contains("Hacking"), steve);
        // The address ban refuses whoever joins from that address.
        assertTrue(type("join Alex 198.51.100.7").contains("Alt abuse"));
    }

    @Test
    void essentials() throws Exception {
        Path users = Files.createDirectories(folder.resolve("plugins/Essentials/userdata"));
        // The mute ends 3,600,000 ms (one hour) after now, so the imported mute is still running
        // when Steve chats.
        long now = System.currentTimeMillis();
        Files.writeString(users.resolve(id("Steve") + ".yml"), "last-account-name: Steve\nip-address: 203.0.113.9\n"
                + "muted: true\nmute-reason: Spamming\ntimestamps:\n  mute: " + (now + 3_600_000) + "\n  login: " + now + "\n");
        // Alex has only a user file, with no punishment, yet he is counted among the 2 players.
        Files.writeString(users.resolve(id("Alex") + ".yml"), "last-account-name: Alex\nip-address: 203.0.113.10\n");
        assertTrue(type("xbans import essentials").contains("holds 0 bans, 1 mutes, 0 warnings, 0 kicks and 2 players"));
        assertTrue(type("xbans import essentials confirm").contains("Imported 1 punishments from essentials"));
        type("join Steve 203.0.113.9");
        assertTrue(type("chat Steve hello").contains("[chat blocked Steve]"));
        // Alex is known from the import alone.
        assertTrue(type("ban Alex spam").contains("banned Alex"));
    }

    @Test
    void litebans() throws Exception {
        // The test needs a local MySQL-compatible server; each run drops and recreates its
        // database.
        try (var connection = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/", "xbans", "xbans");
             var sql = connection.createStatement()) {
            sql.execute("DROP DATABASE IF EXISTS litebans_t_store");
            sql.execute("CREATE DATABASE litebans_t_store");
            sql.execute("USE litebans_t_store");
            // The history table supplies the names and addresses of the 2 players counted.
            sql.execute("CREATE TABLE litebans_history (id INT AUTO_INCREMENT PRIMARY KEY, date TIMESTAMP NOT NULL,"
                    + " name VARCHAR(16), uuid VARCHAR(36), ip VARCHAR(45))");
            sql.execute("CREATE TABLE litebans_bans (id BIGINT AUTO_INCREMENT PRIMARY KEY, uuid VARCHAR(36),"
                    + " ip VARCHAR(45), reason VARCHAR(2048), banned_by_uuid VARCHAR(36), banned_by_name VARCHAR(128),"
                    + " removed_by_uuid VARCHAR(36), removed_by_name VARCHAR(128), removed_by_date TIMESTAMP NULL,"
                    + " time BIGINT NOT NULL, until BIGINT NOT NULL, server_scope VARCHAR(32), silent BIT(1),"
                    + " ipban BIT(1), ipban_wildcard BIT(1), active BIT(1))");
            sql.execute("INSERT INTO litebans_history (date, name, uuid, ip) VALUES (NOW(), 'Steve', '" + id("Steve")
                    + "', '203.0.113.5'), (NOW(), 'Alex', '" + id("Alex") + "', '203.0.113.6')");
            long now = System.currentTimeMillis();
            // The three rows are Steve's active permanent ban (until -1), Alex's ban removed by
            // Mod and marked inactive, and an active wildcard address ban. The count gives 2 bans
            // and reports the wildcard apart, and the confirm imports 2.
            sql.execute("INSERT INTO litebans_bans (uuid, ip, reason, banned_by_name, removed_by_name, time, until,"
                    + " server_scope, silent, ipban, ipban_wildcard, active) VALUES"
                    + " ('" + id("Steve") + "', '203.0.113.5', 'X-ray', 'Mod', NULL, " + now + ", -1, '*', 0, 0, 0, 1),"
                    + " ('" + id("Alex") + "', '203.0.113.6', 'Mistake', 'Mod', 'Mod', " + now + ", -1, '*', 0, 0, 0, 0),"
                    + " ('#', '203.0.113.*', 'Range', 'Mod', NULL, " + now + ", -1, '*', 0, 1, 1, 1)");
        }
        Files.createDirectories(folder.resolve("plugins/LiteBans"));
        // The importer finds the database through a LiteBans config written under
        // plugins/LiteBans.
        Files.writeString(folder.resolve("plugins/LiteBans/config.yml"), "sql:\n  driver: MariaDB\n"
                + "  address: 127.0.0.1:3306\n  database: litebans_t_store\n  username: xbans\n  password: xbans\n"
                + "  table_prefix: litebans_\n");
        String count = type("xbans import litebans");
        assertTrue(count.contains("holds 2 bans, 0 mutes, 0 warnings, 0 kicks and 2 players")
                && count.contains("1 wildcard IP bans"), count);
        assertTrue(type("xbans import litebans confirm").contains("Imported 2 punishments from litebans"));
        assertTrue(type("join Steve 203.0.113.5").contains("X-ray"));
        // A ban LiteBans had lifted is history, not in force.
        assertTrue(type("join Alex 203.0.113.6").contains("Alex joined the game"));
    }

    /** Import keys stop a second run, also after the stored IPs became hashed. */
    @Test
    void importedRowsAreNotImportedTwice() throws Exception {
        vanillaLists();
        type("xbans import vanilla confirm");
        // A second confirm writes nothing and reports the 2 rows it already has.
        assertTrue(type("xbans import vanilla confirm").contains("Imported 0 punishments from vanilla (2 were"));
        // Switching to hashed addresses must reload without a SEVERE error, and the import keys
        // still recognise the vanilla rows afterwards.
        edit("hash: false", "hash: true");
        assertFalse(type("xbans reload").contains("SEVERE"));
        assertTrue(type("xbans import vanilla confirm").contains("Imported 0 punishments from vanilla (2 were"));
    }
}
