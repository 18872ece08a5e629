/*
 * Runs each punishment command, from the console or as a staff player with few permissions, and
 * checks what the server printed: kick screens, lines to the punished player and to others, and
 * refusals. Output lines are tagged by who got them, such as "[kick Steve]", "[to Alex]", "[to
 * console]" or "[chat blocked Steve]", so lacks() on a tag proves that someone was not kicked or
 * not told. Several tests rewrite config.yml and reload to cover flags, templates, staff limits
 * and switched-off commands.
 */
package co.callavan.xbans.command;

import co.callavan.xbans.ServerTest;
import org.junit.jupiter.api.Test;

class PunishCommandsTest extends ServerTest {

    /** A plain player with the given nodes, online. */
    private void staff(String name, String... nodes) {
        // All staff join on one address apart from the players' addresses, so an IP punishment of
        // a player does not reach them.
        type("join " + name + " 192.0.2.9");
        // Nodes are granted one at a time, so the player holds only the nodes the test lists.
        for (String node : nodes) type("perm " + name + " " + node);
    }

    @Test // J1
    void banKicksWithTheBanScreenAndTellsStaff() {
        players();
        // The reason appears on the kick screen and in the line sent to Alex.
        has("ban Steve hacking", "[kick Steve] You are banned from this server.", "Reason: hacking",
            "[to Alex] [xBans] Console banned Steve permanently. Reason: hacking");
    }

    @Test // J2
    void tempbanIsForAWhile() {
        players();
        has("tempban Steve 2h hacking", "[kick Steve] You are banned from this server for 2h.", "banned Steve for 2h");
    }

    @Test // J3
    void ipbanOfAPlayerKicksEveryoneOnTheirAddress() {
        type("join Steve 203.0.113.5");
        type("join Alex 203.0.113.5");
        type("join Bob 198.51.100.1");
        // Steve and Alex share an address, so the address ban of Steve kicks both, while Bob on
        // another address stays.
        String out = has("ipban Steve alts", "[kick Steve] Your address is banned", "[kick Alex] Your address is banned",
            "IP-banned Steve permanently");
        lacks(out, "[kick Bob]");
    }

    @Test // J4
    void tempipbanOfAnAddress() {
        players();
        // When an address is named directly, the staff line shows it masked.
        has("tempipban 203.0.113.5 1d proxy", "[kick Steve] Your address is banned", "IP-banned 203.0.x.x for 1d");
    }

    @Test // J5
    void muteTellsThePlayerAndBlocksChat() {
        players();
        has("mute Steve spam", "[to Steve] [xBans] You were muted permanently by Console. Reason: spam",
            "[to Alex] [xBans] Console muted Steve permanently");
        // Chat from a muted player is cancelled, and the output tags it as blocked.
        has("chat Steve hi", "[chat blocked Steve]");
    }

    @Test // J6
    void tempmuteIsForAWhile() {
        players();
        has("tempmute Steve 1h spam", "[to Steve] [xBans] You were muted for 1h by Console", "muted Steve for 1h");
    }

    @Test // J7
    void ipmuteOfAPlayerMutesTheirAddress() {
        type("join Steve 203.0.113.5");
        type("join Alex 203.0.113.5");
        // The mute is on Steve's address, so Alex on that address is told he is muted and his chat
        // is blocked.
        has("ipmute Steve spam", "[to Alex] [xBans] You were muted permanently", "IP-muted Steve permanently");
        has("chat Alex hi", "[chat blocked Alex]");
    }

    @Test // J8
    void tempipmuteOfAnAddress() {
        players();
        has("tempipmute 203.0.113.5 1h spam", "[to Steve] [xBans] You were muted for 1h", "IP-muted 203.0.x.x for 1h");
    }

    @Test // J9
    void warnTakesTheDefaultLengthAndRunsTheActionAtItsCount() {
        players();
        has("warn Steve language", "[to Steve] [xBans] You were warned by Console. Reason: language",
            "[to Alex] [xBans] Console warned Steve");
        has("warnings Steve", "1mo: language active"); // default-duration: 30d
        // Two warnings are still below the count, so no action runs; the third reaches 3, and the
        // configured action mutes Steve for an hour with its own reason.
        lacks(type("warn Steve two"), "Reached 3 warnings");
        has("warn Steve three", "[to Steve] [xBans] You were muted for 1h by Console. Reason: Reached 3 warnings");
    }

    @Test // J10
    void kickIsRecordedAndNeedsAnOnlinePlayer() {
        players();
        has("kick Steve afk", "[kick Steve] You were kicked.", "Reason: afk", "[to Alex] [xBans] Console kicked Steve");
        has("history Steve", "kick Steve by Console");
        // The first kick took Steve offline, so a second kick is refused.
        has("kick Steve again", "Steve isn't online");
    }

    @Test
    void flags() throws Exception {
        players();
        type("join Admin 192.0.2.1");
        type("op Admin");
        // -s: only holders of xbans.notify.silent hear it, marked silent; the player is still told.
        String out = has("mute Steve -s quiet", "[to Admin] [xBans] [silent] Console muted Steve", "[to Steve]");
        lacks(out, "[to Alex]");
        // -S: nobody but the console.
        out = has("warn Steve -S hidden", "[to console] [xBans] [silent] Console warned Steve");
        lacks(out, "[to Admin]");
        // server:<name> of another server leaves him here; the last of server:<name> and -g wins.
        lacks(has("ban Steve server:lobby away", "banned Steve"), "[kick Steve]");
        has("checkban Steve", "scope: lobby");
        has("ban Steve server:lobby -g everywhere", "[kick Steve]");
        // --: what follows is the reason, flags included.
        has("kick Alex -- -s is no flag", "[to Admin] [xBans] Console kicked Alex. Reason: -s is no flag");
        // silent-by-default: quiet unless -p.
        edit("silent-by-default: false", "silent-by-default: true");
        type("xbans reload");
        // Alex was kicked just above, so he rejoins to be a listener again.
        type("join Alex 198.51.100.1");
        // With silent-by-default on, a plain warning is marked silent and Alex is not told.
        lacks(has("warn Admin quiet", "[silent]"), "[to Alex]");
        has("warn Admin -p loud", "[to Alex] [xBans] Console warned Admin");
        // Flags and scopes that need their own permission.
        staff("Mod", "xbans.warn", "xbans.ban");
        // Mod holds only warn and ban, so each flag or scope that needs its own node is refused
        // before anything happens; -I gets only the general refusal.
        has("as Mod warn Alex -S x", "[to Mod] [xBans] You don't have permission to use -S.");
        lacks(has("as Mod ban Alex -g x", "[to Mod] [xBans] You don't have permission to choose a server scope."), "[kick Alex]");
        lacks(has("as Mod ban Alex -I x", "[to Mod] [xBans] You don't have permission to do that."), "[kick Alex]");
    }

    @Test
    void templatesClimbTheirLadder() {
        players();
        // griefing is a ban template: its first rung is 1d, and it supplies the capitalised
        // reason.
        has("ban Steve griefing", "[kick Steve] You are banned from this server for 1d.", "Reason: Griefing");
        // A use that was replaced still counts; one that was lifted does not.
        has("ban Steve griefing", "banned Steve for 1w");
        type("unban Steve");
        // The second ban is lifted while the first, which it replaced, still counts, so the count
        // stays at two and the next use stays at 1w.
        has("ban Steve griefing", "banned Steve for 1w");
        // A typed length wins, and a typed reason.
        has("ban Alex 2h griefing at spawn", "banned Alex for 2h. Reason: at spawn");
        // A ban template is no template for /mute.
        has("mute Alex griefing", "muted Alex permanently. Reason: griefing");
        staff("Mod", "xbans.ban");
        // Mod has no xbans.template.griefing node.
        has("as Mod ban Alex griefing", "[to Mod] [xBans] You don't have permission to use the template griefing.");
    }

    @Test
    void tempCommandsRefusePermanent() throws Exception {
        players();
        // "perm" is not accepted as a length by a temp command, so only the usage line appears.
        has("tempban Steve perm x", "Usage: /tempban <player>");
        edit("ladder: [1d, 7d, 30d, permanent]", "ladder: [permanent]");
        type("xbans reload");
        // With a ladder of only permanent, the template would give a permanent ban, which tempban
        // refuses; a typed 1d gets through.
        lacks(has("tempban Steve griefing", "That would be permanent (template griefing)"), "[kick Steve]");
        has("tempban Steve 1d griefing", "[kick Steve]");
    }

    @Test
    void usageAndBadLengths() {
        players();
        has("ban", "Usage: /ban <player> [-s] [duration]");
        lacks(has("ban Steve 3dd x", "3dd isn't a length of time"), "[kick Steve]");
        has("ban Nobody x", "Nobody has never joined this server.");
    }

    @Test
    void staffLimits() throws Exception {
        players();
        staff("Mod", "xbans.ban", "xbans.mute", "xbans.limit.helper", "xbans.template.griefing");
        // xbans.limit.helper caps Mod at 1w for bans and 1d for mutes, so 8d is refused.
        lacks(has("as Mod ban Steve 8d x", "[to Mod] [xBans] You can't punish for longer than 1w."), "[kick Steve]");
        // With no length typed the ban would be permanent, which is also over the cap.
        has("as Mod ban Steve x", "longer than 1w");
        has("as Mod mute Steve 2d x", "longer than 1d");
        has("as Mod ban Steve 7d x", "[kick Steve]");
        // A template's length passes only with bypass-templates; a typed one never does.
        edit("ladder: [1d, 7d, 30d, permanent]", "ladder: [30d]");
        type("xbans reload");
        // A 30d rung (shown as 1mo) is over the 1w cap until bypass-templates is granted; a typed
        // 30d stays over the cap even after that.
        has("as Mod ban Alex griefing", "longer than 1w");
        type("perm Mod xbans.limit.bypass-templates");
        has("as Mod ban Alex 30d griefing", "longer than 1w");
        has("as Mod ban Alex griefing", "[kick Alex] You are banned from this server for 1mo.");
    }

    @Test
    void weightsAndExemption() {
        players();
        type("join Boss 203.0.113.5");
        staff("Mod", "xbans.ban", "xbans.ipban", "xbans.weight.5");
        type("perm Boss xbans.weight.5");
        // Boss and Mod both hold weight 5, yet Boss is refused as outranking Mod, so an equal
        // weight is enough to block.
        lacks(has("as Mod ban Boss x", "[to Mod] [xBans] Boss outranks you, so you can't punish them."), "[kick Boss]");
        // An address ban is refused for any heavier account on it.
        lacks(has("as Mod ipban Steve x", "Boss outranks you"), "[kick Steve]");
        type("perm Alex xbans.exempt");
        lacks(has("as Mod ban Alex x", "Alex can't be punished."), "[kick Alex]");
    }

    @Test
    void alreadyBannedIsRefusedButALongerBanReplaces() {
        players();
        type("ban Steve first");
        // A 1d ban is shorter than Steve's permanent one and is refused, while Alex's permanent
        // ban replaces his 1d one.
        has("ban Steve 1d second", "Steve is already banned");
        type("tempban Alex 1d first");
        has("ban Alex second", "banned Alex permanently");
        // Ids run #1 for Steve's ban, #2 for Alex's 1d ban, now replaced and so inactive, and #3
        // for Alex's permanent ban.
        has("unban #2", "#2 isn't an active punishment");
        has("unban #3", "unbanned Alex");
    }

    @Test
    void aCommandSwitchedOffIsGoneAndOneMayHaveItsOwnNode() throws Exception {
        players();
        // The leading newline and indent match only the ban entry, so tempban stays enabled, as
        // the last step shows.
        edit("\n  ban: {enabled: true", "\n  ban: {enabled: false");
        // Kick's permission becomes staff.kick, which is the only node Mod is given below.
        edit("permission: xbans.kick}", "permission: staff.kick}");
        type("xbans reload");
        lacks(has("ban Steve x", "Unknown command"), "[kick Steve]");
        staff("Mod", "staff.kick");
        has("as Mod kick Steve x", "[kick Steve]");
        has("tempban Alex 1h x", "[kick Alex]");
    }
}
