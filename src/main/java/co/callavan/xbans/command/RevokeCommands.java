/*
 * Registers /unban, /unmute and /unwarn when each one is enabled, together with the override
 * permission, and all three share one Targets instance. A run parses its words without templates
 * and checks the scope and extra-silent permissions the same way the punish commands do. It then
 * resolves the target, which may be a #id, and hands a Punisher.Revoke to the punisher; any
 * failure goes through PunishCommands.fail. For bans and mutes, completion suggests names that
 * have an active punishment of that type.
 */
package co.callavan.xbans.command;

import co.callavan.xbans.Power;
import co.callavan.xbans.Punisher;
import co.callavan.xbans.XBans;
import co.callavan.xbans.api.PunishmentType;
import co.callavan.xbans.config.XBConfig;
import co.callavan.xbans.core.Setup;
import co.callavan.xbans.core.command.CommandSpec;
import co.callavan.xbans.core.command.Completions;
import co.callavan.xbans.core.command.Invocation;
import co.callavan.xbans.storage.Store;

import java.util.List;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.permissions.PermissionDefault;

/** {@code /unban}, {@code /unmute}, {@code /unwarn} — the revocation half. */
public final class RevokeCommands {
    private RevokeCommands() {}

    public static void register(Setup setup, XBans xbans, XBConfig config) {
        Targets targets = new Targets(xbans);
        command(setup, xbans, targets, "unban", PunishmentType.BAN, config.commands().unban());
        command(setup, xbans, targets, "unmute", PunishmentType.MUTE, config.commands().unmute());
        command(setup, xbans, targets, "unwarn", PunishmentType.WARN, config.commands().unwarn());
        // The override permission defaults to operators.
        setup.permission(Punisher.OVERRIDE, PermissionDefault.OP);
    }

    private static void command(Setup setup, XBans xbans, Targets targets,
                                String name, PunishmentType type, XBConfig.Cmd cmd) {
        if (!cmd.enabled()) return;
        String noun = switch (type) {
            case BAN -> "ban";
            case MUTE -> "mute";
            // Any type other than BAN or MUTE reads as the newest warning; from register, only
            // WARN reaches this branch.
            default -> "newest warning";
        };
        setup.command(CommandSpec.named(name, cmd)
            .description("Revoke a player's " + noun + ".")
            .usage("/" + name + " <player" + (type == PunishmentType.WARN ? "" : "|ip") + "|#id> [-s] [server:<name>] [reason]")
            .completes((sender, raw) -> raw.length == 1
                ? completeTargets(xbans, sender, type, raw[0])
                : Completions.matching(raw[raw.length - 1], List.of("-s")))
            .executes(invocation -> run(xbans, targets, type, invocation)));
    }

    private static void run(XBans xbans, Targets targets, PunishmentType type, Invocation invocation) {
        XBConfig config = xbans.config();
        CommandSender sender = invocation.sender();

        String[] words = new String[invocation.size()];
        for (int i = 0; i < words.length; i++) words[i] = invocation.arg(i);
        // Revocations take no templates.
        Args args = Args.parse(words, false, word -> false);
        // A null result from parse means the words could not be parsed, so the usage text is
        // shown.
        if (args == null) throw invocation.usage();

        if (args.scope() != null && !sender.hasPermission(PunishCommands.SCOPE_PERMISSION)) {
            config.messages().scopeNoPermission().send(sender);
            return;
        }
        if (args.extraSilent() && !sender.hasPermission(PunishCommands.EXTRA_SILENT_PERMISSION)) {
            config.messages().extraSilentNoPermission().send(sender);
            return;
        }

        // Same quiet rule as the punish commands: an explicit silent flag wins, otherwise
        // silentByDefault applies unless the public flag is given.
        boolean quiet = args.silent() || (config.punishing().silentByDefault() && !args.publicFlag());
        UUID senderId = sender instanceof Player player ? player.getUniqueId() : null;
        Power power = Power.of(sender, config.staffLimits());
        String senderName = sender instanceof Player player ? player.getName() : "Console";

        // Warnings cannot be revoked by address; any revocation accepts a #id.
        targets.resolve(args.target(), type != PunishmentType.WARN, true)
            .thenCompose(target -> xbans.punisher().revoke(new Punisher.Revoke(
                type, target.id(), target.name(), target.ip(), target.punishment(),
                args.scope(), args.reason(), quiet, args.extraSilent(),
                senderId, senderName, power, sender)))
            .whenComplete((removed, failure) -> {
                // The removed value is ignored here; only a failure produces a reply, through the
                // shared fail handler.
                if (failure != null) PunishCommands.fail(xbans, sender, failure);
            });
    }

    /**
     * Up to 50 names with an active punishment of the type.
     *
     * <p>Warnings, or a missing backend, fall back to player names.
     */
    private static List<String> completeTargets(XBans xbans, CommandSender sender, PunishmentType type, String word) {
        // With no backend, there is nothing to list active names from.
        Store.Backend backend = xbans.store().backend();
        if (type != PunishmentType.WARN && backend != null) {
            // At most 50 names are fetched, with the current time passed as the reference point
            // for what counts as active.
            return Completions.matching(word, backend.active().names(type, System.currentTimeMillis(), 50));
        }
        return Completions.players(sender, word);
    }
}
