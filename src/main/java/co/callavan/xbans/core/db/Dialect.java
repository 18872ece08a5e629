package co.callavan.xbans.core.db;

/** The SQL flavours spoken, with the bits of SQL that differ between them. */
public enum Dialect {

    SQLITE("INSERT OR IGNORE", "INTEGER PRIMARY KEY AUTOINCREMENT", ""),
    MYSQL("INSERT IGNORE", "BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY", " ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");

    private final String insertIgnore;
    private final String rowid;
    private final String table;

    Dialect(String insertIgnore, String rowid, String table) {
        this.insertIgnore = insertIgnore;
        this.rowid = rowid;
        this.table = table;
    }

    /** An insert that skips rows whose key is already there, e.g. {@code INSERT OR IGNORE}. */
    public String insertIgnore() {
        return insertIgnore;
    }

    /** The column type of an auto-increment primary key ({@code {rowid}}). */
    String rowid() {
        return rowid;
    }

    /** Options put after a CREATE TABLE's columns ({@code {table}}). */
    String table() {
        return table;
    }
}
