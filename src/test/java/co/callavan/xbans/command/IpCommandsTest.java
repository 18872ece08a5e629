/*
 * Exercises the address commands by typing console lines: /alts groups accounts that joined from a
 * shared address, /iphistory lists the addresses one account joined from, and both go away when IP
 * tracking is switched off in the config. Each test first joins players on chosen addresses,
 * because the lookups only read what those joins recorded.
 */
package co.callavan.xbans.command;

import static org.junit.jupiter.api.Assertions.assertFalse;

import co.callavan.xbans.ServerTest;
import org.junit.jupiter.api.Test;

class IpCommandsTest extends ServerTest {

    @Test
    void alts() {
        type("join Steve 203.0.113.5");
        type("join Alex 203.0.113.5");
        type("join Solo 192.0.2.44");
        // Alex is the subject here, so only Steve counts as an alt; Solo's separate address keeps
        // Solo out of the list.
        String out = type("alts Alex");
        shows(out, "Accounts sharing an address with Alex (1)", "Steve");
        // Alex may appear in the header but must not appear as a list entry.
        assertFalse(out.contains("- Alex"), out);
        // Looked up by address, the header shows the address masked and counts both accounts on
        // it.
        shows(type("alts 203.0.113.5"), "with 203.0.x.x (2)", "Alex", "Steve");
    }

    @Test
    void ipHistory() {
        type("join Steve 203.0.113.5");
        type("quit Steve");
        type("join Steve 198.51.100.7");
        shows(type("iphistory Steve"), "Addresses of Steve (2)", "203.0.113.5", "198.51.100.7");
    }

    @Test
    void altStatesAndRefusals() {
        type("join Steve 203.0.113.5");
        type("join Alex 203.0.113.5");
        type("join Dan 203.0.113.5");
        type("quit Dan");
        type("join Carl 203.0.113.5");
        type("join Solo 192.0.2.44");
        type("ban Steve cheating");
        type("mute Alex spam");
        shows(type("alts Solo"), "No other account shares an address with Solo");
        type("quit Solo");
        type("join Solo 203.0.113.5");
        // Banned before muted before online before offline.
        shows(type("alts Solo"), "(4)", "Steve banned", "Alex muted", "Carl online", "Dan offline");
        // A loopback address is refused outright rather than looked up.
        shows(type("alts 127.0.0.1"), "That address can't be punished");
        shows(type("iphistory 203.0.113.5"), "203.0.113.5 has never joined");
        shows(type("iphistory Nobody"), "Nobody has never joined");
        shows(type("alts"), "Usage: /alts");
    }

    @Test
    void hashedAddressesStillMatch() throws Exception {
        // The test restarts after turning hashing on; accounts joined afterwards still group by
        // address, while /iphistory no longer prints the raw address.
        edit("hash: false", "hash: true");
        restart();
        type("join Steve 203.0.113.5");
        type("join Alex 203.0.113.5");
        shows(type("alts 203.0.113.5"), "(2)", "Alex", "Steve");
        String shown = type("iphistory Steve");
        shows(shown, "Addresses of Steve (1)");
        assertFalse(shown.contains("203.0.113.5"), shown);
    }

    @Test
    void offWithoutIps() throws Exception {
        type("join Steve 203.0.113.5");
        // Anchoring the edit on the comment line above the key flips only the IP section's enabled
        // flag; after the reload the two commands are unknown, and /checkban on an address reports
        // tracking as off.
        edit("/alts and /iphistory.\n  enabled: true", "/alts and /iphistory.\n  enabled: false");
        type("xbans reload");
        shows(type("alts Steve"), "Unknown command");
        shows(type("iphistory Steve"), "Unknown command");
        shows(type("checkban 203.0.113.5"), "IP tracking is off");
    }
}
