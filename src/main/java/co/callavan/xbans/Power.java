package co.callavan.xbans;

import co.callavan.xbans.api.PunishmentType;
import co.callavan.xbans.config.XBConfig;
import co.callavan.xbans.model.Length;

import java.util.Locale;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.permissions.PermissionAttachmentInfo;

/**
 * What one staff member may do, read from their current permissions.
 *
 * <p>A caller may hold several limit groups at once; when they do, the most generous one wins, so
 * the caps are folded with {@link Length#compareTo}, keeping the longest of each.
 *
 * @param weight          the caller's weight, the highest {@value #WEIGHT_PREFIX} node held.
 * @param banCap          the longest ban they may grant, or null when unlimited.
 * @param muteCap         the longest mute they may grant, or null when unlimited.
 * @param bypassTemplates whether they hold {@value #BYPASS_TEMPLATES}.
 * @param override        whether they hold {@value Punisher#OVERRIDE}.
 */
public record Power(int weight, Length banCap, Length muteCap, boolean bypassTemplates, boolean override) {

  public static final String WEIGHT_PREFIX = "xbans.weight.";
  public static final String EXEMPT = "xbans.exempt";
  public static final String BYPASS_TEMPLATES = "xbans.limit.bypass-templates";

  /**
   * The power of {@code sender}: their caps as the most generous group they hold grants them, and
   * their highest {@value #WEIGHT_PREFIX} node. Returns null for anything that is not a player.
   */
  public static Power of(final CommandSender sender, final XBConfig.StaffLimits limits) {
    // Anything that is not a player, such as the console, gets null, so callers must handle a null
    // power.
    if (!(sender instanceof Player player)) {
      return null;
    }

    // The longest cap of each kind across every matching group.
    Length banCap = null;
    Length muteCap = null;
    boolean matched = false;
    // With no matching group both caps stay null, which later means no ceiling at all.
    for (final XBConfig.Limit group : limits.groups().values()) {
      // A group with a blank permission never applies to anyone.
      if (group.permission().isBlank() || !player.hasPermission(group.permission())) {
        continue;
      }
      // The first match seeds the caps as they are; only later matches are compared with longer().
      banCap = matched ? longer(banCap, group.ban()) : group.ban();
      muteCap = matched ? longer(muteCap, group.mute()) : group.mute();
      matched = true;
    }

    return new Power(
        weight(player),
        unlimited(banCap),
        unlimited(muteCap),
        player.hasPermission(BYPASS_TEMPLATES),
        player.hasPermission(Punisher.OVERRIDE));
  }

  /**
   * The highest weight among the player's granted {@value #WEIGHT_PREFIX} nodes, or 0 when none
   * parses.
   */
  public static int weight(final Player player) {
    int weight = 0;
    for (final PermissionAttachmentInfo info : player.getEffectivePermissions()) {
      // Lowercased so the node's case does not matter; only nodes granted as true count.
      final String permission = info.getPermission().toLowerCase(Locale.ROOT);
      if (!info.getValue() || !permission.startsWith(WEIGHT_PREFIX)) {
        continue;
      }
      try {
        // Holding xbans.weight.5 and xbans.weight.10 gives 10; a negative suffix cannot lower the
        // result below 0.
        weight = Math.max(weight, Integer.parseInt(permission.substring(WEIGHT_PREFIX.length())));
      } catch (final NumberFormatException ignored) {
        // A node whose suffix is not a number is ignored.
      }
    }
    return weight;
  }

  /**
   * The longest this caller may grant of {@code type}, or null when there is no ceiling. Only bans
   * and mutes are capped.
   */
  public Length cap(final PunishmentType type) {
    return switch (type) {
      case BAN -> banCap;
      case MUTE -> muteCap;
      default -> null;
    };
  }

  private static Length longer(final Length current, final Length group) {
    // On a tie the current cap is kept.
    return current.compareTo(group) >= 0 ? current : group;
  }

  private static Length unlimited(final Length cap) {
    // A permanent cap is the same as no cap, so both become null.
    return cap == null || cap.permanent() ? null : cap;
  }
}
