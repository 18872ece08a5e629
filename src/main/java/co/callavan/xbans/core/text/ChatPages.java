package co.callavan.xbans.core.text;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.minimessage.tag.Tag;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

/** Paged lists in chat. Pages count from one. */
public final class ChatPages {

    private ChatPages() {}

    /**
     * One page of a list.
     *
     * @param items the page's items
     * @param total how many items the whole list has
     * @param page  this page's number
     * @param pages how many pages there are, at least one
     */
    public record Page<T>(List<T> items, long total, int page, int pages) {}

    /** The page of an in-memory list; a page out of range gives the first or the last. */
    public static <T> Page<T> of(List<T> all, int page, int perPage) {
        int pages = pages(all.size(), perPage);
        int current = Math.max(1, Math.min(page, pages));
        int from = (int) offset(current, perPage);
        return new Page<>(List.copyOf(all.subList(from, Math.min(all.size(), from + perPage))), all.size(), current, pages);
    }

    /** A page already read from storage, out of {@code total} items. */
    public static <T> Page<T> of(List<T> items, long total, int page, int size) {
        return new Page<>(items, total, page, pages(total, size));
    }

    /** How many items come before the page. */
    public static long offset(int page, int size) {
        return (long) (page - 1) * size;
    }

    /** How many pages {@code total} items fill; one when there are none. */
    public static int pages(long total, int size) {
        return (int) Math.max(1, (total + size - 1) / size);
    }

    /**
     * One line per item, then the footer. The footer's placeholders: {@code <page>},
     * {@code <pages>}, {@code <total>}, and {@code <previous>} and {@code <next>}, links that run
     * {@code command} with {@code {page}} replaced by the page's number (nothing where there is
     * no such page).
     */
    public static <T> List<Component> lines(Page<T> page, Function<? super T, Component> render, Message footer,
                                            String command) {
        List<Component> lines = new ArrayList<>();
        for (T item : page.items()) lines.add(render.apply(item));
        if (!footer.isEmpty()) {
            lines.add(footer.chat(
                    Placeholders.text("page", page.page()),
                    Placeholders.text("pages", page.pages()),
                    Placeholders.text("total", page.total()),
                    link("previous", "«", page.page() > 1 ? page.page() - 1 : 0, command),
                    link("next", "»", page.page() < page.pages() ? page.page() + 1 : 0, command)));
        }
        return lines;
    }

    /* A clickable arrow to page {@code target}, or nothing for page 0. */
    private static TagResolver link(String name, String arrow, int target, String command) {
        Component link = target == 0 ? Component.empty() : Component.text(arrow)
                .clickEvent(ClickEvent.runCommand(command.replace("{page}", Integer.toString(target))));
        return TagResolver.resolver(name, Tag.selfClosingInserting(link));
    }
}
