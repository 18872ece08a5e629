package co.callavan.xbans.api;

import java.time.Instant;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Why and by whom a punishment stopped.
 *
 * @param staff     who removed it, if anyone
 * @param staffName how that staff shows
 * @param at        when it stopped
 * @param reason    why
 * @see Punishment#removal()
 */
public record Removal(
        @Nullable UUID staff, @NotNull String staffName, @NotNull Instant at, @NotNull String reason) {

}
