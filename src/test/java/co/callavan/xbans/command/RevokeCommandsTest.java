/*
 * Exercises the unban, unmute and unwarn commands by typing them on the test server and checking
 * the chat, kick and refusal lines they print. "[to Alex]" lines show a staff notice reaching
 * another online player, and "[to Steve]" lines show the target being told. The cases cover
 * revoking by name, by address and by #id, punisher weights with the override permission, ids that
 * match nothing, and the silent flag and server scope arguments.
 */
package co.callavan.xbans.command;

import co.callavan.xbans.ServerTest;
import org.junit.jupiter.api.Test;

class RevokeCommandsTest extends ServerTest {

    @Test // J11
    void unbanByPlayerAndByAddress() {
        players();
        type("ban Steve x");
        has("unban Steve", "[to Alex] [xBans] Console unbanned Steve.");
        // Once he is unbanned, Steve's rejoin from his address must not be refused, and a second
        // unban then finds nothing active.
        lacks(type("join Steve 203.0.113.5"), "[refused Steve]");
        has("unban Steve", "Steve isn't banned.");
        type("ipban 203.0.113.5 x");
        has("unban 203.0.113.5", "unbanned 203.0.x.x");
        lacks(type("join Steve 203.0.113.5"), "[refused Steve]");
    }

    @Test // J12
    void unmuteTellsThePlayer() {
        players();
        type("mute Steve x");
        // Unmuting tells the muted player as well as staff, and the chat line that follows proves
        // the mute is lifted.
        has("unmute Steve", "[to Steve] [xBans] You are no longer muted.", "[to Alex] [xBans] Console unmuted Steve.");
        has("chat Steve hi", "<Steve> hi");
        type("ipmute 203.0.113.5 x");
        has("unmute 203.0.113.5", "Console unmuted 203.0.x.x.");
        has("chat Steve hi", "<Steve> hi");
    }

    @Test // J13
    void unwarnTakesTheNewestOrAnId() {
        players();
        type("warn Steve one");
        type("warn Steve two");
        // Without an id, unwarn removes the newest warning, so warning #2 ("two") goes and #2 is
        // then reported as inactive.
        has("unwarn Steve", "[to Alex] [xBans] Console removed a warning from Steve.");
        has("unwarn #2", "#2 isn't an active punishment");
        // The older warning #1 is still active and can be named directly, which leaves Steve with
        // none.
        has("unwarn #1", "removed a warning from Steve");
        has("unwarn Steve", "Steve has no active warnings.");
        has("unwarn 203.0.113.5", "has never joined");
    }

    @Test
    void weightsAndOverride() {
        players();
        type("join Boss 192.0.2.1");
        type("join Mod 192.0.2.2");
        type("perm Boss xbans.ban");
        type("perm Boss xbans.weight.10");
        type("perm Mod xbans.unban");
        type("perm Mod xbans.ban");
        type("perm Mod xbans.weight.5");
        // Boss holds weight 10 and Mod holds weight 5, so Mod may lift the ban Mod placed but not
        // the one Boss placed.
        type("as Boss ban Steve x");
        type("as Mod ban Alex x");
        // The refusal names the ban's id, #1 because Boss banned first, and the punisher who
        // outranks Mod.
        has("as Mod unban Steve", "[to Mod] [xBans] You can't change Steve's ban #1: Boss outranks you.");
        has("as Mod unban Alex", "Mod unbanned Alex."); // their own
        type("perm Mod xbans.unban.override");
        has("as Mod unban Steve", "Mod unbanned Steve.");
    }

    @Test
    void idsThatNameNothing() {
        players();
        type("mute Steve x");
        // Ids that were never issued, including one larger than a long can hold, get the same
        // answer rather than an error.
        has("unban #42", "#42 isn't an active punishment");
        has("unban #99999999999999999999", "isn't an active punishment");
        // #1 exists but is a mute, so unban doesn't match it; unmute does, and a second unmute
        // finds it inactive.
        has("unban #1", "#1 isn't an active punishment");
        has("unmute #1", "unmuted Steve");
        has("unmute #1", "#1 isn't an active punishment");
    }

    @Test
    void flagsScopeAndUsage() {
        players();
        type("join Mod 192.0.2.2");
        type("perm Mod xbans.unban");
        has("unban", "Usage: /unban <player|ip|#id>");
        type("ban Steve server:lobby x");
        // Mod holds xbans.unban, but naming a server: scope needs a further permission.
        has("as Mod unban Steve server:lobby", "[to Mod] [xBans] You don't have permission to choose a server scope.");
        // A ban placed in scope lobby isn't found when revoking in scope hub.
        has("unban Steve server:hub", "Steve isn't banned.");
        // With -s the revocation is silent: the notice is marked [silent] and isn't sent to Alex.
        String out = has("unban Steve -s server:lobby", "[silent] Console unbanned Steve.");
        lacks(out, "[to Alex]");
    }
}
