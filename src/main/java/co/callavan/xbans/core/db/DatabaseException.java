package co.callavan.xbans.core.db;

/** The database can't be opened; the message is a sentence for the log. */
public class DatabaseException extends Exception {

    public DatabaseException(String message) {
        super(message);
    }

    public DatabaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
