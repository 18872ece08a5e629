/*
 * Reads every .yml file in Essentials/userdata whose base name parses as a UUID and turns each
 * into a player record (name, last address, login/logout time) plus, when the player is still
 * muted, one mute row. The public read only finds and loads the files. The static read handles one
 * parsed file, so it can be called on its own with a loaded configuration. Mute rows carry the key
 * "essentials:mute:<uuid>", so running the import again skips mutes already stored.
 */
package co.callavan.xbans.importer;

import co.callavan.xbans.api.Punishment;
import co.callavan.xbans.api.PunishmentType;
import co.callavan.xbans.model.Entry;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.UUID;
import java.util.stream.Stream;

import org.bukkit.configuration.file.YamlConfiguration;

/** Essentials/userdata/<uuid>.yml -> player names, (last) IPs and mutes. */
final class EssentialsSource implements Source {

    @Override
    public String name() {
        return "essentials";
    }

    @Override
    public Haul read(Path server, Path plugins, String scope) throws ImportException {
        Path dir = plugins.resolve("Essentials/userdata");
        if (!Files.isDirectory(dir)) {
            throw new ImportException("there's no Essentials/userdata folder in plugins/.");
        }
        Haul haul = new Haul();
        long now = System.currentTimeMillis();
        try (Stream<Path> files = Files.list(dir)) {
            // The cast lets a for-each loop walk the stream. The stream is still closed by the
            // enclosing try.
            for (Path file : (Iterable<Path>) files::iterator) {
                String fileName = file.getFileName().toString();
                if (!fileName.endsWith(".yml")) continue;
                // Drops the 4-character ".yml" suffix, so "<uuid>.yml" yields "<uuid>". Names that
                // don't parse come back null and are skipped on the next line.
                UUID id = VanillaSource.uuid(fileName.substring(0, fileName.length() - 4));
                if (id == null) continue;
                read(haul, YamlConfiguration.loadConfiguration(file.toFile()), id, scope, now);
            }
        } catch (IOException e) {
            throw new ImportException("couldn't read plugins/Essentials/userdata: " + e.getMessage(), e);
        }
        return haul;
    }

    /** One file: the player's latest (last) address feeds the IP table, a mute becomes an entry. */
    static void read(Haul haul, YamlConfiguration data, UUID id, String scope, long now) {
        String name = first(data, "last-account-name", "lastAccountName");
        if (name == null) name = id.toString();
        // Takes the later of the login and logout times. If both are missing (0), the current time
        // is used below for both first and last seen.
        long seen = Math.max(data.getLong("timestamps.login", 0), data.getLong("timestamps.logout", 0));
        // Essentials keeps the IP as a plain last-seen fact, not a ban list.
        String address = first(data, "ip-address", "ipAddress");
        haul.seen(id, name, address == null || address.isBlank() ? null : address,
                seen > 0 ? seen : now, seen > 0 ? seen : now);
        // Non-muted players stop here, after their seen record has already been added.
        if (!data.getBoolean("muted", false)) return;
        // A mute with a timestamp in the past already ran out - nothing to import.
        long until = data.getLong("timestamps.mute", 0);
        // An until of 0 means no end, so the mute is imported as permanent. For example, until
        // 1000 with now 2000 is skipped, while until 0 goes on.
        if (until > 0 && until <= now) return;
        String reason = first(data, "mute-reason", "muteReason");
        // The id is 0 here; Imports.write attaches the stored id after insertion. Creation time is
        // the import time, because the file gives no mute start.
        Punishment punishment = new Punishment(0, PunishmentType.MUTE, id, name, false,
                reason == null || reason.isBlank() ? "Muted" : reason, null, "EssentialsX",
                Instant.ofEpochMilli(now), until > 0 ? Instant.ofEpochMilli(until) : null,
                scope, false, null, null);
        haul.add(new Entry(punishment, null), "essentials:mute:" + id);
    }

    /**
     * Tries the keys in order and returns the first non-null string. Blank values are returned as
     * they are, so callers check isBlank themselves.
     */
    private static String first(YamlConfiguration data, String... keys) {
        for (String key : keys) {
            String value = data.getString(key);
            if (value != null) return value;
        }
        return null;
    }
}
