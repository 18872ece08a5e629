package co.callavan.xbans.core.db;

import co.callavan.xbans.core.task.Tasks;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Changes shared by the servers using one database: each is a row of {@code {p}changes}, written in
 * the writer's transaction and polled by the others, who hear it by topic, in id order and once. A
 * feed never hears the changes it published itself. Off, it publishes and polls nothing.
 */
public final class ChangeFeed {

    /** One change heard from another server. */
    public record Change(long id, String topic, String payload) {
    }

    /** Rows older than this go when a feed opens; the newest row always stays. */
    static final long KEEP_MS = Duration.ofDays(7).toMillis();

    /**
     * How long an id skipped over is waited for: a transaction that took its id before another
     * may commit after it.
     */
    static final long GAP_MS = 60_000;

    /** At most this many ids below a new row are waited for. */
    static final int MAX_GAP = 1000;

    private final Database database;
    private final NetworkSettings settings;
    private final Logger logger;
    /** Marks the rows this feed writes, so its own polls skip them. */
    private final String origin = UUID.randomUUID().toString();
    private final Map<String, List<Consumer<Change>>> subscribers = new ConcurrentHashMap<>();
    private final List<Runnable> resync = new CopyOnWriteArrayList<>();
    /** Held by a poll; a poll that finds it held is skipped. */
    private final ReentrantLock polling = new ReentrantLock();

    // Guarded by polling.
    /** The highest id seen. */
    private long last;
    /** Ids below {@link #last} not seen yet, with when to stop waiting for them. */
    private final Map<Long, Long> gaps = new HashMap<>();
    private boolean failed;
    private Connection connection;

    private volatile ScheduledTask task;
    private volatile boolean closed;

    private ChangeFeed(Database database, NetworkSettings settings, Logger logger) {
        this.database = database;
        this.settings = settings;
        this.logger = logger;
    }

    /**
     * A feed on the database, on when the settings say so: then its table is made if missing, old
     * rows are pruned, and it will hear only changes newer than the newest one there now.
     */
    public static ChangeFeed open(Database database, NetworkSettings settings, Logger logger) throws SQLException {
        ChangeFeed feed = new ChangeFeed(database, settings, logger);
        if (!feed.on()) {
            return feed;
        }
        try (Connection connection = database.connect(); Statement statement = connection.createStatement()) {
            statement.executeUpdate(database.sql("CREATE TABLE IF NOT EXISTS {p}changes (id {rowid},"
                    + " origin VARCHAR(36) NOT NULL, topic VARCHAR(32) NOT NULL, payload VARCHAR(255) NOT NULL,"
                    + " created BIGINT NOT NULL){table}"));
            try (ResultSet rows = statement.executeQuery(database.sql("SELECT MAX(id) FROM {p}changes"))) {
                feed.last = rows.next() ? rows.getLong(1) : 0;
            }
            try (PreparedStatement prune = connection.prepareStatement(
                    database.sql("DELETE FROM {p}changes WHERE created < ? AND id < ?"))) {
                prune.setLong(1, System.currentTimeMillis() - KEEP_MS);
                prune.setLong(2, feed.last);
                prune.executeUpdate();
            }
        }
        return feed;
    }

    /** Whether changes are shared at all. */
    public boolean on() {
        return settings.enabled();
    }

    /** Records a change in the caller's transaction; does nothing when the feed is off. */
    public void publish(Connection connection, String topic, String payload) throws SQLException {
        if (!on()) {
            return;
        }
        try (PreparedStatement insert = connection.prepareStatement(
                database.sql("INSERT INTO {p}changes (origin, topic, payload, created) VALUES (?, ?, ?, ?)"))) {
            insert.setString(1, origin);
            insert.setString(2, topic);
            insert.setString(3, payload);
            insert.setLong(4, System.currentTimeMillis());
            insert.executeUpdate();
        }
    }

    /** Hands every change on the topic from another server to the consumer, on the polling thread. */
    public void subscribe(String topic, Consumer<Change> consumer) {
        subscribers.computeIfAbsent(topic, key -> new CopyOnWriteArrayList<>()).add(consumer);
    }

    /** Runs when the feed reads again after failing, since changes may have gone unheard meanwhile. */
    public void onResync(Runnable callback) {
        resync.add(callback);
    }

    /** Starts polling every {@code network.poll-millis}, when the feed is on. */
    public void start(Tasks tasks) {
        if (on() && !closed) {
            Duration period = Duration.ofMillis(settings.pollMillis());
            task = tasks.asyncRepeating(this::poll, period, period);
        }
    }

    /** Stops polling; a poll under way stops before its next change. */
    public void close() {
        closed = true;
        ScheduledTask running = task;
        if (running != null) {
            running.cancel();
        }
        // A poll holding the lock closes the connection itself when it ends.
        if (polling.tryLock()) {
            try {
                closeConnection();
            } finally {
                polling.unlock();
            }
        }
    }

    private void poll() {
        if (!polling.tryLock()) {
            return;
        }
        try {
            if (closed) {
                return;
            }
            List<Change> changes;
            try {
                changes = read();
            } catch (SQLException e) {
                closeConnection();
                if (!failed) {
                    failed = true;
                    logger.warning("Couldn't read changes from the network (" + e.getMessage()
                            + "); catching up once it works again.");
                }
                return;
            }
            if (failed) {
                failed = false;
                logger.info("Reading changes from the network again.");
                resync.forEach(Runnable::run);
            }
            for (Change change : changes) {
                for (Consumer<Change> consumer : subscribers.getOrDefault(change.topic(), List.of())) {
                    if (closed) {
                        return;
                    }
                    try {
                        consumer.accept(change);
                    } catch (RuntimeException e) {
                        logger.log(Level.WARNING, "Couldn't apply the change " + change.topic() + " "
                                + change.payload() + " from the network", e);
                    }
                }
            }
        } finally {
            if (closed) {
                closeConnection();
            }
            polling.unlock();
        }
    }

    /** The changes from other servers not heard yet, oldest first. */
    private List<Change> read() throws SQLException {
        if (connection == null) {
            connection = database.connect();
        }
        long now = System.currentTimeMillis();
        gaps.values().removeIf(until -> until < now);
        long from = gaps.isEmpty() ? last : Math.min(last, Collections.min(gaps.keySet()) - 1);
        List<Change> changes = new ArrayList<>();
        try (PreparedStatement query = connection.prepareStatement(database.sql(
                "SELECT id, origin, topic, payload FROM {p}changes WHERE id > ? ORDER BY id"))) {
            query.setLong(1, from);
            try (ResultSet rows = query.executeQuery()) {
                while (rows.next()) {
                    long id = rows.getLong(1);
                    if (id > last) {
                        for (long missing = Math.max(last + 1, id - MAX_GAP); missing < id; missing++) {
                            gaps.put(missing, now + GAP_MS);
                        }
                        last = id;
                    } else if (gaps.remove(id) == null) {
                        // Heard in an earlier poll.
                        continue;
                    }
                    if (!origin.equals(rows.getString(2))) {
                        changes.add(new Change(id, rows.getString(3), rows.getString(4)));
                    }
                }
            }
        }
        return changes;
    }

    private void closeConnection() {
        if (connection != null) {
            try {
                connection.close();
            } catch (SQLException ignored) {
            }
            connection = null;
        }
    }
}
