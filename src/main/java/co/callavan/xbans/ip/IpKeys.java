package co.callavan.xbans.ip;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * IP addresses as the punishment database sees them: reduced to an HMAC keyed with a
 * per-install salt, or plain when hashing isn't wanted.
 *
 * The salt is random, kept in ip-salt.txt in xBans' folder. Each address is hashed with
 * it (HMAC-SHA-256, first 32 hex digits), so the database holds no address, and a hash
 * can't be matched without the salt.
 *
 * Displays don't show keys. Lists show a label made of the address's network part -
 * 85.240.227.4 becomes 85.240.x.x, 2001:db8::1 becomes 2001:db8:….
 */
public final class IpKeys {

    /**
     * The file the salt lives in, inside xBans' folder.
     */
    public static final String SALT_FILE = "ip-salt.txt";

    /**
     * An empty file named this way makes xBans start over with a fresh salt.
     */
    public static final String RESET_FILE = "reset-ip-salt.txt";

    /**
     * What to do when the salt is lost for good.
     */
    public static final String LOST = "If it's lost for good, create an empty file named " + RESET_FILE
            + " in xBans' folder and start again: xBans starts over with a new salt, and IP bans and "
            + "alts recorded before no longer match anyone.";

    private static final Pattern IPV4 = Pattern.compile("\\d{1,3}(\\.\\d{1,3}){3}");
    /**
     * Loose on purpose. looksLikeAddress also demands a colon, and InetAddress does the real
     * validation.
     */
    private static final Pattern IPV6 = Pattern.compile("[0-9a-fA-F:.]{2,45}");
    /**
     * Lowercase only, the form formatHex writes. 64 digits are the 32 salt bytes.
     */
    private static final Pattern HEX = Pattern.compile("[0-9a-f]{64}");

    private final boolean hash;
    private final byte[] salt;

    private IpKeys(boolean hash, byte[] salt) {
        this.hash = hash;
        this.salt = salt;
    }

    /**
     * Keys that are the plain addresses.
     */
    public static IpKeys raw() {
        return new IpKeys(false, null);
    }

    /**
     * Keys that are HMAC-SHA-256 of the address with the install's salt. Two installs
     * compute different keys for the same address.
     *
     * @param salt the install's salt, as read by {@link #salt}
     */
    public static IpKeys hashed(byte[] salt) {
        // The caller's array is copied, so later changes to it can't change keys.
        return new IpKeys(true, salt.clone());
    }

    /**
     * Reads the salt file from a folder.
     *
     * @param folder       folder holding the salt file
     * @param writeAllowed when the file is missing: write a fresh salt if true, fail with an
     *                     explanation otherwise
     * @return the 32 salt bytes; may have created them
     * @throws IOException corrupt file, or missing file while writing isn't allowed
     */
    public static byte[] salt(Path folder, boolean writeAllowed) throws IOException {
        Path file = folder.resolve(SALT_FILE);
        if (Files.exists(file)) {
            // strip drops the newline written after the digits.
            String hex = Files.readString(file, StandardCharsets.US_ASCII).strip();
            if (!HEX.matcher(hex).matches()) {
                throw new IOException(SALT_FILE + " should hold 64 hex digits. Put back the one "
                        + "this database's IPs were hashed with (from another server of the network, "
                        + "or a backup). " + LOST);
            }
            return HexFormat.of().parseHex(hex);
        }
        if (!writeAllowed) {
            throw new IOException(SALT_FILE + " is missing, but this database's IPs are hashed "
                    + "with it. Copy it into xBans' folder from the server that hashed them (or "
                    + "from a backup); without it no IP ban or alt matches. " + LOST);
        }
        // 32 bytes give the 64 hex digits HEX expects on the next read.
        byte[] fresh = new byte[32];
        new SecureRandom().nextBytes(fresh);
        Files.createDirectories(folder);
        Files.writeString(file, HexFormat.of().formatHex(fresh) + "\n", StandardCharsets.US_ASCII);
        return fresh;
    }

    /**
     * True when keys are salted hashes.
     *
     * @return hashing on or off
     */
    public boolean hashing() {
        return hash;
    }

    /**
     * The key for a connecting client - null for loopback and wildcard addresses.
     *
     * @param address the socket's address
     * @return the key, or null for addresses not worth keying
     */
    public String key(InetAddress address) {
        // Local connections get no key, so nothing is recorded or matched for them.
        if (address == null || address.isLoopbackAddress() || address.isAnyLocalAddress()) {
            return null;
        }
        return key(address.getHostAddress());
    }

    /**
     * The key for an address string: normalised, then hashed when hashing is on.
     *
     * @param address the address
     * @return the key
     */
    public String key(String address) {
        // Normalising first makes every spelling of one address hash to the same key.
        String canonical = normalise(address);
        if (!hash) {
            return canonical;
        }
        try {
            // Mac instances aren't thread-safe, so each call builds its own.
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(salt, "HmacSHA256"));
            byte[] digest = mac.doFinal(canonical.getBytes(StandardCharsets.US_ASCII));
            // First 16 of the 32 digest bytes give 32 hex digits.
            return HexFormat.of().formatHex(digest, 0, 16);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("This Java has no HmacSHA256", e);
        }
    }

    /**
     * Identifies the salt: the key of 0.0.0.0 when hashing, "raw" otherwise.
     *
     * @return the salt's fingerprint
     */
    public String fingerprint() {
        // Same salt, same fingerprint. This lets two setups compare salts without exchanging them.
        return hash ? key("0.0.0.0") : "raw";
    }

    /**
     * How an address or key may appear in a chat line: an address whole, a key cut to
     * its first 8 characters.
     *
     * @param key IP or key as listings hold it
     * @return what a chat line may show
     */
    public static String shown(String key) {
        if (key == null) {
            return "?";
        }
        // Example: a 32-digit key shows as its first 8 digits plus "…".
        return looksLikeAddress(key) ? key : key.substring(0, Math.min(8, key.length())) + "\u2026";
    }

    /**
     * How an address may appear in a menu: only its network part.
     *
     * @param key address or key as lists hold it
     * @return the display label
     */
    public static String label(String key) {
        if (key == null) {
            return "?";
        }
        if (!looksLikeAddress(key)) {
            return shown(key);
        }
        String normalised = normalise(key); // Labels survive IPv6 written funny
        if (IPV4.matcher(normalised).matches()) {
            String[] part = normalised.split("\\.");
            // After normalising, the fields are plain decimals, so the first two are the network
            // part.
            return part[0] + "." + part[1] + ".x.x";
        }
        // Java writes IPv6 in full eight-group form, so the first two groups are the prefix.
        String[] part = normalised.split(":", -1);
        return part.length < 2 ? "\u2026" : part[0] + ":" + part[1] + ":\u2026";
    }

    /**
     * True for text shaped like a four-field IPv4 address within 0-255 per field,
     * or like IPv6.
     *
     * @param text candidate
     * @return true if text looks like an IP address
     */
    public static boolean looksLikeAddress(String text) {
        if (IPV4.matcher(text).matches()) {
            for (String field : text.split("\\.")) {
                // The pattern allows at most three digits per field, so parseInt can't fail.
                // Leading zeros such as 010 pass.
                if (Integer.parseInt(field) > 255) {
                    return false;
                }
            }
            return true;
        }
        // The colon requirement keeps plain digits and dots from counting as IPv6.
        return text.indexOf(':') >= 0 && IPV6.matcher(text).matches();
    }

    /**
     * Written-out IPv6 becomes canonical ("2001:DB8:0:0::1" and "2001:db8::1" are one
     * address); anything unresolvable passes through unchanged.
     */
    static String normalise(String text) {
        if (!looksLikeAddress(text)) {
            return text;
        }
        try {
            // Only address-shaped text reaches getByName. A literal address is parsed without a
            // DNS lookup, while a host name would trigger one.
            return InetAddress.getByName(text).getHostAddress();
        } catch (UnknownHostException e) {
            return text;
        }
    }

    /**
     * True when a ban on this address could ever match somebody - not the wildcard and
     * loopback addresses.
     *
     * @param address IP as the file holds it
     * @return true if imported entries should be enforced
     */
    public static boolean punishable(String address) {
        if (!looksLikeAddress(address)) {
            return false;
        }
        try {
            InetAddress resolved = InetAddress.getByName(address);
            return !resolved.isLoopbackAddress() && !resolved.isAnyLocalAddress();
        } catch (UnknownHostException e) {
            return false; // Should not happen for address-shaped text, but be strict
        }
    }
}
