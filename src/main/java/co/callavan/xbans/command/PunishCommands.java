/*
 * Registers up to ten punishment commands from a table that pairs each command kind with its
 * config section, and declares the permissions those commands check. A command is skipped when its
 * config disables it, and an IP command is also skipped while IP tracking is off. When a command
 * runs, it parses its words into Args and then checks the duration, scope, extra-silent, template
 * and IP permissions in that order. It then resolves the first word through Targets and hands a
 * Punisher.Request to the punisher asynchronously. Any failure in that chain reaches fail, which
 * RevokeCommands also uses, so both halves reply and log the same way. Tab completion offers
 * player names first, then flags, durations, templates and scopes.
 */
package co.callavan.xbans.command;

import co.callavan.xbans.Power;
import co.callavan.xbans.Punisher;
import co.callavan.xbans.Refusal;
import co.callavan.xbans.XBans;
import co.callavan.xbans.api.PunishmentType;
import co.callavan.xbans.config.XBConfig;
import co.callavan.xbans.core.Setup;
import co.callavan.xbans.core.command.CommandFailure;
import co.callavan.xbans.core.command.CommandSpec;
import co.callavan.xbans.core.command.Completer;
import co.callavan.xbans.core.command.Completions;
import co.callavan.xbans.core.command.Invocation;
import co.callavan.xbans.core.text.Placeholders;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletionException;
import java.util.logging.Level;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.permissions.PermissionDefault;

/**
 * {@code /ban}, {@code /tempban}, {@code /mute}, {@code /warn}, {@code /kick},
 * and the IP and temporary variants of bans and mutes.
 */
public final class PunishCommands {
    /// Lets the sender name a server scope.
    public static final String SCOPE_PERMISSION = "xbans.scope";

    /// Lets the sender use the extra-silent flag.
    public static final String EXTRA_SILENT_PERMISSION = "xbans.extrasilent";

    private PunishCommands() {}

    /**
     * What one of the ten commands does.
     *
     * @param temp the command needs a duration or a template
     * @param ip   the command targets an address
     */
    private record Kind(String name, PunishmentType type, boolean temp, boolean ip) {}

    /**
     * One Targets instance is shared by every executor registered here. The executors read config
     * from xbans when they run, so the config passed in is used only for registration.
     */
    public static void register(Setup setup, XBans xbans, XBConfig config) {
        XBConfig.Commands commands = config.commands();
        Targets targets = new Targets(xbans);

        // Kick and warn entries never set temp or ip, so only ban and mute have the IP and
        // temporary variants.
        for (var entry : List.of(
                Map.entry(new Kind("ban", PunishmentType.BAN, false, false), commands.ban()),
                Map.entry(new Kind("tempban", PunishmentType.BAN, true, false), commands.tempban()),
                Map.entry(new Kind("ipban", PunishmentType.BAN, false, true), commands.ipban()),
                Map.entry(new Kind("tempipban", PunishmentType.BAN, true, true), commands.tempipban()),
                Map.entry(new Kind("mute", PunishmentType.MUTE, false, false), commands.mute()),
                Map.entry(new Kind("tempmute", PunishmentType.MUTE, true, false), commands.tempmute()),
                Map.entry(new Kind("ipmute", PunishmentType.MUTE, false, true), commands.ipmute()),
                Map.entry(new Kind("tempipmute", PunishmentType.MUTE, true, true), commands.tempipmute()),
                Map.entry(new Kind("warn", PunishmentType.WARN, false, false), commands.warn()),
                Map.entry(new Kind("kick", PunishmentType.KICK, false, false), commands.kick()))) {
            Kind kind = entry.getKey();
            XBConfig.Cmd cmd = entry.getValue();
            // A disabled command gets no spec, description or completer at all.
            if (!cmd.enabled()) continue;
            // IP commands are only registered while IP tracking is enabled.
            if (kind.ip() && !config.ips().enabled()) continue;

            setup.command(CommandSpec.named(kind.name(), cmd)
                .description(description(kind))
                .usage(usage(kind))
                .completes(completer(xbans, kind))
                .executes(invocation -> run(xbans, targets, kind, invocation)));
        }

        setup.permission(SCOPE_PERMISSION, PermissionDefault.OP);
        setup.permission(EXTRA_SILENT_PERMISSION, PermissionDefault.OP);

        // Broadcast notices default to everyone and silent notices to operators. Exemption
        // defaults to no one, so it must be granted explicitly.
        setup.permission(Punisher.NOTIFY_BROADCAST, PermissionDefault.TRUE);
        setup.permission(Punisher.NOTIFY_SILENT, PermissionDefault.OP);
        setup.permission(Power.EXEMPT, PermissionDefault.FALSE);

        // Every staff-limit group permission defaults to false, so a sender belongs to a group
        // only once granted its permission.
        for (XBConfig.Limit limit : config.staffLimits().groups().values()) {
            setup.permission(limit.permission(), PermissionDefault.FALSE);
        }
        setup.permission(Power.BYPASS_TEMPLATES, PermissionDefault.FALSE);

        // Each template has its own permission.
        config.templates().forEach((name, template) ->
            setup.permission(template.permissionFor(name), PermissionDefault.OP));
    }

    /**
     * Example: kind tempipmute has type MUTE with ip and temp set, which gives "IP-mute a player
     * for a while.".
     */
    private static String description(Kind kind) {
        String subject = switch (kind.type()) {
            case BAN -> kind.ip() ? "IP-ban" : "Ban";
            case MUTE -> kind.ip() ? "IP-mute" : "Mute";
            case WARN -> "Warn";
            case KICK -> "Kick";
        };
        return subject + " a player" + (kind.temp() ? " for a while." : ".");
    }

    /**
     * Temporary kinds show the duration as required, which matches the check in run. Non-temporary
     * kinds show it as optional.
     */
    private static String usage(Kind kind) {
        String target = kind.ip() ? "<player|ip>" : "<player>";
        return switch (kind.type()) {
            case WARN -> "/warn <player> [-s] [duration] [template] [reason]";
            case KICK -> "/kick <player> [-s] [reason]";
            default -> "/" + kind.name() + " " + target + " [-s] "
                + (kind.temp() ? "<duration>" : "[duration]") + " [server:<name>] [template] [reason]";
        };
    }

    /**
     * Every check before the target lookup runs on the calling thread and either replies directly
     * or throws. Everything from the lookup onward completes asynchronously.
     */
    private static void run(XBans xbans, Targets targets, Kind kind, Invocation invocation) {
        XBConfig config = xbans.config();
        XBConfig.Messages messages = config.messages();
        CommandSender sender = invocation.sender();

        // The words are copied into a mutable array because a kick later overwrites the first word
        // with the online player's UUID.
        String[] words = new String[invocation.size()];
        for (int i = 0; i < words.length; i++) words[i] = invocation.arg(i);

        // Kicks are the only type left out, so they never recognise a template word.
        boolean templated = kind.type() == PunishmentType.BAN || kind.type() == PunishmentType.MUTE
            || kind.type() == PunishmentType.WARN;
        // The predicate accepts a word only if it names a template of this command's type,
        // ignoring case. A null result from parse means the words could not be parsed, and the
        // usage text is shown.
        Args args = Args.parse(words, templated, word -> templateFor(config, word, kind.type()) != null);
        if (args == null) throw invocation.usage();

        // A duration word that failed to parse is echoed back as the input placeholder, and
        // nothing is punished.
        if (args.badLength() != null) {
            messages.badDuration().send(sender, Placeholders.text("input", args.badLength()));
            return;
        }

        // Temporary commands need a non-permanent duration or a template.
        if (kind.temp() && (args.length() == null || args.length().permanent()) && args.template() == null) {
            // Example: "/tempban Steve perm", or a tempban with no duration and no matching
            // template, ends here with the usage text.
            throw invocation.usage();
        }

        // Permission checks come before the target is resolved.
        if (args.scope() != null && !sender.hasPermission(SCOPE_PERMISSION)) {
            messages.scopeNoPermission().send(sender);
            return;
        }
        if (args.extraSilent() && !sender.hasPermission(EXTRA_SILENT_PERMISSION)) {
            messages.extraSilentNoPermission().send(sender);
            return;
        }
        // The named template's own permission is checked before any lookup, so an unpermitted
        // template never reaches the punisher.
        if (args.template() != null) {
            XBConfig.Template template = config.templates().get(args.template());
            if (!sender.hasPermission(template.permissionFor(args.template()))) {
                messages.templateNoPermission().send(sender, Placeholders.text("template", args.template()));
                return;
            }
        }

        // A punishment targets an address either because the command is an IP kind or because Args
        // reports the ip flag on a ban or mute. Warnings and kicks ignore that flag, so /ban with
        // the flag becomes an IP ban.
        boolean ipPunish = kind.ip() || (args.ip() && templated && kind.type() != PunishmentType.WARN);
        if (ipPunish && !config.ips().enabled()) {
            messages.ipsOff().send(sender);
            return;
        }
        if (ipPunish && args.ip() && !sender.hasPermission(kind.type() == PunishmentType.BAN
            ? config.commands().ipban().permission() : config.commands().ipmute().permission())) {
            // The IP flag needs the permission of the matching IP command.
            throw new CommandFailure(messages.error().noPermission());
        }

        // A kick targets an online player, resolved here to their UUID.
        if (kind.type() == PunishmentType.KICK) words[0] = invocation.target(0, "").getUniqueId().toString();

        // An explicit silent flag always wins. Otherwise the silentByDefault setting applies
        // unless the public flag is given. Example: with silentByDefault on, no flags means quiet,
        // and the public flag means broadcast.
        boolean quiet = args.silent() || (config.punishing().silentByDefault() && !args.publicFlag());
        // Power and the online view are computed before the asynchronous lookup starts.
        Power power = Power.of(sender, config.staffLimits());
        // The console has no UUID, so its sender id is null and its name is recorded as "Console".
        UUID senderId = sender instanceof Player player ? player.getUniqueId() : null;
        String senderName = sender instanceof Player player ? player.getName() : "Console";
        var online = xbans.punisher().online(power);

        // Addresses are accepted only when ipPunish is set, and a #id is never accepted here. As a
        // result, target.ip() can be non-null only for an IP punishment.
        targets.resolve(words[0], ipPunish, false).thenCompose(target -> xbans.punisher().punish(new Punisher.Request(
            kind.type(), target.id(), target.name(), target.ip(), ipPunish || target.ip() != null,
            args.length(), args.reason(), args.template(), args.scope(), quiet, args.extraSilent(),
            senderId, senderName, power, sender, false, online, kind.temp())
        )).whenComplete((punishment, failure) -> {
            // The resulting punishment is not used here; this method replies only when the chain
            // fails.
            if (failure != null) fail(xbans, sender, failure);
        });
    }

    /// Tells the sender why a command failed, logging unexpected errors.
    static void fail(XBans xbans, CommandSender sender, Throwable failure) {
        // Refusal.of picks out a refusal that carries its own message. A CompletionException
        // wrapper from the future chain is unwrapped once so the checks below see the real cause.
        XBConfig.Messages messages = xbans.config().messages();
        Refusal refused = Refusal.of(failure);
        Throwable cause = failure instanceof CompletionException && failure.getCause() != null
            ? failure.getCause() : failure;
        // The reply is sent through the sender's task scheduler.
        xbans.tasks().sender(sender, () -> {
            // The checks run in order. A refusal sends its own message, a cancellation sends the
            // cancelled notice, and an IllegalStateException while the store has no backend sends
            // not-ready. Anything else is logged at SEVERE with its stack trace, and the generic
            // failure message is sent.
            if (refused != null) refused.send(sender);
            else if (cause instanceof CancellationException) messages.cancelled().send(sender);
            // The store has no backend yet.
            else if (cause instanceof IllegalStateException && xbans.store().backend() == null)
                messages.notReady().send(sender);
            else {
                xbans.getLogger().log(Level.SEVERE, "A command by " + sender.getName() + " failed", cause);
                messages.failed().send(sender);
            }
        });
    }

    /// The template of that name, if there is one and it is of the given type.
    static XBConfig.Template templateFor(XBConfig config, String word, PunishmentType type) {
        // The ROOT lowercase means "Spam" finds a template keyed "spam". A template of another
        // type yields null, so /mute never accepts a ban template.
        XBConfig.Template template = config.templates().get(word.toLowerCase(Locale.ROOT));
        return template != null && template.type() == type ? template : null;
    }

    private static Completer completer(XBans xbans, Kind kind) {
        return (sender, raw) -> {
            // Only the last word is completed; earlier words affect the candidates only through
            // how many of them there are.
            String word = raw[raw.length - 1];
            // The first word is the player.
            if (raw.length == 1) return Completions.players(sender, word);
            List<String> candidates = new ArrayList<>(List.of("-s", "-p"));
            if (sender.hasPermission(EXTRA_SILENT_PERMISSION)) candidates.add("-S");
            // Kicks take no duration, template or scope, so they offer flags only.
            if (kind.type() == PunishmentType.KICK) return Completions.matching(word, candidates);

            // Durations are offered only right after the player. Temporary kinds leave out "perm"
            // because run rejects a permanent length without a template.
            if (raw.length == 2) {
                candidates.addAll(kind.temp() ? List.of("1h", "1d", "7d", "30d") : List.of("1h", "1d", "7d", "30d", "perm"));
            }
            // Only the templates of this type that the sender may use.
            xbans.config().templates().forEach((name, template) -> {
                if (template.type() == kind.type() && sender.hasPermission(template.permissionFor(name))) {
                    candidates.add(name);
                }
            });
            // Warnings get no scope candidates, which matches their usage line having no server
            // part.
            if (sender.hasPermission(SCOPE_PERMISSION) && kind.type() != PunishmentType.WARN) {
                candidates.add("server:" + xbans.config().scopes().serverName());
                candidates.add("server:global");
            }
            return Completions.matching(word, candidates);
        };
    }
}
