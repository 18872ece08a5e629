package co.callavan.xbans.model;

import co.callavan.xbans.api.PunishmentType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Indexed snapshot of mutes and bans that are effective right now.
 *
 * <p>Entries are indexed by id, by player and, for IP-based punishments, by IP address, so a
 * player and the address they use can be checked in one step.
 */
public final class Active {

    private final Map<UUID, List<Entry>> bans = new ConcurrentHashMap<>();
    private final Map<UUID, List<Entry>> mutes = new ConcurrentHashMap<>();
    private final Map<String, List<Entry>> ipBans = new ConcurrentHashMap<>();
    private final Map<String, List<Entry>> ipMutes = new ConcurrentHashMap<>();
    private final Map<Long, Entry> byId = new ConcurrentHashMap<>();

    /**
     * Number of {@link Sync}s currently open. While it is above zero, {@link #add} and
     * {@link #remove} record the id they saw into {@link #touched}, so a finishing {@link Sync}
     * neither re-adds nor removes an entry changed since it began. Tracking starts only with the
     * first Sync, so a server that never syncs pays nothing.
     */
    private final AtomicInteger syncing = new AtomicInteger();
    private final Set<Long> touched = ConcurrentHashMap.newKeySet();

    /** Indexes a ban or mute; other types and punishments carrying a removal are ignored. */
    public synchronized void add(Entry entry) {
        // Only bans and mutes are indexed; a punishment already carrying a removal never enters
        // the index.
        PunishmentType type = entry.type();
        if ((type != PunishmentType.BAN && type != PunishmentType.MUTE)
                || entry.punishment().removal() != null) {
            return;
        }
        // A duplicate id leaves the first instance in every index, and it is not touched, so an
        // open Sync still treats that id as untouched.
        if (byId.putIfAbsent(entry.id(), entry) != null) {
            return; // already indexed; the existing instance is kept
        }
        // The id is recorded only once the entry is really new, so a finishing Sync will not
        // remove it even if its data predates the add.
        touch(entry.id());
        boolean ban = type == PunishmentType.BAN;
        UUID target = entry.punishment().target();
        if (target != null) {
            append(ban ? bans : mutes, target, entry);
        }
        if (entry.punishment().ipBased() && entry.ip() != null) {
            append(ban ? ipBans : ipMutes, entry.ip(), entry);
        }
    }

    /** De-indexes a punishment by id, returning it, or {@code null} when it was not indexed. */
    public synchronized Entry remove(long id) {
        // The id is touched even when nothing is indexed, so a Sync that finishes later will not
        // re-add something removed while it ran.
        touch(id);
        Entry entry = byId.remove(id);
        if (entry == null) {
            return null;
        }
        boolean ban = entry.type() == PunishmentType.BAN;
        UUID target = entry.punishment().target();
        if (target != null) {
            drop(ban ? bans : mutes, target, id);
        }
        // The IP index is dropped whenever an IP is present, even if add skipped it; drop on an
        // absent key changes nothing.
        if (entry.ip() != null) {
            drop(ban ? ipBans : ipMutes, entry.ip(), id);
        }
        return entry;
    }

    /** The indexed punishment, or {@code null}. The map read happens outside the monitor. */
    public Entry byId(long id) {
        return byId.get(id);
    }

    /**
     * Resolves a player to an active ban, first by account and then by IP.
     *
     * @param scope the host that is checking, so a ban scoped to another host does not apply here
     */
    public Entry ban(UUID player, String ip, String scope, long now) {
        Entry direct = first(bans, player, scope, now);
        // An account ban wins. The IP is consulted only when the account has none.
        if (direct == null && ip != null) {
            Entry linked = first(ipBans, ip, scope, now);
            if (linked != null) {
                return linked;
            }
        }
        return direct;
    }

    /** Resolves a sender to an active mute, first by account and then by IP. */
    public Entry mute(UUID player, String ip, String scope, long now) {
        Entry direct = first(mutes, player, scope, now);
        if (direct == null && ip != null) {
            Entry linked = first(ipMutes, ip, scope, now);
            if (linked != null) {
                return linked;
            }
        }
        return direct;
    }

    /**
     * Active punishments of a type on the player's account or IP, without duplicates.
     *
     * @param scope the scope a punishment must have to be included; {@code null} ignores scope
     */
    public List<Entry> onScope(PunishmentType type, UUID player,
                               String ip, String scope, long now) {
        Map<UUID, List<Entry>> byPlayer = type == PunishmentType.BAN ? bans : mutes;
        Map<String, List<Entry>> byIp = type == PunishmentType.BAN ? ipBans : ipMutes;

        // An entry indexed under both the player and the IP appears once, with account hits first.
        Set<Entry> result = new LinkedHashSet<>();
        if (player != null) {
            for (Entry entry : byPlayer.getOrDefault(player, List.of())) {
                // Scope is compared as text, so a global entry is included only when its own scope
                // string matches.
                if (entry.active(now) && (scope == null || entry.punishment().scope().equalsIgnoreCase(scope))) {
                    result.add(entry);
                }
            }
        }
        if (ip != null) {
            for (Entry entry : byIp.getOrDefault(ip, List.of())) {
                if (entry.active(now) && (scope == null || entry.punishment().scope().equalsIgnoreCase(scope))) {
                    result.add(entry);
                }
            }
        }
        return List.copyOf(result);
    }

    /** Every active punishment of a type, optionally limited to one scope, newest first. */
    public List<Entry> all(PunishmentType type, String scope, long now) {
        List<Entry> result = new ArrayList<>();
        for (Entry entry : byId.values()) {
            if (!entry.active(now)) {
                // Removing while iterating is allowed by the concurrent map's weakly consistent
                // iterator; each remove takes the monitor separately.
                remove(entry.id());
            } else if (entry.type() == type && (scope == null || entry.appliesOn(scope))) {
                result.add(entry);
            }
        }
        // Ordered by id descending.
        result.sort(Comparator.comparingLong(Entry::id).reversed());
        return result;
    }

    /** Names of players currently banned or muted, at most {@code limit} of them. */
    public List<String> names(PunishmentType type, long now, int limit) {
        Map<UUID, List<Entry>> index = type == PunishmentType.BAN ? bans : mutes;
        // A name shared by two entries is listed once, so the result can be shorter than the
        // number of entries.
        Set<String> names = new LinkedHashSet<>();
        for (List<Entry> entries : index.values()) {
            for (Entry entry : entries) {
                if (!entry.active(now)) {
                    remove(entry.id());
                } else if (names.size() < limit) {
                    names.add(entry.punishment().targetName());
                }
            }
            // With limit at or below zero, the loop stops after the first key's list.
            if (names.size() >= limit) {
                break;
            }
        }
        return List.copyOf(names);
    }

    /** A reconciliation of the index with the data store. */
    public final class Sync {
        private boolean finished;

        private Sync() {
        }

        /**
         * Brings the index up to {@code database}, the active entries the store held. Returns the
         * entries that were added because the index was missing them.
         *
         * <p>Entries added or removed since this Sync began are recorded in {@code touched} and are
         * left as they are, so changes newer than the data are not undone.
         */
        public List<Entry> finish(Collection<Entry> database) {
            // add and remove re-enter this monitor, so no other add or remove interleaves with the
            // reconciliation.
            synchronized (Active.this) {
                return apply(database);
            }
        }

        /** Ends the Sync without applying anything, so tracking does not keep growing. */
        public void abandon() {
            synchronized (Active.this) {
                end();
            }
        }

        private List<Entry> apply(Collection<Entry> database) {
            try {
                Set<Long> seen = new HashSet<>();
                List<Entry> recovered = new ArrayList<>();
                for (Entry entry : database) {
                    seen.add(entry.id());
                    // Touched ids reflect newer changes than the store snapshot, and indexed ids
                    // need nothing. Both are skipped.
                    if (!touched.contains(entry.id()) && !byId.containsKey(entry.id())) {
                        add(entry);
                        recovered.add(entry);
                    }
                }
                // Copied because remove mutates byId during the loop.
                for (long id : List.copyOf(byId.keySet())) {
                    // Absent from the data and untouched since the sync began: removed elsewhere.
                    if (!seen.contains(id) && !touched.contains(id)) {
                        remove(id);
                    }
                }
                return recovered;
            } finally {
                // Runs even when the database collection throws, so the open count never leaks.
                end();
            }
        }

        private void end() {
            // Makes end idempotent, so abandon followed by finish decrements only once.
            if (finished) {
                return;
            }
            finished = true;
            // Overlapping Syncs share one touched set; it is cleared only when the last one ends.
            if (syncing.decrementAndGet() == 0) {
                touched.clear();
            }
        }
    }

    public synchronized Sync beginSync() {
        // Counted before the Sync is returned, so changes are only tracked from here on. Store
        // data read before this call is not protected.
        syncing.incrementAndGet();
        return new Sync();
    }

    private void touch(long id) {
        if (syncing.get() > 0) {
            touched.add(id);
        }
    }

    public int size() {
        return byId.size();
    }

    /** Publishes a new list rather than mutating in place, so a reader iterating one is never torn. */
    private static <K> void append(Map<K, List<Entry>> index, K key, Entry entry) {
        // Lists are never mutated, so readers iterating an old list see a consistent snapshot.
        index.compute(key, (k, existing) -> {
            if (existing == null) {
                return List.of(entry);
            }
            List<Entry> next = new ArrayList<>(existing.size() + 1);
            next.addAll(existing);
            next.add(entry);
            return List.copyOf(next);
        });
    }

    private static <K> void drop(Map<K, List<Entry>> index, K key, long id) {
        index.computeIfPresent(key, (k, existing) -> {
            List<Entry> next = existing.stream().filter(entry -> entry.id() != id).toList();
            // Returning null deletes the key, so no empty list is ever kept.
            return next.isEmpty() ? null : next;
        });
    }

    /**
     * First entry that is active and applies on {@code scope}. Expired entries met along the way
     * are removed from the index.
     */
    private <K> Entry first(Map<K, List<Entry>> index, K key, String scope, long now) {
        // The list is immutable, so remove replacing it mid-loop does not disturb this iteration.
        List<Entry> entries = index.get(key);
        if (entries == null) {
            return null;
        }
        Entry found = null;
        for (Entry entry : entries) {
            if (!entry.active(now)) {
                remove(entry.id());
            } else if (found == null && entry.appliesOn(scope)) {
                found = entry;
            }
        }
        return found;
    }
}
