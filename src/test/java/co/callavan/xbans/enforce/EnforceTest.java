/*
 * Drives enforcement end to end: banned players and addresses refused at login, muted players'
 * chat and books blocked, join addresses recorded and alts of banned accounts reported, the public
 * API with its cancellable PunishEvent, and startup alongside bStats. id rebuilds the name-based
 * UUID an offline-mode server gives a player from "OfflinePlayer:" plus the name, so tests can
 * reach players through the API and the database.
 */
package co.callavan.xbans.enforce;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import co.callavan.xbans.ServerTest;
import co.callavan.xbans.api.PunishRequest;
import co.callavan.xbans.api.PunishmentType;
import co.callavan.xbans.api.XBansApi;
import co.callavan.xbans.api.event.PunishEvent;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.DriverManager;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.Test;

class EnforceTest extends ServerTest {

    private static UUID id(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void bannedPlayersAreRefusedAtLogin() { // J28
        type("join Steve 203.0.113.5");
        type("join Bob 192.0.2.1");
        type("quit Bob");
        // Mod joins with the banned-join notify permission, so refused joins are reported to Mod.
        type("join Mod 198.51.100.1");
        type("perm Mod xbans.notify.banned-join");
        type("ban Steve 1d cheating");
        type("ipban 203.0.113.7 evasion");
        // Bob's ban is scoped to lobby, so on this server he still gets in.
        type("ban Bob server:lobby spam");

        // The refusal carries the duration and reason, and Mod is told of the attempt.
        String steve = type("join Steve 203.0.113.5");
        assertTrue(steve.contains("[refused Steve] You are banned from this server for 1d."), steve);
        assertTrue(steve.contains("Reason: cheating"), steve);
        assertTrue(steve.contains("[to Mod] [xBans] Steve tried to join but is banned for 1d."), steve);
        // Alex was never banned himself, but joins from the banned address 203.0.113.7.
        String alex = type("join Alex 203.0.113.7");
        assertTrue(alex.contains("[refused Alex] Your address is banned"), alex);
        assertTrue(alex.contains("[to Mod] [xBans] Alex tried to join"), alex);
        assertTrue(type("join Bob 192.0.2.1").contains("Bob joined the game"));
    }

    @Test
    void mutedPlayersCantWrite() { // J29
        type("join Steve 203.0.113.5");
        type("join Alex 203.0.113.9");
        type("join Bob 192.0.2.1");
        type("mute Steve spam");
        // ipmute is given Alex's name, and Alex's chat is then blocked as well.
        type("ipmute Alex flood");

        String chat = type("chat Steve hello");
        assertTrue(chat.contains("[chat blocked Steve]"), chat);
        assertTrue(chat.contains("[to Steve] [xBans] You are muted permanently. Reason: spam"), chat);
        assertTrue(type("book Steve hello").contains("[book blocked Steve]"));
        assertTrue(type("chat Alex hello").contains("[chat blocked Alex]"));
        assertTrue(type("chat Bob hello").contains("<Bob> hello"));
    }

    @Test
    void joinsAreRecordedAndBannedAltsReported() throws Exception { // J30
        type("join Steve 203.0.113.5");
        assertTrue(type("iphistory Steve").contains("- 203.0.113.5 first"));
        type("ban Steve cheating");
        type("join Mod 198.51.100.1");
        type("perm Mod xbans.notify.alts");
        // Alex joins from the address Steve used before Steve's ban, so Mod, holding notify.alts,
        // is told of the shared address.
        String alex = type("join Alex 203.0.113.5");
        assertTrue(alex.contains("[to Mod] [xBans] Alex shares an address with banned accounts: Steve"), alex);

        // With hashing on, a new join stores the address as 32 hex digits instead of the dotted
        // form, which is read straight from the SQLite file by Bob's UUID.
        edit("hash: false", "hash: true");
        type("xbans reload");
        type("join Bob 192.0.2.1");
        Path file = folder.resolve("plugins/xBans/punishments.db");
        try (var connection = DriverManager.getConnection("jdbc:sqlite:" + file);
             var statement = connection.prepareStatement("SELECT ip FROM xbans_ips WHERE uuid = ?")) {
            statement.setString(1, id("Bob").toString());
            var rows = statement.executeQuery();
            assertTrue(rows.next());
            assertTrue(rows.getString(1).matches("[0-9a-f]{32}"), rows.getString(1));
        }
    }

    @Test
    void punishEventAndApi() throws Exception { // J33
        type("join Steve 203.0.113.5");
        UUID steve = id("Steve");
        // The API is fetched from Bukkit's services manager.
        XBansApi api = Bukkit.getServicesManager().load(XBansApi.class);
        Bukkit.getPluginManager().registerEvents(new Listener() {
            @EventHandler
            public void on(PunishEvent event) {
                // The listener cancels any request whose reason is "blocked"; the ban command
                // reports the cancellation and Steve stays unbanned.
                if (event.getRequest().reason().equals("blocked")) event.setCancelled(true);
            }
        }, Bukkit.getPluginManager().getPlugin("xBans"));

        assertTrue(type("ban Steve blocked").contains("Another plug-in cancelled that punishment."));
        assertFalse(api.isBanned(steve));
        // punish returns a future, and the resulting kick shows in the output of a later type
        // call, here with an empty line.
        api.punish(PunishRequest.of(PunishmentType.BAN, steve, "cheating")).get(10, SECONDS);
        assertTrue(type("").contains("[kick Steve]"));
        assertTrue(api.isBanned(steve));
        // Page 1 of Steve's history, ten per page, totals the one ban.
        assertEquals(1, api.history(steve, 1, 10).get(10, SECONDS).total());
        // revoke's future holds a present Optional when a ban was lifted, after which Steve is no
        // longer banned.
        assertTrue(api.revoke(steve, PunishmentType.BAN, null, "Console", "appeal").get(10, SECONDS).isPresent());
        assertFalse(api.isBanned(steve));
    }

    @Test
    void enablesWithMetrics() throws Exception { // J34: bStats reads its config and fills in what is missing
        // bStats' config holds only "enabled: false"; after a restart it has gained serverUuid and
        // the API is registered, so the plugin enabled with metrics set up.
        Path config = folder.resolve("plugins/bStats/config.yml");
        Files.writeString(config, "enabled: false\n");
        restart();
        assertTrue(Files.readString(config).contains("serverUuid"));
        assertNotNull(Bukkit.getServicesManager().load(XBansApi.class));
    }
}
