package co.callavan.xbans;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

/** Runs each test on a fresh stand-in server with the plug-in enabled, as a server owner types. */
public abstract class ServerTest {

    @TempDir
    protected Path folder;
    protected Host host;

    @BeforeEach
    void start() { host = Host.start(folder); }

    @AfterEach
    void stop() { if (host != null) host.stop(); }

    /** Types one line and returns what was printed meanwhile, a line each. */
    protected String type(String line) { return String.join("\n", host.type(line)); }

    /** Types the line and checks that what was printed holds each fragment; returns what was printed. */
    protected String has(String line, String... fragments) {
        String out = type(line);
        shows(out, fragments);
        return out;
    }

    protected static void shows(String out, String... fragments) {
        for (String fragment : fragments) assertTrue(out.contains(fragment), fragment + " in\n" + out);
    }

    protected static void lacks(String out, String... fragments) {
        for (String fragment : fragments) assertFalse(out.contains(fragment), fragment + " in\n" + out);
    }

    /** Steve and Alex online, on two addresses. */
    protected void players() {
        type("join Steve 203.0.113.5");
        type("join Alex 198.51.100.1");
    }

    /** Stops the server and starts it again on the same folder. */
    protected void restart() {
        host.stop();
        host = Host.start(folder);
    }

    /** Replaces text in plugins/xBans/config.yml; the caller reloads or restarts. */
    protected void edit(String from, String to) throws IOException {
        Path file = folder.resolve("plugins/xBans/config.yml");
        String text = Files.readString(file);
        assertTrue(text.contains(from), from);
        Files.writeString(file, text.replace(from, to));
    }

    /** Points the storage at a new, empty MariaDB database on 127.0.0.1 (see .ci/run) and reloads. */
    protected String mariadb(String database) throws IOException, SQLException {
        try (var connection = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/", "xbans", "xbans");
             var statement = connection.createStatement()) {
            statement.execute("DROP DATABASE IF EXISTS " + database);
            statement.execute("CREATE DATABASE " + database);
        }
        edit("type: sqlite", "type: mariadb");
        edit("database: xbans", "database: " + database);
        edit("user: root", "user: xbans");
        edit("password: \"\"", "password: xbans");
        return type("xbans reload");
    }
}
