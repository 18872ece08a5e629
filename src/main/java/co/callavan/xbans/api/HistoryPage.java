package co.callavan.xbans.api;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * One page of punishments.
 *
 * @param punishments the punishments on this page
 * @param page        the page this is
 * @param pages       how many pages there are
 * @param total       how many punishments match across all pages
 */
public record HistoryPage(@NotNull List<Punishment> punishments, int page, int pages, long total) {

    /** @see HistoryPage */
    public HistoryPage {
        // Copies into an unmodifiable list, so later changes to the caller's list don't show. A
        // null element throws.
        punishments = List.copyOf(punishments);
    }

}
