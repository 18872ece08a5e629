package co.callavan.xbans.importer;

import co.callavan.xbans.api.PunishmentType;
import co.callavan.xbans.model.Entry;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** What an import read: the rows to write, the IPs, and the counts for the report. */
public final class Haul {

    /** Placeholder in a row's key, replaced by the entry's IP key when the row is written. */
    static final String IP = "{ip}";

    /** One punishment and the import key that keeps the importer idempotent. */
    public record Row(Entry entry, String key) {}

    /** A player the source knows, with an address and the times it was seen. */
    public record Seen(UUID id, String name, String ip, long first, long last) {}

    /**
     * Written in this order, in batches.
     */
    final List<Row> rows = new ArrayList<>();

    final List<Seen> seen = new ArrayList<>();

    /**
     * Wildcard rows are only counted, never added to rows.
     */
    long wildcards;

    void wildcard() {
        wildcards++;
    }

    /** How many wildcard rows were skipped. */
    long wildcards() {
        return wildcards;
    }

    void add(Entry entry, String key) {
        rows.add(new Row(entry, key));
    }

    /**
     * A player may be recorded once per address, so the same id can repeat.
     */
    void seen(UUID id, String name, String ip, long first, long last) {
        seen.add(new Seen(id, name, ip, first, last));
    }

    long count(PunishmentType type) {
        return rows.stream().filter(row -> row.entry().type() == type).count();
    }

    /** The number of distinct players seen. */
    long players() {
        // A player with several addresses has several Seen records but counts once.
        return seen.stream().map(Seen::id).distinct().count();
    }
}
