/*
 * Declares the storage schema as an ordered list of numbered steps; here one step, numbered 1,
 * creates the punishments, removals, players and ips tables and their indexes. The SQL keeps its
 * {p}, {rowid} and {table} tokens as written, and the column widths here are the ones Rows clips
 * text to.
 */
package co.callavan.xbans.storage;

import co.callavan.xbans.core.db.SchemaStep;

import java.util.List;

/** The storage schema, as ordered steps. */
public final class Schema {

  private Schema() {}

  /**
   * Since removals is keyed by punishment, each punishment has at most one removal, so the LEFT
   * JOIN in Rows yields one row per punishment. The (uuid, id), (staff_uuid, id) and (ip, id)
   * indexes serve lookups by player, staff member or address ordered by id, and (type, expires)
   * serves lookups by type and expiry.
   */
  public static final List<SchemaStep> STEPS =
      List.of(
          SchemaStep.of(
              1,
              "the first tables",
              "CREATE TABLE {p}punishments (id {rowid}, type TINYINT NOT NULL, uuid CHAR(36), "
                  + "name VARCHAR(64) NOT NULL, ip VARCHAR(64), ip_based TINYINT NOT NULL, "
                  + "reason VARCHAR(1024) NOT NULL, staff_uuid CHAR(36), staff_name VARCHAR(64) NOT NULL, "
                  + "staff_weight INT NOT NULL, created BIGINT NOT NULL, expires BIGINT NOT NULL, "
                  + "scope VARCHAR(64) NOT NULL, origin VARCHAR(64) NOT NULL, silent TINYINT NOT NULL, "
                  + "template VARCHAR(64), imported VARCHAR(96)){table}",
              "CREATE INDEX {p}punishments_uuid ON {p}punishments (uuid, id)",
              "CREATE INDEX {p}punishments_staff ON {p}punishments (staff_uuid, id)",
              "CREATE INDEX {p}punishments_ip ON {p}punishments (ip, id)",
              "CREATE INDEX {p}punishments_active ON {p}punishments (type, expires)",
              "CREATE INDEX {p}punishments_imported ON {p}punishments (imported)",
              "CREATE TABLE {p}removals (punishment BIGINT NOT NULL PRIMARY KEY, "
                  + "staff_uuid CHAR(36), staff_name VARCHAR(64) NOT NULL, removed BIGINT NOT NULL, "
                  + "reason VARCHAR(1024) NOT NULL){table}",
              "CREATE TABLE {p}players (uuid CHAR(36) NOT NULL PRIMARY KEY, "
                  + "name VARCHAR(32) NOT NULL, first_seen BIGINT NOT NULL, last_seen BIGINT NOT NULL, "
                  + "weight INT NOT NULL, exempt TINYINT NOT NULL){table}",
              "CREATE INDEX {p}players_name ON {p}players (name)",
              "CREATE TABLE {p}ips (uuid CHAR(36) NOT NULL, ip VARCHAR(64) NOT NULL, "
                  + "first_seen BIGINT NOT NULL, last_seen BIGINT NOT NULL, "
                  + "PRIMARY KEY (uuid, ip)){table}",
              "CREATE INDEX {p}ips_ip ON {p}ips (ip)"));
}
