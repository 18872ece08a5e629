/*
 * Covers the plugin's shared machinery through its commands and text helpers: reloads that apply
 * wholly or not at all, tab completion, error replies, commands switched off or given another
 * permission in the file, and chat pages built by ChatPages and Message. A reload that fails on
 * one value keeps the old settings, including ones edited alongside the bad value. links walks a
 * component tree and gathers its click values, so page footers can be compared by the commands
 * they run.
 */
package co.callavan.xbans.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import co.callavan.xbans.ServerTest;
import co.callavan.xbans.core.text.ChatPages;
import co.callavan.xbans.core.text.Message;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.junit.jupiter.api.Test;

class FrameworkTest extends ServerTest {

    @Test
    void reloadAppliesTheFileOrKeepsTheOldOne() throws IOException { // J27
        type("join Steve 203.0.113.5");
        type("mute Steve spam");
        // Three edits are made at once and one is invalid, so the refused reload must apply
        // neither of the others: books stay blocked and the refusal still carries the old prefix.
        edit("<red>xBans</red>", "<red>XB</red>");
        edit("block-books: true", "block-books: false");
        edit("per-page: 10", "per-page: ten");
        String failed = type("xbans reload");
        assertTrue(failed.contains("[xBans] The configuration wasn't reloaded: lists.per-page isn't a whole number"), failed);
        assertTrue(type("book Steve hi").contains("[book blocked Steve]"));

        edit("per-page: ten", "per-page: 10");
        // With the bad value restored, every edit takes effect (new prefix, books allowed), while
        // the mute made before the reload still holds.
        assertTrue(type("xbans reload").contains("[XB] The configuration was reloaded."));
        assertTrue(type("book Steve hi").contains("[book Steve] hi"));
        String chat = type("chat Steve hi");
        assertTrue(chat.contains("[chat blocked Steve]") && chat.contains("[XB] You are muted"), chat);
    }

    @Test
    void tabCompletionGoesThroughTheCompleters() {
        type("join Steve 203.0.113.5");
        // Player names complete for the console, and the same input from Steve yields no
        // suggestions.
        assertEquals("[tab console] Steve", type("tab console ban St"));
        // xbans offers its subcommands in the order reload, import, and import sources are
        // filtered by the typed prefix.
        assertEquals("[tab console] reload, import", type("tab console xbans "));
        assertEquals("[tab console] litebans", type("tab console xbans import l"));
        assertEquals("[tab Steve] ", type("tab Steve ban St"));
    }

    @Test
    void failuresAreToldToTheSender() throws IOException {
        type("join Steve 203.0.113.5");
        assertTrue(type("xbans nothing").contains("[xBans] Usage: /xbans <reload|import>"));
        // A player without /xbans gets the server's unknown-command reply, but a refused warnings
        // lookup gets the plugin's own permission message.
        assertTrue(type("as Steve xbans reload").contains("[to Steve] Unknown command"));
        assertTrue(type("as Steve warnings Bob").contains("[to Steve] [xBans] You don't have permission to do that."));
        // Page arguments must be whole numbers from 1 to 999999, so text and zero are both
        // refused.
        assertTrue(type("banlist x").contains("x isn't a number from 1 to 999999."));
        assertTrue(type("banlist 0").contains("0 isn't a number from 1 to 999999."));
        assertTrue(type("kick Bob").contains("Bob isn't online."));
        assertTrue(type("warnings").contains("Only players can do that."));

        // A command switched off is gone until it is switched on again; another permission guards it.
        edit("checkban: {enabled: true", "checkban: {enabled: false");
        // The history command keeps working but is guarded by staff.history, which Steve receives
        // at the end.
        edit("history: {enabled: true, permission: xbans.history}", "history: {enabled: true, permission: staff.history}");
        type("xbans reload");
        // A disabled command answers as an unknown one.
        assertTrue(type("checkban Steve").contains("Unknown command"));
        edit("checkban: {enabled: false", "checkban: {enabled: true");
        type("xbans reload");
        assertTrue(type("checkban Steve").contains("Nothing active found for Steve"));
        type("perm Steve staff.history");
        assertTrue(type("as Steve history Steve").contains("[to Steve] [xBans] Nothing found."));
    }

    @Test
    void pagesClampAndLinkToTheirNeighbours() {
        // Asking for page 9 of five items, two per page, clamps to the last page, 3, which holds
        // only item 5.
        ChatPages.Page<Integer> last = ChatPages.of(List.of(1, 2, 3, 4, 5), 9, 2);
        assertEquals(List.of(5), last.items());
        assertEquals(3, last.page());
        // Page 0 is raised to 1, and an empty list still counts as one page.
        assertEquals(1, ChatPages.of(List.of(1, 2), 0, 2).page());
        assertEquals(1, ChatPages.of(List.of(), 4, 10).pages());

        Message footer = Message.of("<previous>|<page>/<pages>|<next>");
        // With three items one per page, page 2 yields the item line plus a footer, where previous
        // and next render as « and » and, through the {page} template, link to pages 1 and 3.
        List<Component> middle = ChatPages.lines(ChatPages.of(List.of(1, 2, 3), 2, 1),
                n -> Component.text(n), footer, "/xbans:banlist {page}");
        assertEquals(2, middle.size());
        assertEquals("«|2/3|»", PlainTextComponentSerializer.plainText().serialize(middle.get(1)));
        assertEquals(List.of("/xbans:banlist 1", "/xbans:banlist 3"), links(middle.get(1)));
        // Page 1 has no previous page, so only the link to page 2 remains.
        Component first = ChatPages.lines(ChatPages.of(List.of(1, 2, 3), 1, 1), n -> Component.text(n), footer,
                "/xbans:banlist {page}").get(1);
        assertEquals(List.of("/xbans:banlist 2"), links(first));
        // The links run: commands are known under the prefix xbans.
        assertTrue(type("xbans:banlist 2").contains("Nobody is on this list."));
    }

    /**
     * Click values are collected depth first, this component's before its children's, so the list
     * follows the footer's reading order.
     */
    private static List<String> links(Component component) {
        List<String> links = new ArrayList<>();
        if (component.clickEvent() != null) links.add(component.clickEvent().value());
        component.children().forEach(child -> links.addAll(links(child)));
        return links;
    }
}
