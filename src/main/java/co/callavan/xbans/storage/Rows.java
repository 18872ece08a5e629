/*
 * Maps punishment rows to and from Entry objects, with both the SQL and the mapping keyed to
 * column positions. SELECT joins each punishment to its removal, and read turns one result row
 * into an Entry, building a Removal only when a removal row matched. bind fills the sixteen INSERT
 * parameters from an Entry, clipping text to its column width. code and type convert between
 * PunishmentType and the small number stored in the type column.
 */
package co.callavan.xbans.storage;

import co.callavan.xbans.api.Punishment;
import co.callavan.xbans.api.PunishmentType;
import co.callavan.xbans.api.Removal;
import co.callavan.xbans.model.Entry;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.time.Instant;
import java.util.UUID;

/** Shared SQL and row mapping for punishments. */
final class Rows {

  /**
   * read fetches by position, so this column order is a contract: ip is column 5, the removal
   * columns are 15 to 18 and staff_weight is 19. The LEFT JOIN leaves columns 15 to 18 null when a
   * punishment has no removal.
   */
  static final String SELECT =
      "SELECT p.id, p.type, p.uuid, p.name, p.ip, p.ip_based, p.reason, p.staff_uuid, p.staff_name, "
          + "p.created, p.expires, p.scope, p.silent, p.template, r.staff_uuid, r.staff_name, r.removed, "
          + "r.reason, p.staff_weight "
          + "FROM {p}punishments p LEFT JOIN {p}removals r ON r.punishment = p.id";

  /**
   * bind sets these sixteen placeholders in exactly this column order.
   */
  static final String INSERT =
      "INSERT INTO {p}punishments "
          + "(type, uuid, name, ip, ip_based, reason, staff_uuid, staff_name, "
          + "created, expires, scope, origin, silent, template, imported, staff_weight) "
          + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

  private Rows() {}

  static int code(PunishmentType type) {
    return switch (type) {
      case BAN -> 1;
      case MUTE -> 2;
      case WARN -> 3;
      case KICK -> 4;
    };
  }

  /**
   * Any code outside 1 to 3, such as 0 or 5, reads back as KICK.
   */
  static PunishmentType type(int code) {
    return switch (code) {
      case 1 -> PunishmentType.BAN;
      case 2 -> PunishmentType.MUTE;
      case 3 -> PunishmentType.WARN;
      default -> PunishmentType.KICK;
    };
  }

  static Entry read(ResultSet rs) throws SQLException {
    Removal removal = null;
    // getLong gives 0 for SQL NULL, so only wasNull can tell that no removal row joined.
    var removed = rs.getLong(17);
    if (!rs.wasNull()) {
      removal =
          new Removal(
              uuid(rs.getString(15)),
              rs.getString(16),
              Instant.ofEpochMilli(removed),
              rs.getString(18));
    }
    // An expires of 0 or less becomes null, a punishment with no end; bind writes 0 for a null
    // expiry, so the two round-trip.
    var expires = rs.getLong(11);
    var punishment =
        new Punishment(
            rs.getLong(1),
            type(rs.getInt(2)),
            uuid(rs.getString(3)),
            rs.getString(4),
            rs.getInt(6) != 0,
            rs.getString(7),
            uuid(rs.getString(8)),
            rs.getString(9),
            Instant.ofEpochMilli(rs.getLong(10)),
            expires <= 0 ? null : Instant.ofEpochMilli(expires),
            rs.getString(12),
            rs.getInt(13) != 0,
            rs.getString(14),
            removal);
    // The ip and staff weight are kept on the Entry, not on the Punishment.
    return new Entry(punishment, rs.getString(5), rs.getInt(19));
  }

  static void bind(PreparedStatement stmt, Entry entry, String origin, String imported)
      throws SQLException {
    var punishment = entry.punishment();
    stmt.setInt(1, code(punishment.type()));
    setUuid(stmt, 2, punishment.target());
    // Each clip width matches its column in Schema: names 64, reasons 1024, imported 96.
    stmt.setString(3, clip(punishment.targetName(), 64));
    if (entry.ip() == null) {
      stmt.setNull(4, Types.VARCHAR);
    } else {
      stmt.setString(4, entry.ip());
    }
    stmt.setInt(5, punishment.ipBased() ? 1 : 0);
    stmt.setString(6, clip(punishment.reason(), 1024));
    setUuid(stmt, 7, punishment.staff());
    stmt.setString(8, clip(punishment.staffName(), 64));
    stmt.setLong(9, punishment.created().toEpochMilli());
    stmt.setLong(10, punishment.expires() == null ? 0 : punishment.expires().toEpochMilli());
    stmt.setString(11, clip(punishment.scope(), 64));
    stmt.setString(12, clip(origin, 64));
    stmt.setInt(13, punishment.silent() ? 1 : 0);
    if (punishment.template() == null) {
      stmt.setNull(14, Types.VARCHAR);
    } else {
      stmt.setString(14, clip(punishment.template(), 64));
    }
    if (imported == null) {
      stmt.setNull(15, Types.VARCHAR);
    } else {
      stmt.setString(15, clip(imported, 96));
    }
    stmt.setInt(16, entry.staffWeight());
  }

  static void setUuid(PreparedStatement stmt, int index, UUID uuid) throws SQLException {
    if (uuid == null) {
      stmt.setNull(index, Types.CHAR);
    } else {
      stmt.setString(index, uuid.toString());
    }
  }

  /**
   * Only 36-character text is parsed; other lengths or malformed text give null instead of an
   * exception.
   */
  static UUID uuid(String text) {
    if (text == null || text.length() != 36) {
      return null;
    }
    try {
      return UUID.fromString(text);
    } catch (IllegalArgumentException e) {
      return null;
    }
  }

  /** Truncates text to the width of its column. */
  static String clip(String text, int max) {
    // For example, clip("abcdef", 4) returns "abcd"; text already within max is returned as is.
    return text.length() <= max ? text : text.substring(0, max);
  }
}
