/*
 * Registers the alts and iphistory lookup commands when IP tracking is enabled, each behind its
 * own config switch. Each command resolves its target asynchronously, queries the store, builds a
 * paged list of chat lines, and hands delivery to the sender's task. Any failure along that chain
 * is reported through PunishCommands.fail. The alt-notification permission is registered only on
 * the same enabled path.
 */
package co.callavan.xbans.command;

import co.callavan.xbans.XBans;
import co.callavan.xbans.config.XBConfig;
import co.callavan.xbans.core.Setup;
import co.callavan.xbans.core.command.CommandSpec;
import co.callavan.xbans.core.command.Completions;
import co.callavan.xbans.core.text.ChatPages;
import co.callavan.xbans.core.text.Placeholders;
import co.callavan.xbans.ip.IpKeys;
import co.callavan.xbans.storage.Store;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.Tag;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.permissions.PermissionDefault;

/**
 * The ip-side lookups. {@code /alts <player|ip>} lists the accounts that share an
 * IP with a player, each name footed with its state: banned, muted, online or
 * offline. {@code /iphistory <player>} shows the IPs someone has joined from.
 */

public final class IpCommands {

    /**
     * This class holds only static registration and reply helpers.
     */
    private IpCommands() {}

    public static void register(Setup setup, XBans xbans, XBConfig config) {
        // Returning here skips both commands and also the notify permission registered at the end.
        if (!config.ips().enabled()) return;
        // Both commands share one resolver, which turns a name or IP argument into a subject.
        Targets targets = new Targets(xbans);

        if (config.commands().alts().enabled()) {
            setup.command(CommandSpec.named("alts", config.commands().alts())
                    .description("Accounts that share an IP with a player.")
                    .usage("/alts <player|ip> [page]")
                    .completes((sender, args) -> args.length == 1
                            ? Completions.players(sender, args[0]) : List.of())
                    .executes(invocation -> {
                        String target = invocation.arg(0);
                        if (target == null) throw invocation.usage();
                        // The page defaults to 1 when no second argument is given. Otherwise it is
                        // read as an integer within the bounds passed here.
                        int page = invocation.arg(1) == null ? 1
                                : invocation.integer(1, 1, 999999);
                        CommandSender sender = invocation.sender();
                        // The subject's id and IP both go to the alts query. The subject's own
                        // account is then filtered out, so the list holds only other accounts. For
                        // example, a result of the target plus two others shows a count of 2.
                        targets.resolve(target, true, false).thenCompose(subject ->
                                        xbans.store().alts(subject.id(), subject.ip())
                                                .thenAccept(uses -> altsReply(xbans, sender, subject.name(), target,
                                                        uses.stream().filter(use -> !use.id()
                                                                .equals(subject.id())).toList(), page)))
                                .whenComplete((ignored, error) -> {
                                    // Because the steps are chained with thenCompose, a failure in
                                    // resolving, in the store query or in building the reply all
                                    // reaches this handler.
                                    if (error != null) PunishCommands.fail(xbans, sender, error);
                                });
                    }));
        }

        if (config.commands().iphistory().enabled()) {
            setup.command(CommandSpec.named("iphistory", config.commands().iphistory())
                    .description("The IPs a player has joined from.")
                    .usage("/iphistory <player> [page]")
                    .completes((sender, args) -> args.length == 1
                            ? Completions.players(sender, args[0]) : List.of())
                    .executes(invocation -> {
                        String target = invocation.arg(0);
                        if (target == null) throw invocation.usage();
                        int page = invocation.arg(1) == null ? 1
                                : invocation.integer(1, 1, 999999);
                        CommandSender sender = invocation.sender();
                        // Here the resolver is called with false as its second flag, unlike alts,
                        // and only the subject id is passed to the store.
                        targets.resolve(target, false, false).thenCompose(subject ->
                                        xbans.store().ipHistory(subject.id())
                                .thenAccept(uses -> {
                                    XBConfig.Messages messages = xbans.config().messages();
                                    List<Component> lines = new ArrayList<>();
                                    // An empty history gets a single "none" line instead of a
                                    // header with a count of zero.
                                    if (uses.isEmpty()) {
                                        lines.add(messages.ipHistoryNone().chat(
                                                Placeholders.text("player", subject.name())));
                                    } else {
                                        // Paging uses the configured per-page size. The header
                                        // count below is the total number of uses, not the size of
                                        // this page.
                                        ChatPages.Page<Store.IpUse> pageData = ChatPages.of(uses, page,
                                                xbans.config().lists().perPage());
                                        lines.add(messages.ipHistoryHeader().chat(
                                                Placeholders.text("player", subject.name()),
                                                Placeholders.text("count", uses.size())));
                                        // The first and last times are stored as epoch
                                        // milliseconds and are formatted as dates. The footer's
                                        // command template keeps the {page} token so that each
                                        // page link reruns the same lookup.
                                        lines.addAll(ChatPages.lines(pageData, use ->
                                                        messages.ipHistoryLine().chat(
                                                                Placeholders.text("ip", IpKeys.shown(use.ip())),
                                                                Placeholders.text("first",
                                                                        xbans.texts().date(Instant.ofEpochMilli(use.first()))),
                                                                Placeholders.text("last",
                                                                        xbans.texts().date(Instant.ofEpochMilli(use.last())))),
                                                messages.footer(),
                                                "/xbans:iphistory " + subject.name() + " {page}"));
                                    }
                                    // The lines are built on the completion thread, but sending
                                    // them is handed to the task helper for this sender.
                                    xbans.tasks().sender(sender, () -> lines.forEach(sender::sendMessage));
                                }))
                                .whenComplete((ignored, error) -> {
                                    if (error != null) PunishCommands.fail(xbans, sender, error);
                                });
                    }));
        }

        // Permission for alt notifications, granted to ops by default.
        setup.permission("xbans.notify.alts", PermissionDefault.OP);
    }

    /** The alts list, each name footed with its status. */
    private static void altsReply(XBans xbans, CommandSender sender, String target, String query,
                                  List<Store.IpUse> alts, int page) {
        // The backend may be null, and in that case the ban and mute checks are skipped entirely.
        XBConfig.Messages messages = xbans.config().messages();
        Store.Backend backend = xbans.store().backend();
        String server = xbans.config().scopes().serverName();
        // One timestamp is taken for the whole list, so every alt is checked for active
        // punishments at the same instant.
        long now = System.currentTimeMillis();
        List<Component> lines = new ArrayList<>();
        if (alts.isEmpty()) {
            lines.add(messages.altsNone().chat(Placeholders.text("player", target)));
        } else {
            XBConfig.AltStates states = messages.altStates();
            ChatPages.Page<Store.IpUse> pageData = ChatPages.of(alts, page, xbans.config().lists().perPage());
            // The header names the resolved player, while the footer link below uses the raw
            // query. Paging after an IP lookup therefore repeats the IP lookup.
            lines.add(messages.altsHeader().chat(
                    Placeholders.text("player", target),
                    Placeholders.text("count", alts.size())));
            lines.addAll(ChatPages.lines(pageData, alt -> {
                String state;
                // The states are checked in order of precedence: banned, then muted, then online,
                // then offline. A banned player who is online shows as banned, and only an
                // unpunished alt can show online or offline.
                if (backend != null && backend.active().ban(alt.id(), null, server, now) != null) {
                    state = states.banned();
                } else if (backend != null && backend.active().mute(alt.id(), null, server, now) != null) {
                    state = states.muted();
                } else if (Bukkit.getPlayer(alt.id()) != null) {
                    state = states.online();
                } else {
                    state = states.offline();
                }
                // The state text is parsed as MiniMessage, so configured state strings can carry
                // formatting. It is inserted into the line as a self-closing tag.
                return messages.altsLine().chat(
                        Placeholders.text("name", alt.name()),
                        TagResolver.resolver("state", Tag.selfClosingInserting(
                                MiniMessage.miniMessage().deserialize(state))));
            }, messages.footer(), "/xbans:alts " + query + " {page}"));
        }
        // The lines are delivered through the same sender task as iphistory rather than directly
        // from the lookup thread.
        xbans.tasks().sender(sender, () -> lines.forEach(sender::sendMessage));
    }
}
