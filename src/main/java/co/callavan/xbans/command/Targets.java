package co.callavan.xbans.command;

import co.callavan.xbans.Refusal;
import co.callavan.xbans.XBans;
import co.callavan.xbans.config.XBConfig;
import co.callavan.xbans.core.player.Profiles;
import co.callavan.xbans.core.text.Placeholders;
import co.callavan.xbans.ip.IpKeys;
import co.callavan.xbans.storage.Store;

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/// Resolving what a command line names: a `#id`, a literal address, or a
/// player by UUID or name.
final class Targets {
    /// Who or what the command is about. `ip` is set for an address target,
    /// `punishment` when a `#id` was given.
    record Target(UUID id, String name, String ip, Long punishment) {}

    private final XBans xbans;

    Targets(XBans xbans) {
        this.xbans = xbans;
    }

    /// Resolves the input; `allowAddress` allows an address, `allowId` allows a `#id`.
    CompletableFuture<Target> resolve(String input, boolean allowAddress, boolean allowId) {
        XBConfig.Messages messages = xbans.config().messages();

        // Only a # followed by digits is a punishment id. A number too large for a long, such as
        // #99999999999999999999, fails parsing and is refused as an unknown id.
        if (allowId && input.startsWith("#") && input.length() > 1 && input.substring(1).chars().allMatch(Character::isDigit)) {
            try {
                // The name holds the raw #id text, because no player is known yet.
                return CompletableFuture.completedFuture(new Target(null, input, null, Long.parseLong(input.substring(1))));
            } catch (NumberFormatException e) {
                return CompletableFuture.failedFuture(new Refusal(messages.noSuchId(), Placeholders.text("id", input.substring(1))));
            }
        }

        // Addresses are checked before UUIDs and names, so an address is never looked up as a
        // player.
        if (IpKeys.looksLikeAddress(input)) {
            // Where addresses are not allowed, an address gets the same reply as an unknown
            // player.
            if (!allowAddress) return CompletableFuture.failedFuture(new Refusal(messages.neverJoined(), Placeholders.text("player", input)));
            if (!xbans.config().ips().enabled()) return CompletableFuture.failedFuture(new Refusal(messages.ipsOff()));
            Store.Backend backend = xbans.store().backend();
            if (backend == null) return CompletableFuture.failedFuture(new Refusal(messages.notReady()));
            if (!IpKeys.punishable(input)) return CompletableFuture.failedFuture(new Refusal(messages.badIp()));
            // The target carries the backend's key for the address, and its label is built from
            // that key rather than from the input.
            String key = backend.keys().key(input);
            return CompletableFuture.completedFuture(new Target(null, IpKeys.label(key), key, null));
        }

        // A UUID is tried before a name. If it has no profile, the input itself becomes the name.
        UUID id = uuid(input);
        if (id != null) return xbans.profiles().byId(id)
            .thenApply(found -> new Target(id, found.map(Profiles.Profile::name).orElse(input), null, null));

        // An invalid name is refused without any lookup.
        if (!Profiles.validName(input)) {
            return CompletableFuture.failedFuture(new Refusal(messages.neverJoined(), Placeholders.text("player", input)));
        }
        return xbans.profiles().byName(input).thenCompose(found -> found.isPresent()
            ? CompletableFuture.completedFuture(new Target(found.get().id(), found.get().name(), null, null))
            : fromOwnTable(input));
    }

    /// Looks the name up in the plugin's own records when no profile was found.
    private CompletableFuture<Target> fromOwnTable(String name) {
        XBConfig.Messages messages = xbans.config().messages();
        if (xbans.store().backend() == null) {
            return CompletableFuture.failedFuture(new Refusal(messages.neverJoined(), Placeholders.text("player", name)));
        }

        // A missing id throws a Refusal inside the future, so callers receive it wrapped in a
        // CompletionException.
        return xbans.store().idByName(name).thenApply(id -> {
            if (id == null) throw new Refusal(messages.neverJoined(), Placeholders.text("player", name));
            return new Target(id, name, null, null);
        });
    }

    /// Parses a UUID written with or without dashes; null for anything else.
    static UUID uuid(String input) {
        String canonical = input;
        // Thirty-two hex digits are split 8-4-4-4-12, so 0123456789abcdef0123456789abcdef becomes
        // 01234567-89ab-cdef-0123-456789abcdef.
        if (canonical.length() == 32 && canonical.chars().allMatch(c -> Character.digit(c, 16) >= 0)) {
            canonical = canonical.substring(0, 8) + "-" + canonical.substring(8, 12) + "-"
                + canonical.substring(12, 16) + "-" + canonical.substring(16, 20) + "-" + canonical.substring(20);
        }
        // UUID.fromString accepts shorter field widths, so only the full 36-character form is
        // passed to it.
        if (canonical.length() != 36) return null;
        try {
            return UUID.fromString(canonical);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /// The number in a `#id`, if the input is one.
    static Optional<Long> id(String input) {
        // This uses the same rule as resolve, and an overflowing number gives empty.
        if (input.startsWith("#") && input.length() > 1 && input.substring(1).chars().allMatch(Character::isDigit)) {
            try {
                return Optional.of(Long.parseLong(input.substring(1)));
            } catch (NumberFormatException e) {
                return Optional.empty();
            }
        }
        return Optional.empty();
    }
}
