package co.callavan.xbans.config;

import co.callavan.xbans.api.PunishmentType;
import co.callavan.xbans.core.config.ConfigSpec;
import co.callavan.xbans.core.db.NetworkSettings;
import co.callavan.xbans.core.db.StorageSettings;
import co.callavan.xbans.core.text.Message;
import co.callavan.xbans.model.Length;

import java.util.List;
import java.util.Map;

/**
 * The plug-in's config.yml. Each component is read from its name in kebab case, so
 * {@code staffLimits} is {@code staff-limits}; the shipped config.yml documents every key.
 */
public record XBConfig(Scopes scopes, StorageSettings storage, NetworkSettings network, Ips ips,
                       Punishing punishing, Map<String, Template> templates, StaffLimits staffLimits,
                       Warnings warnings, Mutes mutes, Lists lists, Commands commands, Screens screens,
                       Broadcasts broadcasts, Messages messages) {

    /** Reads config.yml, filling what it lacks from the shipped one. */
    public static final ConfigSpec<XBConfig> SPEC = ConfigSpec.of(XBConfig.class, "/config.yml")
            .with(Length.class, Length.CODEC)
            .with(Message.class, raw -> Message.of(raw.toString()));

    /** This server's name, and the scope a punishment gets when none is named. */
    public record Scopes(String serverName, DefaultScope defaultScope) {
        /** Every server, or this one only. */
        public enum DefaultScope { GLOBAL, LOCAL }
    }

    /** Whether addresses are kept, and whether they are stored hashed. */
    public record Ips(boolean enabled, boolean hash) {}

    /** The reason given when none is typed, and whether punishments are quiet unless -p is given. */
    public record Punishing(String defaultReason, boolean silentByDefault) {}

    /**
     * A named punishment: its type, reason and ladder of lengths, one rung further for each earlier
     * use within {@code expireLadder} (permanent: every earlier use counts).
     */
    public record Template(PunishmentType type, String reason, List<Length> ladder, Length expireLadder,
                           boolean ip, boolean silent, String permission) {
        /** The permission that lets staff use the template: its own, or {@code xbans.template.<name>}. */
        public String permissionFor(String name) {
            return permission.isBlank() ? "xbans.template." + name : permission;
        }
    }

    /** Whether staff weights count, and the longest bans and mutes each group may give. */
    public record StaffLimits(boolean weights, Map<String, Limit> groups) {}

    /** The caps of the staff holding {@code permission}; permanent means no cap. */
    public record Limit(String permission, Length ban, Length mute) {}

    /** How long a warning lasts when no length is typed, and the commands run at warning counts. */
    public record Warnings(Length defaultDuration, Map<String, WarnAction> actions) {}

    /** Console commands run when a player reaches a number of warnings; {@code <player>} is their name. */
    public record WarnAction(List<String> commands) {}

    /** What else a mute blocks besides chat. */
    public record Mutes(boolean blockSigns, boolean blockBooks, boolean blockAnvils) {}

    /** Lines per page and the date format of the lists. */
    public record Lists(int perPage, String dateFormat) {}

    /** Whether a command is registered, and the permission it needs. */
    public record Cmd(boolean enabled, String permission) {}

    /** One entry per command. */
    public record Commands(Cmd ban, Cmd tempban, Cmd ipban, Cmd tempipban, Cmd mute, Cmd tempmute,
                           Cmd ipmute, Cmd tempipmute, Cmd warn, Cmd kick, Cmd unban, Cmd unmute,
                           Cmd unwarn, Cmd history, Cmd staffhistory, Cmd checkban, Cmd checkmute,
                           Cmd warnings, Cmd banlist, Cmd mutelist, Cmd prunehistory, Cmd alts,
                           Cmd iphistory) {}

    /** What the punished player sees: the login and kick screens and the chat notices. */
    public record Screens(Message ban, Message tempBan, Message ipBan, Message kick, Message youWereMuted,
                          Message youWereWarned, Message youWereUnmuted, String appealLink) {}

    /**
     * What staff are told; {@code silentPrefix} leads quiet ones, and {@code permanently} or
     * {@code forTime} ({@code <time>}) fill {@code <duration>}.
     */
    public record Broadcasts(Message ban, Message ipBan, Message mute, Message ipMute, Message warn,
                             Message kick, Message unban, Message unmute, Message unwarn, Message altJoin,
                             String silentPrefix, String permanently, String forTime) {}

    /** Replies to commands and notices. */
    public record Messages(String prefix, Message reloaded, Errors error, Message notReady, Message failed,
                           Message cancelled, Message neverJoined, Message badIp, Message badDuration,
                           Message ipsOff, Message noSuchId, Message scopeNoPermission,
                           Message extraSilentNoPermission, Message templateNoPermission,
                           Message tempPermanent, Message overLimit, Message exempt, Message outranks,
                           Message noIp, Message alreadyBanned, Message alreadyMuted, Message cantLift,
                           Message notBanned, Message notMuted, Message noWarnings, Message muted,
                           Message bannedJoin, Message historyHeader, Message staffHistoryHeader,
                           Message historyEmpty, Message historyLine, Message footer, Message check,
                           Message checkNone, Message warningsHeader, Message warningsNone,
                           Message banlistHeader, Message mutelistHeader, Message listEmpty,
                           Message pruneConfirm, Message pruned, Message altsHeader, Message altsLine,
                           Message altsNone, AltStates altStates, Message ipHistoryHeader,
                           Message ipHistoryLine, Message ipHistoryNone, TypeWords types,
                           StatusWords status, ImportMessages imports) {}

    /** The framework's replies. */
    public record Errors(Message noPermission, Message playersOnly, Message notOnline, Message notNumber,
                         Message usage, Message failed, Message reloadFailed) {}

    /** The {@code <state>} of an account in /alts (MiniMessage). */
    public record AltStates(String banned, String muted, String online, String offline) {}

    /** The {@code <type>} of a punishment in the lists (MiniMessage). */
    public record TypeWords(String ban, String ipBan, String mute, String ipMute, String warn, String kick) {}

    /** The {@code <status>} of a punishment in the lists (MiniMessage; {@code <time>}, {@code <staff>}). */
    public record StatusWords(String active, String ended, String revoked, String kick) {}

    /** Replies of /xbans import. */
    public record ImportMessages(Message unknownSource, Message running, Message started, Message counted,
                                 Message wildcards, Message failed, Message done) {}
}
