/*
 * Checks that the configuration loader refuses a bad value with a message naming its dotted key
 * path, that templates are gated by a permission set in the file, and that the default scope and
 * server name decide where a punishment applies. refusal writes the given YAML into the test
 * folder and returns the message of the IllegalArgumentException that XBConfig.SPEC.load throws
 * for it.
 */
package co.callavan.xbans.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import co.callavan.xbans.ServerTest;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class XBConfigTest extends ServerTest {

    private String refusal(String yaml) throws IOException {
        Path file = Files.writeString(folder.resolve("bad.yml"), yaml);
        return assertThrows(IllegalArgumentException.class, () -> XBConfig.SPEC.load(file)).getMessage();
    }

    @Test
    void aBadValueRefusesTheLoadWithItsKey() throws IOException {
        // For a time value the message names the full key path and lists the accepted forms.
        assertEquals("warnings.default-duration isn't a length of time, such as 7d, 1d12h, 1mo or permanent",
                refusal("warnings:\n  default-duration: 30x\n"));
        // A bad entry inside a list is reported against the list's key, with no index added.
        assertTrue(refusal("templates:\n  griefing:\n    ladder: [1d, 7q]\n").startsWith("templates.griefing.ladder isn't"));
        assertEquals("scopes.default-scope isn't one of global, local", refusal("scopes:\n  default-scope: nowhere\n"));
    }

    @Test
    void aTemplateNeedsItsOwnPermissionOrTheDefaultOne() throws IOException {
        type("join Steve 203.0.113.5");
        type("join Bob 192.0.2.1");
        type("perm Steve xbans.ban");
        type("perm Steve xbans.unban");
        // Holding xbans.ban isn't enough: while the template's permission is an empty string,
        // xbans.template.griefing is what grants it.
        assertTrue(type("as Steve ban Bob griefing").contains("You don't have permission to use the template griefing."));
        type("perm Steve xbans.template.griefing");
        assertTrue(type("as Steve ban Bob griefing").contains("[kick Bob]"));

        // Bob is unbanned and rejoins so that he can be banned and kicked again.
        type("unban Bob");
        type("join Bob 192.0.2.1");
        // Once the template names its own permission, xbans.template.griefing no longer grants it
        // after reload.
        edit("permission: \"\"", "permission: staff.grief");
        type("xbans reload");
        assertTrue(type("as Steve ban Bob griefing").contains("You don't have permission to use the template griefing."));
        type("perm Steve staff.grief");
        assertTrue(type("as Steve ban Bob griefing").contains("[kick Bob]"));
    }

    @Test
    void theDefaultScopeDecidesWhereAPunishmentApplies() throws IOException {
        type("join Steve 203.0.113.5");
        type("join Alex 198.51.100.4");
        type("ban Alex cheating");
        // Alex was banned while the default was global; after the switch to local, Steve's new ban
        // records scope server, the configured server-name.
        edit("default-scope: global", "default-scope: local");
        type("xbans reload");
        type("ban Steve cheating");
        assertTrue(type("checkban Steve").contains("scope: server"));

        // After the server is renamed lobby, Steve's ban, tied to "server", no longer applies,
        // while Alex's global ban still refuses him.
        edit("server-name: server", "server-name: lobby");
        type("xbans reload");
        assertTrue(type("join Steve 203.0.113.5").contains("Steve joined the game"));
        assertTrue(type("join Alex 198.51.100.4").contains("[refused Alex]"));
    }
}
