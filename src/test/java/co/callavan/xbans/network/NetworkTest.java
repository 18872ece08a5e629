package co.callavan.xbans.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import co.callavan.xbans.ServerTest;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Two servers on one MariaDB database: this JVM's and a second one in a child process. */
class NetworkTest extends ServerTest {

    private Process second;
    private BufferedReader out;
    private Writer in;

    @AfterEach
    void stopSecond() throws Exception {
        if (second != null) {
            second("stop");
            second.waitFor(20, TimeUnit.SECONDS);
            second.destroyForcibly();
        }
    }

    /** Types a line on the second server (none: only reads) and returns what it printed until ready. */
    private String second(String line) throws IOException {
        if (line != null) {
            in.write(line + "\n");
            in.flush();
        }
        StringBuilder printed = new StringBuilder();
        for (String got; (got = out.readLine()) != null && !got.equals("[ready]"); ) {
            printed.append(got).append('\n');
        }
        return printed.toString();
    }

    /** Polls until what it printed holds the text, for at most 20 seconds; returns all it printed. */
    private static String until(Callable<String> poll, String text) throws Exception {
        String printed = "";
        for (long end = System.currentTimeMillis() + 20_000; !printed.contains(text) && System.currentTimeMillis() < end; ) {
            printed += poll.call();
        }
        return printed;
    }

    private static int count(String text, String part) {
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    void banAndUnbanReachTheOtherServerOnce() throws Exception {
        edit("enabled: false", "enabled: true");
        edit("poll-millis: 1000", "poll-millis: 200");
        edit("server-name: server", "server-name: alpha");
        assertTrue(mariadb("xbans_t_net").contains("sharing changes with the network"));
        // Started only now: the first server has made the tables.
        Path config = folder.resolve("plugins/xBans/config.yml");
        Path other = folder.resolve("second");
        Files.createDirectories(other.resolve("plugins/xBans"));
        Files.writeString(other.resolve("plugins/xBans/config.yml"),
                Files.readString(config).replace("server-name: alpha", "server-name: beta"));
        second = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "-Dbstats.relocatecheck=false", "standin.Host",
                other.toString()).redirectErrorStream(true).start();
        out = new BufferedReader(new InputStreamReader(second.getInputStream(), StandardCharsets.UTF_8));
        in = new OutputStreamWriter(second.getOutputStream(), StandardCharsets.UTF_8);
        assertTrue(second(null).contains("sharing changes with the network"));
        assertTrue(second("join Steve 203.0.113.5").contains("Steve joined the game"));

        String here = type("ban Steve hacking");
        String there = until(() -> second(""), "[kick Steve]");
        assertTrue(there.contains("[kick Steve]") && there.contains("hacking"), there);
        // Each server told of the ban once: the feed hands a server none of its own changes.
        here += type("");
        assertEquals(1, count(here, "[to console] [xBans] Console banned Steve"), here);
        assertEquals(1, count(there, "[to console] [xBans] Console banned Steve"), there);

        type("unban Steve");
        String back = until(() -> second("join Steve 203.0.113.5"), "Steve joined the game");
        assertTrue(back.contains("Steve joined the game"), back);
        // Steve may be back in time to hear it too, so only the console's copy is counted.
        assertEquals(1, count(back, "[to console] [xBans] Console unbanned Steve"), back);
    }
}
