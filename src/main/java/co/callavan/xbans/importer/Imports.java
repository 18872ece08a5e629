/*
 * Runs one import at a time from a source chosen by name. The running flag admits one caller, and
 * every exit path resets it. The source is read on an async task. A dry run only sends counts
 * back. A confirmed run writes the punishment rows in batches, chained one after another, then the
 * seen players and their IPs, and reports added and skipped totals. Replies always go through the
 * task scheduler rather than straight from the worker thread.
 */
package co.callavan.xbans.importer;

import co.callavan.xbans.XBans;
import co.callavan.xbans.api.Punishment;
import co.callavan.xbans.api.PunishmentType;
import co.callavan.xbans.config.XBConfig;
import co.callavan.xbans.core.text.Placeholders;
import co.callavan.xbans.ip.IpKeys;
import co.callavan.xbans.model.Entry;
import co.callavan.xbans.storage.Store;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.stream.Collectors;

import org.bukkit.command.CommandSender;

/**
 * Imports from other plugins. Each source reads into a {@link Haul} off the main thread, and the
 * haul is then written in batches.
 *
 * <p>Every row carries an import key, so rows that are already there are skipped when an import
 * is run again.
 *
 * <ul>
 *   <li><b>litebans</b> - a MySQL/MariaDB database; H2 is refused.</li>
 *   <li><b>essentials</b> - userdata/ of the players it has seen: names, IPs and mutes.</li>
 * </ul>
 *
 * <p>Imported punishments that are still active are published to the feed, added to the active
 * set and enforced.
 */
public final class Imports {

    /**
     * Size used for both the punishment-row batches and the seen-player batches. Each batch is one
     * store write.
     */
    static final int BATCH = 500;

    /**
     * Keyed by each source's name, in list order, so sources() lists them in that order. If two
     * sources share a name, the first one wins.
     */
    private static final Map<String, Source> SOURCES = List
            .of(new VanillaSource(), new EssentialsSource(), new LiteBansSource())
            .stream()
            .collect(Collectors.toMap(Source::name, Function.identity(), (a, b) -> a, LinkedHashMap::new));

    private final XBans xbans;

    /**
     * True from the moment a start call wins the compareAndSet until its read or write finishes.
     * The dry-run, completion and both catch paths each reset it.
     */
    private final AtomicBoolean running = new AtomicBoolean();

    /**
     * Volatile because folders() may change it from another thread. start copies both paths into
     * locals before the async read.
     */
    private volatile Path server;

    private volatile Path plugins;

    public Imports(XBans xbans) {
        this.xbans = xbans;
        this.server = Path.of("").toAbsolutePath();
        // The plugins folder is taken as the parent of this plugin's own data folder.
        this.plugins = xbans.getDataFolder().toPath().toAbsolutePath().getParent();
    }

    /** Where the source files live. */
    public void folders(Path server, Path plugins) {
        this.server = server;
        this.plugins = plugins;
    }

    public static List<String> sources() {
        return List.copyOf(SOURCES.keySet());
    }

    /** @param confirm true to write the import, false to only report what the source holds. */
    public void start(String source, boolean confirm, CommandSender sender) {
        XBConfig.ImportMessages messages = xbans.config().messages().imports();
        // The lookup is case-insensitive, so "LiteBans" finds "litebans". A null or unknown name
        // lists the available sources.
        Source from = source == null ? null : SOURCES.get(source.toLowerCase(Locale.ROOT));
        if (from == null) {
            messages.unknownSource().send(sender, Placeholders.text("sources", String.join(", ", sources())));
            return;
        }
        // A null backend means storage isn't ready, so nothing is read.
        if (xbans.store().backend() == null) {
            xbans.config().messages().notReady().send(sender);
            return;
        }
        // Only one concurrent caller can flip false to true. The others get the running message
        // and leave the flag alone.
        if (!running.compareAndSet(false, true)) {
            messages.running().send(sender);
            return;
        }
        // Only a confirmed run announces a start; a dry run just gets the counts later.
        if (confirm) messages.started().send(sender, Placeholders.text("source", from.name()));

        // Snapshots the folders and scope on the calling thread, so a later folders() call can't
        // change the paths during the read.
        Path server = this.server;
        Path plugins = this.plugins;
        String scope = xbans.punisher().scope(null);
        xbans.tasks().async(() -> {
            try {
                Haul haul = from.read(server, plugins, scope);
                if (!confirm) {
                    // Only count what would be imported.
                    reply(sender, () -> {
                        messages.counted().send(sender, Placeholders.text("source", from.name()),
                                Placeholders.text("bans", haul.count(PunishmentType.BAN)),
                                Placeholders.text("mutes", haul.count(PunishmentType.MUTE)),
                                Placeholders.text("warnings", haul.count(PunishmentType.WARN)),
                                Placeholders.text("kicks", haul.count(PunishmentType.KICK)),
                                Placeholders.text("players", haul.players()));
                        if (haul.wildcards() > 0) {
                            messages.wildcards().send(sender, Placeholders.text("count", haul.wildcards()));
                        }
                    });
                    // Reset after the count reply is handed off, so the next import can start.
                    running.set(false);
                    return;
                }
                // The flag is reset in whenComplete, so it is freed whether every batch succeeds
                // or any one fails.
                write(haul).whenComplete((counts, error) -> {
                    running.set(false);
                    if (error != null) {
                        xbans.getLogger().log(Level.SEVERE, "The import from " + from.name() + " failed", error);
                        reply(sender, () -> messages.failed().send(sender,
                                Placeholders.text("reason", String.valueOf(
                                        error.getCause() != null ? error.getCause().getMessage() : error.getMessage()))));
                    } else {
                        xbans.getLogger().info("Imported " + counts[0] + " punishments from " + from.name()
                                + " (" + counts[1] + " already there).");
                        reply(sender, () -> {
                            messages.done().send(sender, Placeholders.text("source", from.name()),
                                    Placeholders.text("added", counts[0]), Placeholders.text("skipped", counts[1]));
                            if (haul.wildcards() > 0) {
                                messages.wildcards().send(sender, Placeholders.text("count", haul.wildcards()));
                            }
                        });
                    }
                });
            } catch (Source.ImportException e) {
                // An ImportException already carries a sentence meant for the sender, so it is
                // replied without logging.
                running.set(false);
                reply(sender, () -> messages.failed().send(sender, Placeholders.text("reason", e.getMessage())));
            } catch (RuntimeException e) {
                running.set(false);
                xbans.getLogger().log(Level.SEVERE, "The import from " + from.name() + " failed", e);
                reply(sender, () -> messages.failed().send(sender,
                        Placeholders.text("reason", String.valueOf(e.getMessage()))));
            }
        });
    }

    private void reply(CommandSender sender, Runnable to) {
        xbans.tasks().sender(sender, to);
    }

    /** Writes a haul in batches of {@value #BATCH} rows; the result is [added, skipped]. */
    CompletableFuture<long[]> write(Haul haul) {
        // Holds [added, skipped]. It is updated only inside batch callbacks, which run one after
        // another because each is chained behind the previous one's future.
        long[] counts = new long[2];
        boolean ips = xbans.config().ips().enabled();
        CompletableFuture<?> done = CompletableFuture.completedFuture(null);
        // For example, 1,234 rows give batches [0,500), [500,1000) and [1000,1234).
        for (int from = 0; from < haul.rows.size(); from += BATCH) {
            // subList is a view of haul.rows, so the haul's lists must not change while the chain
            // runs.
            List<Haul.Row> batch = haul.rows.subList(from, Math.min(haul.rows.size(), from + BATCH));
            // thenCompose starts a batch's write only after the previous batch has completed. If
            // one write fails, the later stages don't run and the returned future fails.
            done = done.thenCompose(ignored -> xbans.store().write((conn, backend) -> {
                List<Entry> live = new ArrayList<>();
                long now = System.currentTimeMillis();
                for (Haul.Row row : batch) {
                    Entry imported = row.entry();
                    // A null target marks an IP-only punishment.
                    if (!ips && imported.punishment().target() == null) {
                        // IP tracking is off: an IP-only punishment is skipped.
                        counts[1]++;
                        continue;
                    }
                    // The stored IP key also fills the placeholder in the import key.
                    Entry entry = keyed(imported, backend, ips);
                    // A negative id is counted as skipped because the row was already present.
                    // Otherwise the row is counted as added.
                    long id = Store.insertImported(conn, backend, entry,
                            entry.ip() == null ? row.key()
                                    : row.key().replace(Haul.IP, entry.ip()));
                    if (id < 0) {
                        counts[1]++;
                        continue;
                    }
                    counts[0]++;
                    Entry stored = entry.withId(id);
                    // Only rows still active at write time are published to the feed and passed on
                    // for indexing and enforcement.
                    if (stored.active(now)) {
                        live.add(stored);
                        backend.feed().publish(conn, Store.TOPIC_PUNISH, id + Store.QUIET);
                    }
                }
                return live;
            }).thenAccept(live -> {
                // Local index and enforcement once the batch is written.
                Store.Backend backend = xbans.store().backend();
                if (backend != null) {
                    live.forEach(backend.active()::add);
                    live.forEach(xbans.punisher()::enforce);
                }
            }));
        }
        // Player and IP batches are chained after all punishment batches, in the same sequential
        // way.
        List<Haul.Seen> people = haul.seen;
        for (int from = 0; from < people.size(); from += BATCH) {
            List<Haul.Seen> batch = people.subList(from, Math.min(people.size(), from + BATCH));
            done = done.thenCompose(ignored -> xbans.store().write((conn, backend) -> {
                for (Haul.Seen seen : batch) {
                    // A seen record with no name skips the player table but can still record its
                    // IP.
                    if (seen.name() != null) {
                        Store.importPlayer(conn, backend, seen.id(), seen.name(), seen.first(), seen.last());
                    }
                    // IPs are stored only while IP tracking is on, and they are stored as their
                    // computed key rather than the raw address.
                    if (seen.ip() != null && ips) {
                        Store.touchIp(conn, backend, seen.id(), backend.keys().key(seen.ip()),
                                seen.first(), seen.last());
                    }
                }
                return null;
            }));
        }
        // Completes with the counts once every batch in the chain has finished.
        return done.thenApply(ignored -> counts);
    }

    /**
     * Turns the entry's raw IP into its stored key when IP tracking is on, and labels an IP-only
     * target by that key.
     */
    private static Entry keyed(Entry imported, Store.Backend backend, boolean ips) {
        // The key is null when IP tracking is off or the entry has no raw IP. In both cases the
        // returned entry stores no IP.
        String key = ips && imported.ip() != null ? backend.keys().key(imported.ip()) : null;
        Punishment p = imported.punishment();
        // IP-only punishments are relabelled by IpKeys.label of the stored key, replacing the
        // raw-address label the source gave.
        if (p.target() == null) {
            p = new Punishment(p.id(), p.type(), null, IpKeys.label(key), p.ipBased(), p.reason(), p.staff(),
                    p.staffName(), p.created(), p.expires(), p.scope(), p.silent(), p.template(), p.removal());
        }
        return new Entry(p, key, Integer.MAX_VALUE);
    }
}
