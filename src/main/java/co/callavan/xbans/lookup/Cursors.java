package co.callavan.xbans.lookup;

import co.callavan.xbans.core.text.ChatPages;
import co.callavan.xbans.model.Entry;
import co.callavan.xbans.storage.Store;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * Keyset paging: per key, filter, page size and total, it keeps the start id each page was
 * read from, so paging moves a cursor over the storage instead of skipping rows. Caches
 * only positions: entries and totals always query fresh.
 */
public final class Cursors {

    /**
     * Bounds the cache; least recently used combinations give way.
     */
    static final int KEEP = 500;

    private final Store store;
    /**
     * Access order (true) lets each get refresh an entry, so eviction drops the least recently
     * used combination. Pages are read on storage threads, hence the synchronized wrapper.
     */
    private final Map<String, Map<Integer, Long>> starts = Collections.synchronizedMap(
            new LinkedHashMap<String, Map<Integer, Long>>(64, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, Map<Integer, Long>> eldest) {
                    return size() > KEEP;
                }
            });

    /**
     * @param store storage
     */
    public Cursors(Store store) {
        this.store = store;
    }

    /**
     * The requested page, clamped to existing pages.
     *
     * @param key      cache key, combined with the filter
     * @param filter   records selection
     * @param page     requested page, one-based
     * @param pageSize page size
     * @return entries, page size, totals and pages
     */
    public CompletableFuture<ChatPages.Page<Entry>> page(String key, Store.Filter filter, int page, int pageSize) {
        int wanted = Math.max(1, page);
        return store.read((connection, backend) -> {
            long total = Store.count(connection, backend, filter);
            // A position is only valid for the selection, page size and rows it was read under, so
            // the filter's text, the page size and the filter's total (which an added or pruned row
            // changes) are part of the key.
            String cacheKey = key + "|" + filter + "|" + pageSize + "|" + total;
            // A page past the end shows the last page instead of an empty one.
            int clamped = Math.min(wanted, ChatPages.pages(total, pageSize));
            Long start = startOf(cacheKey, clamped);
            if (start == null) {
                // No cached position for this page: look it up by offset
                start = Store.boundary(connection, backend, filter, ChatPages.offset(clamped, pageSize));
            }
            // Long.MIN_VALUE marks no row at that offset, which gives an empty page.
            List<Entry> entries = start == Long.MIN_VALUE
                    ? List.of()
                    : Store.page(connection, backend, filter, start, pageSize);
            // Positions found by offset are cached too, so the next visit to this page skips the
            // offset lookup.
            remember(cacheKey, clamped, start, entries);
            return ChatPages.of(entries, total, clamped, pageSize);
        });
    }

    private Long startOf(String key, int page) {
        if (page == 1) {
            return Long.MAX_VALUE; // The first page always begins at the end
        }
        Map<Integer, Long> walked = starts.get(key);
        synchronized (starts) {
            return walked == null ? null : walked.get(page);
        }
    }

    private void remember(String key, int page, long start, List<Entry> entries) {
        synchronized (starts) {
            // The inner maps are plain HashMaps, guarded only by the lock on starts.
            Map<Integer, Long> walked = starts.computeIfAbsent(key, name -> new HashMap<>());
            walked.put(page, start);
            // The page after this one begins below its last element
            if (!entries.isEmpty()) {
                walked.put(page + 1, entries.get(entries.size() - 1).id());
            }
        }
    }

    /**
     * Forgets every cached position.
     */
    public void clear() {
        starts.clear();
    }

    /**
     * Cache size.
     *
     * @return remembered combinations
     */
    int remembered() {
        return starts.size();
    }
}
