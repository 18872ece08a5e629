package co.callavan.xbans.api;

import java.time.Instant;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;

/**
 * One account seen on a shared address.
 *
 * @param id       the account
 * @param name     the name it shows
 * @param lastSeen when it was last seen
 */
public record Alt(@NotNull UUID id, @NotNull String name, @NotNull Instant lastSeen) {

}
