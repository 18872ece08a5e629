/*
 * Checks the lookup commands (/history, /staffhistory, /checkban, /checkmute, /warnings, /banlist,
 * /mutelist) and /prunehistory, typed from the console or as a player through "as <name>". Each
 * test first builds a record by punishing joined players. It then checks the header counts, which
 * entries appear and which stay out, the paging links, and the message for bad input. Entry ids
 * follow the order in which a test makes its punishments, so assertions such as #1 or #3 depend on
 * that order.
 */
package co.callavan.xbans.command;

import static org.junit.jupiter.api.Assertions.assertTrue;

import co.callavan.xbans.ServerTest;
import org.junit.jupiter.api.Test;

class LookupCommandsTest extends ServerTest {

    @Test
    void history() {
        type("join Alex 203.0.113.5");
        type("warn Alex spamming");
        type("kick Alex rude");
        // A warning and a kick both enter the history, so the count is 2.
        shows(type("history Alex"), "History of Alex (2)", "spamming", "rude");
    }

    @Test
    void staffHistory() {
        type("join Alex 203.0.113.5");
        type("join Mod 198.51.100.2");
        type("op Mod");
        // "as Mod" runs the command as that player; the op line above gives Mod the right to warn.
        type("as Mod warn Alex by-mod");
        type("warn Alex by-console");
        String byMod = type("staffhistory Mod");
        shows(byMod, "Punishments by Mod (1)", "by-mod");
        lacks(byMod, "by-console");
        String byConsole = type("staffhistory console");
        shows(byConsole, "Punishments by Console (1)", "by-console");
        lacks(byConsole, "by-mod");
        // The bracketed console name is accepted too, and the trailing type word narrows the list
        // to warnings.
        shows(type("staffhistory [console] warnings"), "by-console");
        // Only staffhistory knows the console; history looks "console" up as a player.
        shows(type("history console"), "console has never joined");
    }

    @Test
    void checkBan() {
        type("join Steve 203.0.113.5");
        type("ban Steve griefing");
        // griefing matches a ban template, so the shown reason is the template's capitalised one
        // rather than the typed word.
        shows(type("checkban Steve"), "#1 ban Steve", "Griefing");
        shows(type("checkban #1"), "#1 ban Steve");
        type("ipban 198.51.100.9 proxy");
        // An address ban is found by its address and labelled as an IP ban.
        shows(type("checkban 198.51.100.9"), "IP ban", "proxy");
        type("unban Steve");
        // Once lifted, the ban no longer counts as active.
        shows(type("checkban Steve"), "Nothing active found for Steve");
    }

    @Test
    void checkMute() {
        type("join Alex 203.0.113.5");
        type("join Steve 203.0.113.6");
        type("mute Alex 2h spam");
        type("ban Steve griefing");
        shows(type("checkmute Alex"), "#1 mute Alex", "spam");
        // The mute was the first punishment made, so its id is 1; id 2 is Steve's ban.
        shows(type("checkmute #1"), "#1 mute Alex");
        // An id of another kind is not shown as a mute.
        shows(type("checkmute #2"), "Nothing active found for #2");
        // A number too large for a long is reported as not an active punishment.
        shows(type("checkmute #99999999999999999999"), "#99999999999999999999 isn't an active punishment");
    }

    @Test
    void ownWarnings() {
        type("join Alex 203.0.113.5");
        type("warn Alex language");
        shows(type("as Alex warnings"), "Active warnings of Alex (1)", "language");
    }

    @Test
    void othersWarningsNeedPermission() {
        type("join Alex 203.0.113.5");
        type("join Steve 203.0.113.6");
        type("warn Steve spam");
        type("warn Alex language");
        type("warn Alex again");
        // The ids are 1 for Steve's warning, 2 for Alex's "language" and 3 for Alex's "again", so
        // lifting #3 leaves Alex one active warning.
        type("unwarn #3");
        // Naming another player requires xbans.warnings.others, which Alex does not have yet, so
        // nothing of Steve's is shown.
        String refused = type("as Alex warnings Steve");
        shows(refused, "You don't have permission");
        lacks(refused, "spam");
        // Naming oneself needs no permission; a lifted warning is not active.
        String own = type("as Alex warnings alex");
        shows(own, "Active warnings of Alex (1)", "language");
        lacks(own, "again");
        type("perm Alex xbans.warnings.others true");
        shows(type("as Alex warnings Steve"), "Active warnings of Steve (1)", "spam");
        // The console may read anyone's warnings, but a bare /warnings has no own player to look
        // up.
        shows(type("warnings Steve"), "spam");
        shows(type("warnings"), "Only players can do that");
    }

    @Test
    void banList() {
        type("join Steve 203.0.113.5");
        type("join Alex 203.0.113.6");
        type("ban Steve griefing");
        type("mute Alex spam");
        String out = type("banlist");
        shows(out, "Banned players (1)", "Steve", "Griefing");
        // A mute is not a ban, so Alex stays off the ban list.
        lacks(out, "Alex");
    }

    @Test
    void muteList() {
        type("join Steve 203.0.113.5");
        type("join Alex 203.0.113.6");
        type("ban Steve griefing");
        type("mute Alex spam");
        type("join Bob 203.0.113.7");
        type("mute Bob 1h caps");
        type("unmute Bob");
        String out = type("mutelist");
        shows(out, "Muted players (1)", "Alex", "spam");
        // Bob's mute was lifted, so it is no longer listed.
        lacks(out, "Steve", "Bob");
        // The page argument must be a whole number within the stated range.
        shows(type("banlist x"), "x isn't a number from 1 to 999999");
    }

    @Test
    void pruneHistory() {
        type("join Alex 203.0.113.5");
        type("kick Alex rude");
        // Without confirm the command only reports how many entries it would delete, which the
        // unchanged history count below shows.
        shows(type("prunehistory Alex"), "would delete 1 entries");
        shows(type("history Alex"), "History of Alex (1)");
        shows(type("prunehistory Alex confirm"), "Deleted 1 entries");
        // After the confirmed prune, the kick is gone from the history.
        shows(type("history Alex"), "Nothing found");
    }

    @Test
    void pruneKeepsWhatIsInForce() {
        type("join Alex 203.0.113.5");
        type("mute Alex 1h spam");
        type("warn Alex lifted");
        type("unwarn #2");
        type("kick Alex rude");
        // A word before confirm is read as a length of time; "xyz" is refused, and the dry run
        // that follows still finds both entries.
        shows(type("prunehistory Alex xyz confirm"), "xyz isn't a length of time");
        // The active mute is kept, while the lifted warning and the finished kick can go: 2 of 3
        // entries.
        shows(type("prunehistory Alex"), "would delete 2 entries");
        shows(type("history Alex"), "History of Alex (3)");
        shows(type("prunehistory Alex confirm"), "Deleted 2 entries");
        String left = type("history Alex");
        shows(left, "History of Alex (1)", "spam");
        // A second confirmed prune finds nothing left to delete.
        shows(type("prunehistory Alex confirm"), "Deleted 0 entries");
    }

    @Test
    void paging() throws Exception {
        edit("per-page: 10", "per-page: 2");
        edit("    3:\n      commands:", "    30:\n      commands:");
        type("xbans reload");
        type("join Alex 203.0.113.5");
        // Entries 1, 2, 4 and 5 are warnings and entry 3 is a kick; with newest first and two per
        // page, page 1 holds 5 and 4, page 2 holds 3 and 2, and page 3 holds 1.
        for (int i = 1; i <= 5; i++) type((i == 3 ? "kick" : "warn") + " Alex reason-" + i);
        String first = type("history Alex");
        shows(first, "History of Alex (5)", "reason-5", "reason-4", "Page 1 of 3 »");
        lacks(first, "reason-3", "«");
        // What the » link runs; the page after a cached one starts below its last entry.
        String second = type("xbans:history Alex 2");
        shows(second, "reason-3", "reason-2", "« Page 2 of 3 »");
        lacks(second, "reason-4", "reason-1");
        String last = type("history Alex 3");
        shows(last, "reason-1", "« Page 3 of 3");
        lacks(last, "reason-2", "»");
        // Past the end shows the last page; the page may come before the type word.
        shows(type("history Alex 9"), "reason-1", "Page 3 of 3");
        String warnings = type("history Alex 2 warnings");
        // Filtered to warnings, 5, 4, 2 and 1 remain, so page 2 of 2 holds 2 and 1.
        shows(warnings, "History of Alex (4)", "reason-2", "reason-1", "Page 2 of 2");
        lacks(warnings, "reason-3");
        shows(type("warnings Alex 2"), "Active warnings of Alex (4)", "reason-1", "Page 2 of 2");
        // A lone number from a player is a page of their own warnings.
        type("join Alex 203.0.113.5");
        shows(type("as Alex warnings 2"), "Active warnings of Alex (4)", "reason-1", "Page 2 of 2");
        type("join Bob 198.51.100.1");
        type("join Carl 198.51.100.2");
        type("join Dan 198.51.100.3");
        type("ban Bob b1");
        type("ban Carl c1");
        type("ban Dan d1");
        String bans = type("banlist 2");
        shows(bans, "Banned players (3)", "Page 2 of 2");
        // Three bans at two per page leave one on page 2, so the output is three lines: the
        // header, that ban and the page line.
        assertTrue(bans.split("\n").length == 3, bans);
    }

    @Test
    void pagingAfterChanges() throws Exception {
        edit("per-page: 10", "per-page: 2");
        type("xbans reload");
        type("join Alex 203.0.113.5");
        type("warn Alex reason-1");
        type("warn Alex reason-2");
        type("mute Alex reason-3");
        type("kick Alex reason-4");
        // Reading page 1 first caches where it ended, and the request for page 2 right after uses
        // that cache.
        type("history Alex");
        shows(type("history Alex 2"), "reason-2", "reason-1", "Page 2 of 2");
        // An added entry moves every later page down by one.
        type("join Alex 203.0.113.5");
        // Ban 5 is now the newest, so page 2 moves to 3 and 2, and a third page holds 1.
        type("ban Alex reason-5");
        String second = type("history Alex 2");
        shows(second, "History of Alex (5)", "reason-3", "reason-2", "« Page 2 of 3 »");
        lacks(second, "reason-1");
        shows(type("history Alex 3"), "reason-1", "« Page 3 of 3");
        // Positions read under another page size are not used.
        edit("per-page: 2", "per-page: 3");
        type("xbans reload");
        // At three per page, page 1 holds 5, 4 and 3, so page 2 holds only 2 and 1.
        String bigger = type("history Alex 2");
        shows(bigger, "reason-2", "reason-1", "« Page 2 of 2");
        lacks(bigger, "reason-3");
    }

    @Test
    void typeFilterWords() {
        type("join Alex 203.0.113.5");
        type("warn Alex w-reason");
        type("mute Alex m-reason");
        type("kick Alex k-reason");
        // The singular, the upper-case and the plural forms all select warnings.
        for (String word : new String[] {"warn", "WARNING", "warns"}) {
            String out = type("history Alex " + word);
            shows(out, "(1)", "w-reason");
            lacks(out, "m-reason", "k-reason");
        }
        shows(type("history Alex mute"), "m-reason");
        String kicks = type("history Alex kicks");
        shows(kicks, "k-reason");
        lacks(kicks, "w-reason");
        // A later type word replaces an earlier one.
        shows(type("history Alex bans kicks"), "k-reason");
        shows(type("history Alex bans"), "Nothing found");
        // A misspelt type word, or a number above the page range, falls back to the usage line.
        shows(type("history Alex banz"), "Usage: /history");
        shows(type("history Alex 1234567"), "Usage: /history");
        shows(type("staffhistory console frogs"), "Usage: /staffhistory");
    }

    @Test
    void neverJoined() {
        // Every command that needs a player, including a confirmed prune, reports an unknown name
        // with the same message.
        for (String line : new String[] {"history Nobody", "staffhistory Nobody", "checkban Nobody",
                "checkmute Nobody", "warnings Nobody", "prunehistory Nobody confirm"}) {
            shows(type(line), "Nobody has never joined this server");
        }
        // An address is no player for the player-only lookups.
        shows(type("history 203.0.113.5"), "203.0.113.5 has never joined");
        shows(type("history"), "Usage: /history");
    }
}
