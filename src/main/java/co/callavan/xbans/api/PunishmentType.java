package co.callavan.xbans.api;

/**
 * The kinds of punishment.
 *
 * @see #lasts()
 */
public enum PunishmentType {

    /** Kept out */
    BAN,
    /** Silenced from typing */
    MUTE,
    /** Warned */
    WARN,
    /** Forced off the server */
    KICK;

    /** Whether a punishment of this type stays in effect over time. */
    public boolean lasts() { return this != KICK; }
}
