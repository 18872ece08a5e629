/*
 * Runs punishments and their revocations against the plugin's store and its live index of active
 * entries. punish learns what it can about the target, fills gaps from a configured template, then
 * checks staff limits and overlaps on the async executor. It then inserts the entry and passes the
 * result to applyMade, which updates the live index, kicks or messages affected players,
 * broadcasts and fires events. revoke finds candidate entries, keeps those the actor may lift,
 * revokes each in the store and hands each to applyRevoked. If the store has no backend, both
 * flows fail with the notReady refusal, and an insert conflict gets exactly one retry.
 */
package co.callavan.xbans;

import co.callavan.xbans.api.PunishRequest;
import co.callavan.xbans.api.Punishment;
import co.callavan.xbans.api.PunishmentType;
import co.callavan.xbans.api.Removal;
import co.callavan.xbans.api.event.PunishEvent;
import co.callavan.xbans.api.event.PunishedEvent;
import co.callavan.xbans.api.event.RevokedEvent;
import co.callavan.xbans.command.Args;
import co.callavan.xbans.config.XBConfig;
import co.callavan.xbans.core.text.Message;
import co.callavan.xbans.core.text.Placeholders;
import co.callavan.xbans.model.Active;
import co.callavan.xbans.model.Entry;
import co.callavan.xbans.model.Length;
import co.callavan.xbans.storage.Store;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Executor;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;

/** Everything that happens when someone is punished or revoked. */
public final class Punisher {
    /**
     * Permission an online player needs to see broadcasts that are not silent; broadcast picks
     * between this and NOTIFY_SILENT.
     */
    public static final String NOTIFY_BROADCAST = "xbans.notify.broadcast";
    public static final String NOTIFY_SILENT = "xbans.notify.silent";
    public static final String OVERRIDE = "xbans.unban.override";

    private final XBans plugin;
    private final Executor async;

    public Punisher(XBans plugin) {
        this.plugin = plugin;
        // Hands each runnable to the plugin's async task scheduler; prepare runs on this executor
        // through thenApplyAsync.
        this.async = runnable -> plugin.tasks().async(runnable);
    }

    private XBConfig config() {
        return plugin.config();
    }

    /**
     * Throws a Refusal carrying the notReady message when the store has no backend. punish and
     * revoke catch it up front to return a failed future, while inside prepare it simply fails the
     * chain.
     */
    private Store.Backend backend() {
        Store.Backend backend = plugin.store().backend();
        if (backend == null) throw new Refusal(config().messages().notReady());
        return backend;
    }

    /**
     * A null request takes the configured default, either Punishment.GLOBAL or this server's name.
     * The keywords Args recognises as global or local map to those two values, and any other
     * string, such as another server's name, is returned unchanged.
     */
    public String scope(String requested) {
        XBConfig.Scopes scopes = config().scopes();
        if (requested == null) {
            return scopes.defaultScope() == XBConfig.Scopes.DefaultScope.GLOBAL ? Punishment.GLOBAL : scopes.serverName();
        }
        if (Args.isGlobal(requested)) return Punishment.GLOBAL;
        if (Args.isLocal(requested)) return scopes.serverName();
        return requested;
    }

    // ── punish ──────────────────────────────────────────────────────────

    public record Request(PunishmentType type, UUID target, String targetName, String ip, boolean ipBased,
                          Length length, String reason, String template, String scope, boolean silent,
                          boolean extraSilent, UUID staff, String staffName, Power power,
                          CommandSender sender, boolean templateLength,
                          List<Online> online, boolean temporary) {}

    /**
     * Snapshot of one online player: weight and exemption are read from Power and the EXEMPT
     * permission at snapshot time, so punish can skip a store lookup.
     */
    public record Online(UUID id, String name, String ip, int weight, boolean exempt) {}

    /** Snapshot of the online players for the limit checks; empty without a power. */
    public List<Online> online(Power power) {
        // Without a power no limit check runs, so no snapshot is taken; punish then falls back to
        // Bukkit.getPlayer or the store.
        if (power == null) return List.of();
        List<Online> all = new java.util.ArrayList<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            all.add(new Online(player.getUniqueId(), player.getName(),
                    plugin.sessions().ip(player.getUniqueId()), Power.weight(player),
                    player.hasPermission(Power.EXEMPT)));
        }
        return all;
    }

    public CompletableFuture<Entry> punish(Request request) {
        return punish(request, true);
    }

    /**
     * canRetry is true only on the first attempt. The second attempt skips firePunish and turns a
     * repeated conflict into a refusal.
     */
    private CompletableFuture<Entry> punish(Request request, boolean canRetry) {
        try { backend(); } catch (Refusal refusal) { return CompletableFuture.failedFuture(refusal); }
        // A target found in the online snapshot supplies name, weight, exemption and IP with no
        // store query.
        Online online = request.target() == null ? null
                : request.online().stream().filter(p -> p.id().equals(request.target())).findFirst().orElse(null);
        Player bukkit = online == null && request.target() != null ? Bukkit.getPlayer(request.target()) : null;
        CompletableFuture<Store.Known> known;
        // IP-only requests have no target, so Known carries weight 0 and no exemption, and the
        // target-level outranks check never fires for them.
        if (request.target() == null) known = CompletableFuture.completedFuture(new Store.Known(null, 0, false, null));
        else if (online != null) known = CompletableFuture.completedFuture(
                new Store.Known(online.name(), online.weight(), online.exempt(), online.ip()));
        else if (bukkit != null && request.power() == null)
            // No limit to check, so the online player is enough.
            known = CompletableFuture.completedFuture(new Store.Known(
                    bukkit.getName(), 0, false, plugin.sessions().ip(bukkit.getUniqueId())));
        else known = plugin.store().known(request.target());

        return known.thenCompose(k -> withTemplate(request).thenCompose(r -> {
            // An explicit IP wins over the stored last IP. Non-IP requests get null, which skips
            // limitsOnIp and IP matching in the overlap check.
            String targetIp = r.ipBased() ? (r.ip() != null ? r.ip() : k.lastIp()) : null;
            // Accounts sharing the IP matter only for the limit checks, so they are fetched only
            // when a power is set.
            CompletableFuture<List<Store.Account>> accounts = targetIp != null && r.power() != null
                    ? plugin.store().accountsOn(targetIp) : CompletableFuture.completedFuture(List.<Store.Account>of());
            // prepare can throw Refusal or CancellationException; either one completes this stage
            // exceptionally and skips the insert.
            return accounts.thenApplyAsync(found -> prepare(r, k, targetIp, found, canRetry), async);
        })).thenCompose(prepared -> plugin.store().insert(prepared.entry(), prepared.replaces(),
                        prepared.replacement(), request.extraSilent())
                .thenApply(stored -> {
                    // local is true here, so warn actions run with the warning count the store
                    // returned.
                    applyMade(stored.entry(), prepared.replaces().stream().map(Entry::id).toList(), true,
                            request.extraSilent(), request.sender(), stored.warnings());
                    return stored.entry();
                })).exceptionallyCompose(error -> {
                    // On the first conflict, the conflicting id is dropped from the live index and
                    // the whole flow reruns. prepare then rebuilds the overlap check from the
                    // updated index.
                    if (canRetry && cause(error) instanceof Store.Conflict conflict) {
                        Store.Backend backend = plugin.store().backend();
                        if (backend != null) backend.active().remove(conflict.id());
                        return punish(request, false);
                    }
                    // A second conflict becomes the alreadyBanned or alreadyMuted refusal. The
                    // conflicting entry is not loaded, so its expiry shows as "?".
                    if (cause(error) instanceof Store.Conflict) {
                        // Someone punished them between our check and this insert.
                        XBConfig.Messages messages = config().messages();
                        return CompletableFuture.failedFuture(new Refusal(
                                request.type() == PunishmentType.BAN ? messages.alreadyBanned() : messages.alreadyMuted(),
                                Placeholders.text("player", request.targetName()), Placeholders.text("expires", "?")));
                    }
                    // Refusals, cancellations and store errors pass through unchanged.
                    return CompletableFuture.failedFuture(error);
                });
    }

    /**
     * Exceptions thrown inside composed stages arrive wrapped, often in CompletionException. This
     * peels those layers until one has no cause, so instanceof checks see the real error.
     */
    private static Throwable cause(Throwable error) {
        Throwable current = error;
        while (current instanceof CompletionException && current.getCause() != null) {
            current = current.getCause();
        }
        return current;
    }

    /**
     * An absent or unknown template returns the request untouched; otherwise the ladder step is
     * looked up and blank fields are filled from the template.
     */
    private CompletableFuture<Request> withTemplate(Request request) {
        if (request.template() == null) return CompletableFuture.completedFuture(request);
        XBConfig.Template definition = config().templates().get(request.template());
        if (definition == null) return CompletableFuture.completedFuture(request);
        // The ladder window reaches back by the expireLadder length. A permanent expireLadder
        // passes 0 instead, so the whole history counts.
        long windowStart = System.currentTimeMillis() - definition.expireLadder().millis();
        CompletableFuture<Integer> step = request.target() == null
                ? CompletableFuture.completedFuture(0)
                : plugin.store().ladderStep(request.target(), request.template(),
                definition.expireLadder().permanent() ? 0 : windowStart);
        return step.thenApply(steps -> {
            // An empty ladder means every templated punishment is permanent.
            List<Length> ladder = definition.ladder().isEmpty() ? List.of(Length.PERMANENT) : definition.ladder();
            // An explicit length wins. Otherwise the step count picks a rung, clamped to the last
            // one: with ladder [1d, 7d, 30d] and 5 steps, min(5, 2) = 2 picks 30d.
            Length chosen = request.length() != null ? request.length()
                    : ladder.get(Math.min(steps, ladder.size() - 1));
            String reason = request.reason() != null ? request.reason() : definition.reason();
            // IP and silent flags are ORed with the template's. templateLength is true only when
            // the ladder chose the length, which lets prepare honour bypassTemplates.
            return new Request(request.type(), request.target(), request.targetName(), request.ip(),
                    request.ipBased() || definition.ip(), chosen, reason, request.template(), request.scope(),
                    request.silent() || definition.silent(), request.extraSilent(), request.staff(), request.staffName(),
                    request.power(), request.sender(), request.length() == null, request.online(),
                    request.temporary());
        });
    }

    /**
     * The entry to insert, the active entries it replaces, and the removal stamped on them (null
     * when nothing is replaced).
     */
    private record Prepared(Entry entry, List<Entry> replaces, Removal replacement) {}

    private Prepared prepare(Request request, Store.Known known, String ip,
                             List<Store.Account> accountsOnIp, boolean canRetry) {
        XBConfig config = config();
        XBConfig.Messages messages = config.messages();
        Store.Backend backend = backend();
        PunishmentType type = request.type();
        Power power = request.power();
        // Prefer the stored name when the target is known.
        String name = known.name() != null && request.target() != null ? known.name() : request.targetName();

        if (power != null) {
            if (known.exempt()) throw new Refusal(messages.exempt(), Placeholders.text("player", name));
            // outranks returns false when weights are disabled or the target weight is 0.
            if (outranks(config, power, known.weight())) {
                throw new Refusal(messages.outranks(), Placeholders.text("player", name));
            }
            // Every account seen on the IP must pass the same exempt and outranks checks, because
            // an IP punishment reaches all of them.
            if (ip != null) limitsOnIp(config, power, ip, accountsOnIp, request.online());
        }

        Length length = request.length();
        // A warning without a length gets the configured default duration.
        if (type == PunishmentType.WARN && length == null) length = config.warnings().defaultDuration();
        // Kicks are always permanent, and any other missing length becomes permanent.
        if (length == null || type == PunishmentType.KICK) length = Length.PERMANENT;
        // A temporary request refuses a permanent length, for example when a template ladder lands
        // on a permanent rung.
        if (request.temporary() && length.permanent()) {
            throw new Refusal(messages.tempPermanent(),
                    Placeholders.text("template", String.valueOf(request.template())));
        }
        // The cap is skipped only when the ladder chose the length and the power bypasses
        // templates; any explicit length is always checked.
        if (power != null && (!request.templateLength() || !power.bypassTemplates())) {
            Length cap = power.cap(type);
            if (cap != null && length.compareTo(cap) > 0) {
                throw new Refusal(messages.overLimit(), Placeholders.text("max", cap.shown()));
            }
        }

        // An IP punishment with neither a given nor a stored IP cannot be made.
        if (request.ipBased() && ip == null) throw new Refusal(messages.noIp(), Placeholders.text("player", name));

        long now = System.currentTimeMillis();
        // Kicks ignore the requested scope and are always global.
        String scope = type == PunishmentType.KICK ? Punishment.GLOBAL : scope(request.scope());
        // A null expiry marks a permanent punishment throughout the overlap logic.
        Instant expires = length.permanent() ? null : Instant.ofEpochMilli(now + length.millis());

        // Active punishments this one covers are replaced; one that covers this one refuses the request.
        List<Entry> replaces = new java.util.ArrayList<>();
        // Warnings never overlap, so only bans and mutes are checked against the live index.
        if (type == PunishmentType.BAN || type == PunishmentType.MUTE) {
            String overlapIp = request.ipBased() ? ip : null;
            for (Entry active : backend.active().onScope(type, request.target(), overlapIp, scope, now)) {
                // BOTH matches the empty default branch, so neither entry's relation blocks the
                // other and both stay active.
                switch (replacing(active, request.target(), overlapIp, expires,
                        mayLift(config, power, request.staff(), active))) {
                    case REPLACE -> replaces.add(active);
                    case REFUSE_LONGER -> throw new Refusal(
                            type == PunishmentType.BAN ? messages.alreadyBanned() : messages.alreadyMuted(),
                            plugin.texts().of(active, now));
                    case REFUSE_OUTRANKED -> throw new Refusal(messages.cantLift(),
                            plugin.texts().of(active, now));
                    default -> { }
                }
            }
        }

        // A null or blank reason takes the configured default.
        String reason = request.reason() != null && !request.reason().isBlank()
                ? request.reason() : config.punishing().defaultReason();
        Punishment punishment = new Punishment(0, type, request.target(), name, request.ipBased(), reason,
                request.staff(), request.staffName(), Instant.ofEpochMilli(now), expires, scope,
                request.silent() || request.extraSilent(), request.template(), null);
        // With no power, the staff weight is Entry.CONSOLE. mayLift then lets a weighted actor
        // lift such an entry only if it is their own or they have the override.
        Entry entry = new Entry(punishment, ip, power == null ? Entry.CONSOLE : power.weight());
        // A cancelled PunishEvent throws CancellationException here, which fails the punish future
        // before anything is stored.
        if (canRetry) firePunish(entry);
        // Replaced entries are closed with Store.REPLACED_REASON under the same actor and
        // timestamp as the new entry.
        Removal replacement = replaces.isEmpty() ? null
                : new Removal(request.staff(), request.staffName(), Instant.ofEpochMilli(now), Store.REPLACED_REASON);
        return new Prepared(entry, List.copyOf(replaces), replacement);
    }

    /** How a new punishment relates to one already active. */
    enum Replacing { REPLACE, REFUSE_LONGER, REFUSE_OUTRANKED, BOTH }

    /**
     * When the new punishment reaches everything the old one does and lasts at least as long, it
     * replaces the old one, if that one is liftable. For example, a 7-day ban on A replaces a
     * 1-day ban on A. When the reverse holds, the request is refused: a 1-hour ban on A against a
     * 1-day ban on A gives REFUSE_LONGER, or REFUSE_OUTRANKED when the old entry is not liftable.
     * An IP ban on A against a new name-only ban on A is never subsumed, because the old one also
     * reaches the IP. Equal lengths count as covering.
     */
    static Replacing replacing(Entry existing, UUID target, String ip, Instant expires, boolean liftable) {
        UUID existingTarget = existing.punishment().target();
        String existingIp = existing.punishment().ipBased() ? existing.ip() : null;
        Instant existingExpires = existing.punishment().expires();
        boolean subsumes = covers(target, ip, existingTarget, existingIp) && lastsAsLong(expires, existingExpires);
        if (subsumes && liftable) return Replacing.REPLACE;
        if (covers(existingTarget, existingIp, target, ip) && lastsAsLong(existingExpires, expires)) {
            return liftable ? Replacing.REFUSE_LONGER : Replacing.REFUSE_OUTRANKED;
        }
        return Replacing.BOTH;
    }

    /** A target weight of 0 never outranks. */
    private static boolean outranks(XBConfig config, Power power, int weight) {
        // Requires weights to be enabled and a positive target weight; equal weight counts as
        // outranked, so staff cannot punish peers.
        return config.staffLimits().weights() && weight > 0 && power.weight() <= weight;
    }

    /**
     * Online snapshot entries overwrite indexed ones with the same id, so current permissions win;
     * the first exempt or outranking account throws.
     */
    private static void limitsOnIp(XBConfig config, Power power, String ip,
                                   List<Store.Account> indexed, List<Online> online) {
        XBConfig.Messages messages = config.messages();
        // Deduplicate accounts; online players override indexed ones.
        Map<UUID, Store.Account> accounts = new java.util.LinkedHashMap<>();
        for (Store.Account account : indexed) accounts.put(account.id(), account);
        for (Online player : online) {
            if (ip.equals(player.ip())) {
                accounts.put(player.id(), new Store.Account(
                        player.id(), player.name(), player.weight(), player.exempt()));
            }
        }
        for (Store.Account account : accounts.values()) {
            if (account.exempt()) throw new Refusal(messages.exempt(), Placeholders.text("player", account.name()));
            if (outranks(config, power, account.weight())) {
                throw new Refusal(messages.outranks(), Placeholders.text("player", account.name()));
            }
        }
    }

    /**
     * True when the first target and IP reach every restriction the second pair names. A null in
     * the second pair places no restriction.
     */
    private static boolean covers(UUID whose, String whereIp, UUID aboutWhom, String aboutIp) {
        return (aboutWhom == null || aboutWhom.equals(whose))
                && (aboutIp == null || aboutIp.equals(whereIp));
    }

    /**
     * null is permanent: a permanent expiry lasts as long as anything, a timed one never as long
     * as a permanent one, and equal instants count.
     */
    private static boolean lastsAsLong(Instant longer, Instant shorter) {
        return longer == null || shorter != null && !longer.isBefore(shorter);
    }

    private void firePunish(Entry entry) {
        // Without listeners the event is skipped entirely, including building the request.
        if (PunishEvent.getHandlerList().getRegisteredListeners().length == 0) return;
        Punishment p = entry.punishment();
        PunishRequest request = new PunishRequest(p.type(),
                p.target() == null ? new UUID(0, 0) : p.target(), p.reason(),
                p.expires() == null ? null : Duration.between(p.created(), p.expires()),
                p.staff(), p.staffName(), p.silent(), p.ipBased(), p.scope());
        PunishEvent event = new PunishEvent(request);
        Bukkit.getPluginManager().callEvent(event);
        // prepare runs inside thenApplyAsync, so this exception fails the punish future.
        if (event.isCancelled()) throw new CancellationException("Cancelled by a PunishEvent listener");
    }

    // ── apply ───────────────────────────────────────────────────────────

    public void applyMade(Entry entry, List<Long> replaced, boolean local, boolean extraSilent, CommandSender sender) {
        // Passes 0 warnings, so warn actions, which are keyed by count, find no action.
        applyMade(entry, replaced, local, extraSilent, sender, 0);
    }

    /** Add the entry to the live index, screen whoever is affected, then tell people. */
    public void applyMade(Entry entry, List<Long> replaced, boolean local, boolean extraSilent,
                          CommandSender sender, int warnings) {
        Store.Backend backend = plugin.store().backend();
        // Without a backend nothing is indexed, enforced or broadcast.
        if (backend == null) return;
        Active active = backend.active();
        // Replaced ids leave the index before the new entry is added, so lookups never see both.
        replaced.forEach(active::remove);
        active.add(entry);

        XBConfig config = config();
        Punishment punishment = entry.punishment();
        long now = System.currentTimeMillis();
        TagResolver tags = plugin.texts().of(entry, now);

        // Players are screened only on servers where the entry's scope applies, but the broadcast
        // below goes out regardless.
        if (entry.appliesOn(config.scopes().serverName())) {
            // Bans use the plugin's ban screen, kicks render the kick screen, and mutes and
            // warnings only send a message.
            for (Player player : affected(entry)) {
                switch (punishment.type()) {
                    case BAN -> kick(player, plugin.screen(entry, now));
                    case KICK -> kick(player, config.screens().kick().render(tags));
                    case MUTE -> config.screens().youWereMuted().send(player, tags);
                    case WARN -> config.screens().youWereWarned().send(player, tags);
                }
            }
        }

        XBConfig.Broadcasts broadcasts = config.broadcasts();
        Message message = switch (punishment.type()) {
            case BAN -> punishment.ipBased() ? broadcasts.ipBan() : broadcasts.ban();
            case KICK -> broadcasts.kick();
            case MUTE -> punishment.ipBased() ? broadcasts.ipMute() : broadcasts.mute();
            case WARN -> broadcasts.warn();
        };
        broadcast(message, tags, punishment.silent(), extraSilent, sender);
        // Warn actions run only for local warnings with a player target. The count comes from
        // the store, and the 0 from the short overload matches no action key.
        if (local && punishment.type() == PunishmentType.WARN && punishment.target() != null) {
            warnActions(punishment.targetName(), warnings);
        }
        if (PunishedEvent.getHandlerList().getRegisteredListeners().length > 0) {
            // The event's remote flag is the inverse of local.
            callAsync(new PunishedEvent(punishment, !local));
        }
    }

    /** Kick the players on this server affected by an active ban. */
    public void enforce(Entry entry) {
        // Only bans are enforced, and only while active and scoped to this server.
        if (entry.type() != PunishmentType.BAN) return;
        long now = System.currentTimeMillis();
        if (!entry.active(now) || !entry.appliesOn(config().scopes().serverName())) return;
        for (Player player : affected(entry)) kick(player, plugin.screen(entry, now));
    }

    /**
     * A player matches by UUID, or by session IP when the entry is IP-based and has an IP;
     * continue keeps each player from being added twice.
     */
    private List<Player> affected(Entry entry) {
        List<Player> victims = new java.util.ArrayList<>();
        UUID target = entry.punishment().target();
        boolean checkIp = entry.punishment().ipBased() && entry.ip() != null;
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.getUniqueId().equals(target)) { victims.add(player); continue; }
            if (checkIp && entry.ip().equals(plugin.sessions().ip(player.getUniqueId()))) victims.add(player);
        }
        return victims;
    }

    private void kick(Player player, Component screen) {
        // The kick runs on the player's own entity task, and isOnline is rechecked because the
        // player may leave before it runs.
        plugin.tasks().entity(player, () -> {
            if (player.isOnline()) {
                plugin.sessions().quietQuit(player.getUniqueId());
                player.kick(screen);
            }
        });
    }

    private void warnActions(String name, int count) {
        // Action keys are the warning count as a string, so the third warning looks up "3".
        XBConfig.WarnAction action = config().warnings().actions().get(Integer.toString(count));
        if (action == null || action.commands().isEmpty()) return;
        plugin.tasks().nextTick(() -> {
            for (String template : action.commands()) {
                // Each command replaces <player>, drops one leading slash, and runs as the console
                // on the next tick.
                String command = template.replace("<player>", name).strip();
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command.startsWith("/") ? command.substring(1) : command);
            }
        });
    }

    // ── revoke ──────────────────────────────────────────────────────────

    public record Revoke(PunishmentType type, UUID target, String targetName, String ip, Long id, String scope,
                         String reason, boolean silent, boolean extraSilent, UUID staff, String staffName,
                         Power power, CommandSender sender) {}

    /**
     * Candidates are found first and filtered by mayLift; each survivor is revoked in the store,
     * and the ones that succeed are applied.
     */
    public CompletableFuture<List<Entry>> revoke(Revoke request) {
        try { backend(); } catch (Refusal refusal) { return CompletableFuture.failedFuture(refusal); }
        return candidates(request).thenCompose(found -> {
            XBConfig.Messages messages = config().messages();
            if (found.isEmpty()) {
                // A lookup by id reports the id; otherwise the message depends on the type, and
                // every type other than ban and mute gets noWarnings.
                if (request.id() != null) throw new Refusal(messages.noSuchId(), Placeholders.text("id", request.id()));
                Message empty = switch (request.type()) {
                    case BAN -> messages.notBanned();
                    case MUTE -> messages.notMuted();
                    default -> messages.noWarnings();
                };
                throw new Refusal(empty, Placeholders.text("player", request.targetName()));
            }
            XBConfig config = config();
            List<Entry> liftable = found.stream()
                    .filter(entry -> mayLift(config, request.power(), request.staff(), entry)).toList();
            if (liftable.isEmpty()) {
                // The refusal describes the first candidate found, even when several exist.
                throw new Refusal(messages.cantLift(), plugin.texts().of(found.get(0), System.currentTimeMillis()));
            }
            // Without an id, a warning revoke lifts only the first liftable warning, in the order
            // the store returned them.
            if (request.type() == PunishmentType.WARN && request.id() == null) liftable = List.of(liftable.get(0));

            Removal removal = new Removal(request.staff(), request.staffName(), Instant.now(),
                    request.reason() == null ? "" : request.reason());
            List<CompletableFuture<Entry>> revoked = new java.util.ArrayList<>();
            for (Entry entry : liftable) {
                revoked.add(plugin.store().revoke(entry.id(), removal, request.silent(), request.extraSilent())
                        .thenApply(done -> done ? entry.revoked(removal) : null));
            }
            return CompletableFuture.allOf(revoked.toArray(CompletableFuture[]::new)).thenApply(ignored -> {
                // join does not block here, because allOf has already completed every future.
                List<Entry> removed = revoked.stream().map(CompletableFuture::join).filter(Objects::nonNull).toList();
                for (int i = 0; i < removed.size(); i++) {
                    // Only the first revoked entry is broadcast, so a multi-entry revoke produces
                    // one message; all of them are still unindexed.
                    applyRevoked(removed.get(i), true, request.silent(), request.extraSilent(), i == 0, request.sender());
                }
                return removed;
            });
        });
    }

    /** Whether the actor may lift the entry: it is their own, or its staff weight is not above theirs. */
    private static boolean mayLift(XBConfig config, Power power, UUID actor, Entry entry) {
        // Console actions (no power), override holders, and setups with weights disabled may lift
        // anything. Otherwise the author may always lift, and others need weight of at least the
        // entry's staff weight: weight 50 cannot lift an entry made at 80.
        if (power == null || power.override() || !config.staffLimits().weights()) return true;
        UUID author = entry.punishment().staff();
        return author != null && author.equals(actor) || power.weight() >= entry.staffWeight();
    }

    private CompletableFuture<List<Entry>> candidates(Revoke request) {
        long now = System.currentTimeMillis();
        PunishmentType type = request.type();
        if (request.id() != null) {
            // A lookup by id succeeds only when the entry exists, has the requested type and is
            // active now.
            return plugin.store().find(request.id()).thenApply(entry -> entry != null
                    && entry.type() == type && entry.active(now) ? List.of(entry) : List.of());
        }
        // Warnings are looked up by target alone, ignoring scope and IP.
        if (type == PunishmentType.WARN) return plugin.store().activeWarnings(request.target());
        // A null scope matches every scope. Otherwise the keyword is resolved and compared
        // case-insensitively.
        String scope = request.scope() == null ? null : scope(request.scope());
        return plugin.store().inForce(type, request.target(), request.ip())
                .thenApply(found -> found.stream()
                        .filter(entry -> scope == null || entry.punishment().scope().equalsIgnoreCase(scope))
                        .toList());
    }

    public void applyRevoked(Entry entry, boolean local, boolean silent,
                             boolean extraSilent, boolean broadcast, CommandSender sender) {
        Store.Backend backend = plugin.store().backend();
        // The entry leaves the live index even without a broadcast; a missing backend skips only
        // this step.
        if (backend != null) backend.active().remove(entry.id());
        XBConfig config = config();
        Punishment punishment = entry.punishment();
        if (punishment.type() == PunishmentType.MUTE && punishment.target() != null) {
            Player player = Bukkit.getPlayer(punishment.target());
            // Only an online, player-targeted mute triggers the unmute message to that player.
            if (player != null) config.screens().youWereUnmuted().send(player);
        }
        if (broadcast) {
            XBConfig.Broadcasts broadcasts = config.broadcasts();
            Message message = switch (punishment.type()) {
                case BAN -> broadcasts.unban();
                case MUTE -> broadcasts.unmute();
                default -> broadcasts.unwarn();
            };
            broadcast(message, TagResolver.resolver(plugin.texts().of(entry, System.currentTimeMillis()),
                    Placeholders.text("staff", punishment.removal() == null ? "?" : punishment.removal().staffName())),
                    silent, extraSilent, sender);
        }
        if (RevokedEvent.getHandlerList().getRegisteredListeners().length > 0) {
            callAsync(new RevokedEvent(punishment, !local));
        }
    }

    // ── broadcast ───────────────────────────────────────────────────────

    /**
     * Send a broadcast about a punishment. {@code extraSilent} hides the message
     * from staff; a player sender who did not receive it still gets it.
     */
    public void broadcast(Message source, TagResolver tags, boolean silent, boolean extraSilent, CommandSender sender) {
        // An empty message sends nothing, not even to the console.
        if (source.isEmpty()) return;
        String prefix = silent || extraSilent ? config().broadcasts().silentPrefix() : "";
        String template = source.template();
        // A leading <prefix> tag stays first and the silent prefix goes right after it. With
        // prefix "[S] ", the template "<prefix>A was banned" becomes "<prefix>[S] A was banned".
        Message message = prefix.isEmpty() ? source
                : template.startsWith("<prefix>")
                ? Message.of("<prefix>" + prefix + template.substring("<prefix>".length()))
                : Message.of(prefix + template);
        // Rendering and sending run on the global task, and the console always gets the message.
        plugin.tasks().global(() -> {
            Component rendered = message.chat(tags);
            Bukkit.getConsoleSender().sendMessage(rendered);
            // Non-player senders count as served, since the console line above already reached
            // them.
            boolean senderGotIt = !(sender instanceof Player);
            if (!extraSilent) {
                String permission = silent ? NOTIFY_SILENT : NOTIFY_BROADCAST;
                for (Player player : Bukkit.getOnlinePlayers()) {
                    if (player.hasPermission(permission)) {
                        player.sendMessage(rendered);
                        // Marks the sender as served when they held the permission, so they are
                        // not sent a second copy below.
                        senderGotIt |= player == sender;
                    }
                }
            }
            // An online player sender who did not get the broadcast, because of extraSilent or a
            // missing permission, still receives it.
            if (!senderGotIt && sender instanceof Player player && player.isOnline()) {
                player.sendMessage(rendered);
            }
        });
    }

    /** Fire the event off the main thread. */
    private void callAsync(Event event) {
        // On the primary thread the event is handed to an async task; on any other thread it is
        // called directly.
        if (Bukkit.isPrimaryThread()) {
            plugin.tasks().async(() -> Bukkit.getPluginManager().callEvent(event));
        } else {
            Bukkit.getPluginManager().callEvent(event);
        }
    }
}
