/*
 * Converts the server's own ban lists into ban records collected in a Haul. read requires at least
 * one of the two files to exist. It parses each file through list, which treats a missing file as
 * empty, and passes each usable entry to add along with a key for the Haul. add resolves the dates
 * through date, drops entries whose end has already passed, and fills in defaults for a missing
 * reason or source. A file that can't be read, or that isn't a JSON array, aborts the whole
 * import.
 */
package co.callavan.xbans.importer;

import co.callavan.xbans.api.Punishment;
import co.callavan.xbans.api.PunishmentType;
import co.callavan.xbans.ip.IpKeys;
import co.callavan.xbans.model.Entry;
import co.callavan.xbans.storage.Store;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Minecraft's own banlists - banned-players.json and banned-ips.json. Each entry carries
 * a created and an expires date ("forever" when it has no end), a source and a reason.
 *
 * Each entry becomes one ban record. Entries that have already expired are skipped, as
 * are IP entries whose address no join could match.
 */
final class VanillaSource implements Source {

    /**
     * Dates are written like 2024-05-07 14:23:11 +0200.
     */
    static final DateTimeFormatter DATE =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss Z");

    @Override
    public String name() {
        return "vanilla";
    }

    @Override
    public Haul read(Path server, Path plugins, String scope) throws Source.ImportException {
        Haul haul = new Haul();
        Path players = server.resolve("banned-players.json");
        Path ips = server.resolve("banned-ips.json");
        if (!Files.exists(players) && !Files.exists(ips)) {
            throw new Source.ImportException(
                    "there's no banned-players.json or banned-ips.json in the server's folder.");
        }

        // Taking the time once means every entry is judged against the same instant, both for
        // expiry and as the fallback creation time.
        long now = System.currentTimeMillis();
        // Counts every JSON object read, including those skipped later, so the empty-lists error
        // fires only when neither file holds any object.
        int entries = 0;
        for (JsonObject entry : list(players)) {
            entries++;
            UUID uuid = uuid(text(entry, "uuid"));
            // A missing or malformed uuid skips the entry, but it still counts toward entries.
            if (uuid == null) {
                continue;
            }
            String name = text(entry, "name");
            // If created is absent, string concatenation puts the text null into the key.
            add(haul, entry, uuid, name != null ? name : uuid.toString(), null, scope, now,
                    "vanilla:player:" + uuid + ":" + text(entry, "created"));
        }
        for (JsonObject entry : list(ips)) {
            entries++;
            String address = text(entry, "ip");
            // Addresses that are not address-shaped, along with loopback and wildcard ones, are
            // skipped.
            if (address == null || !IpKeys.punishable(address)) {
                continue; // not an address any join could match
            }
            add(haul, entry, null, IpKeys.label(address), address, scope, now,
                    Store.VANILLA_IP + Haul.IP + ":" + text(entry, "created"));
        }
        if (entries == 0) {
            throw new Source.ImportException("the server's ban lists are empty.");
        }
        return haul;
    }

    private static void add(Haul haul, JsonObject entry, UUID target, String targetName,
            String ip, String scope, long now, String key) {
        // A missing or unparseable created date falls back to the moment of the import.
        Instant created = date(text(entry, "created"), Instant.ofEpochMilli(now));
        String expires = text(entry, "expires");
        // An absent expires field, or forever in any letter case, means permanent. An unparseable
        // date also yields null through date's fallback, so it is kept as permanent.
        Instant until = expires == null || expires.equalsIgnoreCase("forever")
                ? null
                : date(expires, null);
        // An end exactly equal to now already counts as expired.
        if (until != null && until.toEpochMilli() <= now) {
            return; // already expired
        }
        String source = text(entry, "source");
        String reason = text(entry, "reason");
        Punishment punishment = new Punishment(0, PunishmentType.BAN, target, targetName, ip != null,
                reason == null ? "Banned by an operator." : reason, null,
                source == null ? "Server" : source, created, until, scope, false, null, null);
        haul.add(new Entry(punishment, ip), key);
    }

    private static Iterable<JsonObject> list(Path file) throws Source.ImportException {
        if (!Files.exists(file)) {
            return List.of();
        }
        try {
            // The whole file is read as UTF-8. Gson's parse failures are RuntimeExceptions, so
            // they reach the catch below and become an ImportException naming the file.
            JsonElement parsed = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8));
            if (!parsed.isJsonArray()) {
                throw new Source.ImportException(file.getFileName() + " isn't a list.");
            }
            JsonArray array = parsed.getAsJsonArray();
            List<JsonObject> objects = new ArrayList<>();
            // Elements that are not JSON objects are silently dropped.
            for (JsonElement element : array) {
                if (element.isJsonObject()) {
                    objects.add(element.getAsJsonObject());
                }
            }
            return objects;
        } catch (IOException | RuntimeException e) {
            throw new Source.ImportException("couldn't read " + file.getFileName() + ": " + e.getMessage(), e);
        }
    }

    private static String text(JsonObject object, String field) {
        JsonElement element = object.get(field);
        // Both a missing field and an explicit JSON null give null, which callers use to pick
        // defaults.
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    /**
     * Returns null instead of throwing, so read can skip bad entries.
     */
    static UUID uuid(String raw) {
        if (raw == null) {
            return null;
        }
        try {
            return UUID.fromString(raw);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * For example, 2024-05-07 14:23:11 +0200 parses to the instant 12:23:11 UTC. Any text that
     * fails the pattern yields the fallback.
     */
    private static Instant date(String raw, Instant fallback) {
        if (raw == null) {
            return fallback;
        }
        try {
            return ZonedDateTime.parse(raw, DATE).toInstant();
        } catch (DateTimeParseException e) {
            return fallback;
        }
    }
}
