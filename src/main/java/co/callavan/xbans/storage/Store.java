/*
 * Owns the punishment database. A single daemon writer thread opens and migrates the configured
 * database, chooses how IPs are keyed, loads bans and mutes in force into an Active set and
 * publishes the result as one Backend snapshot; while nothing is open it retries on a timer.
 * Writes go through write, which runs each Work as one transaction on the writer's long-lived
 * connection. Reads go through read, which runs on an async task with a fresh connection from the
 * current snapshot. A generation counter ties each open attempt and retry to the sync call that
 * started it, so the newest configuration wins. The remaining methods are SQL helpers for
 * punishments, revocations, players, IP records, imports and cursor paging; several public static
 * ones take the caller's connection instead.
 */
package co.callavan.xbans.storage;

import co.callavan.xbans.api.PunishmentType;
import co.callavan.xbans.api.Removal;
import co.callavan.xbans.core.db.ChangeFeed;
import co.callavan.xbans.core.db.Database;
import co.callavan.xbans.core.db.DatabaseException;
import co.callavan.xbans.core.db.Dialect;
import co.callavan.xbans.core.db.NetworkSettings;
import co.callavan.xbans.core.db.StorageSettings;
import co.callavan.xbans.core.task.Tasks;
import co.callavan.xbans.ip.IpKeys;
import co.callavan.xbans.model.Active;
import co.callavan.xbans.model.Entry;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 存储层总入口：持有打开的数据库（经 {@link Backend} 发布）。
 * {@link #write} 在单条写线程上串行执行事务，{@link #read} 在异步线程上执行查询；
 * 后端未就绪时两者都返回失败的 Future。
 */
public final class Store {

    /**
     * Database file name; open resolves it inside the plugin folder and passes the path to
     * Database.open.
     */
    static final String FILE = "punishments.db";

    /** 打不开数据库时过多久再试一次。 */
    static final Duration RETRY = Duration.ofSeconds(15);

    /** 写入失败后跳过纯展示写入的窗口。 */
    static final long SKIP_SEEN_MS = 30_000;

    /**
     * Change-feed topics: insert publishes the new id under TOPIC_PUNISH and each replaced id
     * under TOPIC_REVOKE, and revoke publishes under TOPIC_REVOKE.
     */
    public static final String TOPIC_PUNISH = "punish";
    public static final String TOPIC_REVOKE = "revoke";
    /**
     * ladderStep compares a removal's reason with this exact string; a removal with this reason
     * still counts as issued, while any other reason does not.
     */
    public static final String REPLACED_REASON = "Replaced by a newer one";
    /**
     * Suffixes appended to a punishment id in feed messages: insert tags replaced ids with
     * REPLACED, and revoke and insert append SILENT or EXTRA_SILENT according to their flags.
     */
    public static final String REPLACED = "|r";
    public static final String QUIET = "|q";
    public static final String SILENT = "|s";
    public static final String EXTRA_SILENT = "|S";
    /**
     * Prefix of imported keys that carry an IP; when IPs get hashed, rekeyImports rewrites the
     * text that follows it.
     */
    public static final String VANILLA_IP = "vanilla:ip:";

    /**
     * One open database together with its change feed, in-memory set of bans and mutes in force,
     * and IP key scheme; open replaces the whole record in one assignment, so a reader holding one
     * reference sees parts of a single database.
     */
    public record Backend(Database database, ChangeFeed feed, Active active, IpKeys keys) {
    }

    /**
     * Target configuration for sync; record equality is what lets sync skip a repeat of the same
     * settings.
     */
    public record Wanted(StorageSettings storage, NetworkSettings network, boolean hash) {
    }

    private final Tasks tasks;
    private final Logger logger;
    private final Path folder;
    /**
     * Single daemon thread that runs every open and every write in submission order; this ordering
     * is why connection, connectionFor and lastProblem are plain fields. Being a daemon, it does
     * not keep the JVM alive.
     */
    private final ExecutorService writer = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "xBans database");
        thread.setDaemon(true);
        return thread;
    });
    /** 切换存储时递增；旧的后台打开与重试在比较代数后自动作废。 */
    private final AtomicInteger generation = new AtomicInteger();
    /**
     * Completed by the first successful open; later opens call complete again, which leaves an
     * already completed future as it is.
     */
    private final CompletableFuture<Void> ready = new CompletableFuture<>();
    /**
     * Called with each new Backend before its feed starts and before it becomes current, so the
     * receiver can wire it up before any read or write can see it.
     */
    private final Consumer<Backend> subscribe;

    /** 当前数据库快照；仅在串行写线程上写入。 */
    private volatile Backend backend;

    /** 写入处罚时记录的来源标签。 */
    private volatile String origin = "server";
    /**
     * Last configuration passed to sync. A global task sets it back to null when an open fails
     * while an older backend is still in use, so the same settings are tried again on the next
     * sync.
     */
    private Wanted wanted;
    /**
     * Handle of the repeating retry task, or null while no retry is scheduled.
     */
    private volatile ScheduledTask retry;
    /**
     * Set once by close; open and the retry task check it and do nothing afterwards.
     */
    private volatile boolean closed;

    /** 最近一次写入失败的时刻：在其后一段时间内跳过纯展示的登录记录。 */
    private volatile long writeFailedAt;
    /** 最近一次打不开数据库的原因，相同时只报一次。 */
    private String lastProblem;

    /** 写线程长期持有的连接；仅在串行写线程使用。 */
    private Connection connection;
    /**
     * Database that connection was opened from. It is compared by identity, so a new snapshot
     * forces a new connection.
     */
    private Database connectionFor;

    /**
     * Only stores its collaborators; nothing opens until sync is called.
     */
    public Store(Tasks tasks, Logger logger, Path folder, Consumer<Backend> subscribe) {
        this.tasks = tasks;
        this.logger = logger;
        this.folder = folder;
        this.subscribe = subscribe;
    }

    /** 数据库首次成功打开后完成。 */
    public CompletableFuture<Void> ready() {
        return ready;
    }

    /** 数据库就绪后返回快照，否则返回 {@code null}。 */
    public Backend backend() {
        // Null until the first successful open. After that, this class only replaces it and never
        // sets it back to null.
        return backend;
    }

    /** 设置写入处罚时记录的来源标签。 */
    public void origin(String origin) {
        this.origin = origin;
    }

    /**
     * 按目标配置打开数据库（切换或修改设置时重复调用）；配置未变则忽略。
     * 打开与迁移在写线程上进行。
     */
    public void sync(Wanted wanted) {
        // Equal settings, such as a reload with unchanged config, return at once without queuing a
        // reopen.
        if (wanted.equals(this.wanted)) {
            return;
        }
        this.wanted = wanted;
        // Incrementing the generation invalidates any open already queued or running and any
        // pending retry, because each of them compares its captured number with the current one.
        int generation = this.generation.incrementAndGet();
        stopRetrying();
        // The open runs on the writer, so it is ordered behind writes already queued, and writes
        // queued after it run only once it has finished.
        writer.execute(() -> open(wanted, generation));
    }

    /** 在写线程上：(重新)打开后端并关闭旧的变更通道。没有可用后端时安排重试。 */
    private void open(Wanted wanted, int generation) {
        // Drops stale attempts: after close, or when sync has since been called with another
        // configuration.
        if (closed || generation != this.generation.get()) {
            return;
        }
        Database database = null;
        try {
            // Open, migrate, choose IP keys and open the feed, in that order. If any step throws,
            // the catch below can still name the database, because the variable is already set
            // once open has returned.
            database = Database.open(wanted.storage(), folder.resolve(FILE));
            int version = database.migrate(Schema.STEPS);
            IpKeys keys = ipKeys(database, wanted.hash());
            ChangeFeed feed = ChangeFeed.open(database, wanted.network(), logger);
            Active active = new Active();
            // The preload uses its own short-lived connection, not the writer's long-lived one,
            // which is tied to the current backend.
            try (Connection connection = database.connect()) {
                inForce(connection, database).forEach(active::add);
            }
            if (generation != this.generation.get()) {
                // 打开期间配置已切换：由新一轮打开接管，本轮不订阅、不启动变更通道。
                return;
            }
            // subscribe runs and the feed starts before the assignment below, so the new snapshot
            // is fully wired up before write or read can pick it up.
            Backend next = new Backend(database, feed, active, keys);
            subscribe.accept(next);
            feed.start(tasks);
            Backend previous = backend;
            backend = next;
            // The old feed is closed only after the swap, so it keeps running until the new
            // snapshot is current.
            if (previous != null) {
                previous.feed().close();
            }
            // A success after earlier failures is logged once and clears lastProblem, so the next
            // failure is reported in full again.
            if (lastProblem != null) {
                logger.info("Opened " + database.description() + " after all.");
                lastProblem = null;
            }
            logger.info("Loaded " + active.size() + " bans and mutes in force from " + database.description()
                    + ", schema " + version + (feed.on() ? ", sharing changes with the network." : "."));
            // Only the first call has an effect; it releases whatever waits on ready().
            ready.complete(null);
        } catch (DatabaseException | SQLException | IOException | RuntimeException e) {
            // A failure from a superseded attempt is dropped silently, because the newer
            // generation reports its own outcome.
            if (generation != this.generation.get()) {
                return;
            }
            String problem = "Couldn't open " + (database != null ? database.description() : "the database") + ": "
                    + e.getMessage();
            // An identical message means a retry hit the same error; it is logged only once, not
            // every 15 seconds.
            boolean repeated = problem.equals(lastProblem);
            lastProblem = problem;
            if (!repeated) {
                logger.severe(problem);
                // Stack traces are logged only for unexpected runtime errors; for the three
                // checked kinds the message alone is logged.
                if (!(e instanceof DatabaseException) && !(e instanceof SQLException) && !(e instanceof IOException)) {
                    logger.log(Level.SEVERE, "The error", e);
                }
            }
            Backend current = backend;
            if (current != null) {
                // 忘掉这份配置，让同样的配置再次提交时还会重新尝试。
                logger.severe("Still using " + current.database().description() + ".");
                // Runs on the global scheduler and clears wanted only if no newer sync has
                // happened meanwhile, so a newer configuration is never erased.
                tasks.global(() -> {
                    if (generation == this.generation.get()) {
                        this.wanted = null;
                    }
                });
            } else {
                if (!repeated) {
                    logger.severe("Nobody can join until it opens: trying again every " + RETRY.toSeconds() + "s.");
                }
                // Retries only while nothing is open. Each tick cancels this task and queues open
                // on the writer with the same generation, and open schedules a fresh task if that
                // attempt fails too. With RETRY at 15 s, the first retry runs 15 s after the
                // failure and the next one 15 s after that.
                retry = tasks.asyncRepeating(() -> {
                    if (generation == this.generation.get() && backend == null && !closed) {
                        stopRetrying();
                        writer.execute(() -> open(wanted, generation));
                    }
                }, RETRY, RETRY);
            }
        }
    }

    /** 取消排定的重试。 */
    private void stopRetrying() {
        // Reads the volatile field once, so the null check and the cancel act on the same task.
        ScheduledTask task = retry;
        if (task != null) {
            task.cancel();
            retry = null;
        }
    }

    /** 关闭存储层：关闭变更通道与写线程，最多等 10 秒让排队的写入完成。 */
    public void close() {
        // Set first, so that any queued open or retry tick that runs later sees it and gives up.
        closed = true;
        stopRetrying();
        Backend current = backend;
        if (current != null) {
            current.feed().close();
        }
        // shutdown lets queued writes finish but rejects new ones; write turns that rejection into
        // a failed future.
        writer.shutdown();
        try {
            // Waits up to 10 seconds; if writes are still running after that, it warns and
            // continues shutting down.
            if (!writer.awaitTermination(10, TimeUnit.SECONDS)) {
                logger.warning("Some punishments were still being saved when the server stopped.");
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller still sees the interruption.
            Thread.currentThread().interrupt();
        }
        // The last step of shutdown, taken after the writer has been told to stop and waited on.
        closeConnection();
    }

    /** 释放长期持有的连接（在写线程上或关闭写线程之后调用）。 */
    private void closeConnection() {
        // Close errors are ignored, and the field is cleared in any case, so connection() opens a
        // new connection next time.
        if (connection != null) {
            try {
                connection.close();
            } catch (SQLException ignored) {
            }
            connection = null;
        }
    }

    /** 按 {@code ips.hash} 设置与数据库记录的模式决定 IP 的存储方式。 */
    private IpKeys ipKeys(Database database, boolean wanted) throws SQLException, IOException {
        // How the keys are chosen: a meta ip-mode of hashed means hashed keys whatever the
        // setting; hashing wanted on a database that isn't hashed converts every stored IP;
        // otherwise IPs stay raw, and a missing mode is recorded as raw.
        try (Connection connection = database.connect()) {
            String mode = meta(connection, database, "ip-mode");
            if ("hashed".equals(mode)) {
                return hashedKeys(connection, database, wanted);
            }
            if (wanted) {
                // The salt lives in the plugin folder, which is why the log text elsewhere tells
                // admins to copy that file to other servers sharing the database.
                IpKeys keys = IpKeys.hashed(IpKeys.salt(folder, true));
                int hashed = hashAll(connection, database, keys);
                if (hashed < 0) {
                    // 另一台服务器在我们准备期间哈希完了：采用它的 salt。
                    return hashedKeys(connection, database, wanted);
                }
                // With 40 distinct stored IPs, the log ends with "hashed the 40 already stored.";
                // an empty database gets the short form.
                logger.info("IPs are hashed from now on"
                        + (hashed > 0 ? "; hashed the " + hashed + " already stored." : "."));
                return keys;
            }
            // Recording raw on first start marks the database as not hashed; a mode that already
            // exists is left untouched.
            if (mode == null) {
                setMeta(connection, database, "ip-mode", "raw");
            }
            return IpKeys.raw();
        }
    }

    /** 启动一个已经哈希化的数据库：检查本地 salt 是否是写入它的那一个。 */
    private IpKeys hashedKeys(Connection connection, Database database, boolean wanted)
            throws SQLException, IOException {
        // Fingerprint of the salt recorded for this database; null if no server has written one
        // yet.
        String fingerprint = meta(connection, database, "ip-salt-check");
        Path marker = folder.resolve(IpKeys.RESET_FILE);
        // The reset marker forces a fresh start: the local salt is taken as the database's, the
        // stored fingerprint is overwritten, and the marker is deleted so the reset happens only
        // once.
        if (Files.exists(marker)) {
            byte[] salt;
            try {
                salt = IpKeys.salt(folder, true);
            } catch (IOException e) {
                // 现有的 ip-salt.txt 读不了：挪开后重新生成。
                Files.move(folder.resolve(IpKeys.SALT_FILE), folder.resolve(IpKeys.SALT_FILE + ".old"),
                        StandardCopyOption.REPLACE_EXISTING);
                salt = IpKeys.salt(folder, true);
            }
            IpKeys keys = IpKeys.hashed(salt);
            setMeta(connection, database, "ip-salt-check", keys.fingerprint());
            Files.delete(marker);
            // Warns only when the fingerprint actually changed, because only then do earlier
            // hashed IPs stop matching.
            if (!keys.fingerprint().equals(fingerprint)) {
                logger.warning("Started over with the salt in " + IpKeys.SALT_FILE + ", as " + IpKeys.RESET_FILE + " asked: "
                        + "IP bans and alts recorded before no longer match anyone. "
                        + "Copy " + IpKeys.SALT_FILE + " to every other server sharing this database.");
            }
            return keys;
        }
        // Without the marker, the local salt must match the stored fingerprint. A mismatch fails
        // the open with an IOException, which sends open into its retry or keep-old-backend path.
        IpKeys keys = IpKeys.hashed(IpKeys.salt(folder, false));
        if (fingerprint != null && !fingerprint.equals(keys.fingerprint())) {
            throw new IOException(IpKeys.SALT_FILE + " isn't the one this database's IPs were hashed with, "
                    + "so no IP ban or alt would match. Copy the right one into xBans' folder from the server "
                    + "that hashed them (or from a backup). " + IpKeys.LOST);
        }
        // The first hashed start without a fingerprint records the local one, so servers opened
        // later are checked against it.
        if (fingerprint == null) {
            setMeta(connection, database, "ip-salt-check", keys.fingerprint());
        }
        // A hashed database never goes back to raw; a setting that asks for raw only produces this
        // warning.
        if (!wanted) {
            logger.warning("ips.hash is off, but this database's IPs are already hashed, so they stay hashed.");
        }
        return keys;
    }

    /** 用 {@code keys} 哈希化全部已记录的 IP；返回哈希的 IP 个数，数据库已有 salt 校验值时为 {@code -1}。 */
    private int hashAll(Connection connection, Database database, IpKeys keys) throws SQLException {
        // One transaction for the whole conversion, so marking, rekeying, renaming and setting the
        // mode either all commit or all roll back. Autocommit is restored in finally, because the
        // connection belongs to ipKeys.
        connection.setAutoCommit(false);
        try {
            // Inserting the fingerprint row with insert-ignore doubles as a claim: if the row
            // already exists, no row is inserted and the update count is 0.
            try (PreparedStatement mark = connection.prepareStatement(database.sql(
                    database.dialect().insertIgnore() + " INTO {p}meta (name, value) VALUES ('ip-salt-check', ?)"))) {
                mark.setString(1, keys.fingerprint());
                if (mark.executeUpdate() == 0) {
                    // 另一台服务器抢先完成了哈希化。
                    connection.rollback();
                    return -1;
                }
            }
            // All raw IPs are collected from both tables before any update, and UNION removes
            // duplicates, so each raw IP is rekeyed exactly once.
            List<String> stored = new ArrayList<>();
            try (Statement list = connection.createStatement();
                 ResultSet rows = list.executeQuery(database.sql(
                         "SELECT DISTINCT ip FROM {p}ips UNION "
                                 + "SELECT DISTINCT ip FROM {p}punishments WHERE ip IS NOT NULL"))) {
                while (rows.next()) {
                    stored.add(rows.getString(1));
                }
            }
            // Imports are rekeyed first, while punishments.ip still holds raw values, because
            // rekeyImports matches each imported key against the row's current ip.
            rekeyImports(connection, database, keys);
            try (PreparedStatement rekeyIps = connection.prepareStatement(
                    database.sql("UPDATE {p}ips SET ip = ? WHERE ip = ?"));
                 PreparedStatement rekeyPunishments = connection.prepareStatement(
                         database.sql("UPDATE {p}punishments SET ip = ? WHERE ip = ?"))) {
                // For each raw IP, the same key is batched into both statements, so the ips and
                // punishments tables move together. Three stored IPs add three updates to each
                // batch.
                for (String raw : stored) {
                    String key = keys.key(raw);
                    for (PreparedStatement statement : List.of(rekeyIps, rekeyPunishments)) {
                        statement.setString(1, key);
                        statement.setString(2, raw);
                        statement.addBatch();
                    }
                }
                rekeyIps.executeBatch();
                rekeyPunishments.executeBatch();
            }
            // Renaming comes after rekeying, so labels are built from the hashed ip.
            renameIpPunishments(connection, database);
            setMeta(connection, database, "ip-mode", "hashed");
            connection.commit();
            // Number of distinct raw IPs found; ipKeys puts it in its log line.
            return stored.size();
        } catch (SQLException | RuntimeException e) {
            // Rolls back, then rethrows; finally still restores autocommit.
            connection.rollback();
            throw e;
        } finally {
            connection.setAutoCommit(true);
        }
    }

    /** 把导入记录键里的原始 IP 换成哈希后的键。 */
    private static void rekeyImports(Connection connection, Database database, IpKeys keys)
            throws SQLException {
        // All matching rows are read before any update, so no result set stays open while the
        // updates run.
        List<Object[]> recorded = new ArrayList<>();
        try (PreparedStatement find = connection.prepareStatement(
                database.sql("SELECT id, ip, imported FROM {p}punishments WHERE imported LIKE ?"))) {
            find.setString(1, VANILLA_IP + "%");
            try (ResultSet rows = find.executeQuery()) {
                while (rows.next()) {
                    recorded.add(new Object[]{rows.getLong(1), rows.getString(2), rows.getString(3)});
                }
            }
        }
        try (PreparedStatement update = connection.prepareStatement(
                database.sql("UPDATE {p}punishments SET imported = ? WHERE id = ?"))) {
            for (Object[] row : recorded) {
                String ip = (String) row[1];
                String imported = (String) row[2];
                String oldPrefix = VANILLA_IP + ip, suffix;
                if (ip != null && imported.startsWith(oldPrefix)) {
                    suffix = imported.substring(oldPrefix.length());
                } else {
                    suffix = ":#" + row[0];
                }
                update.setString(1, VANILLA_IP + (ip == null ? "?" : keys.key(ip)) + suffix);
                update.setLong(2, (Long) row[0]);
                update.addBatch();
            }
            update.executeBatch();
        }
    }

    /** 按哈希后的 IP 重新生成 IP 处罚的名字。 */
    private static void renameIpPunishments(Connection connection, Database database) throws SQLException {
        // Rows without a uuid are the IP punishments; each gets its name rebuilt by IpKeys.label
        // from its already hashed ip.
        List<Object[]> punishments = new ArrayList<>();
        try (Statement list = connection.createStatement();
             ResultSet rows = list.executeQuery(database.sql(
                     "SELECT id, ip FROM {p}punishments WHERE uuid IS NULL"))) {
            while (rows.next()) {
                punishments.add(new Object[]{rows.getLong(1), rows.getString(2)});
            }
        }
        try (PreparedStatement update = connection.prepareStatement(
                database.sql("UPDATE {p}punishments SET name = ? WHERE id = ?"))) {
            for (Object[] row : punishments) {
                update.setString(1, IpKeys.label((String) row[1]));
                update.setLong(2, (Long) row[0]);
                update.addBatch();
            }
            update.executeBatch();
        }
    }

    /**
     * Value of one meta row, or null if the row is missing.
     */
    private static String meta(Connection connection, Database database, String name) throws SQLException {
        try (PreparedStatement query = connection.prepareStatement(
                database.sql("SELECT value FROM {p}meta WHERE name = ?"))) {
            query.setString(1, name);
            try (ResultSet result = query.executeQuery()) {
                return result.next() ? result.getString(1) : null;
            }
        }
    }

    private static void setMeta(Connection connection, Database database, String name, String value)
            throws SQLException {
        // 先 UPDATE；没有更新到行说明还没有这一行，再 INSERT。
        try (PreparedStatement upsert = connection.prepareStatement(
                database.sql("UPDATE {p}meta SET value = ? WHERE name = ?"))) {
            upsert.setString(1, value);
            upsert.setString(2, name);
            if (upsert.executeUpdate() > 0) {
                return;
            }
        }
        try (PreparedStatement insert = connection.prepareStatement(
                database.sql("INSERT INTO {p}meta (name, value) VALUES (?, ?)"))) {
            insert.setString(1, name);
            insert.setString(2, value);
            insert.executeUpdate();
        }
    }

    /**
     * Rows of type codes 1 and 2 that never expire (expires 0) or expire after now, and that have
     * no removal row. The result fills Active on open and on reload.
     */
    private static List<Entry> inForce(Connection connection, Database database) throws SQLException {
        List<Entry> entries = new ArrayList<>();
        try (PreparedStatement query = connection.prepareStatement(database.sql(
                Rows.SELECT
                        + " WHERE p.type IN (1, 2) AND (p.expires = 0 OR p.expires > ?) AND r.punishment IS NULL"))) {
            // Expiry is judged against this server's clock at the time of the query.
            query.setLong(1, System.currentTimeMillis());
            try (ResultSet result = query.executeQuery()) {
                while (result.next()) {
                    entries.add(Rows.read(result));
                }
            }
        }
        return entries;
    }


    /** 重新读取生效中的封禁与禁言并同步到内存；读取失败时放弃这次同步。 */
    public CompletableFuture<List<Entry>> reloadInForce() {
        // The sync is begun before the query and finished with its result; on failure it is
        // abandoned, so a started sync never stays open before the error propagates.
        return read((connection, backend) -> {
            Active.Sync sync = backend.active().beginSync();
            try {
                return sync.finish(inForce(connection, backend.database()));
            } catch (SQLException | RuntimeException e) {
                sync.abandon();
                throw e;
            }
        });
    }

    // ────────────────────────────────────────────────────────────────────────────
    //  异步读写框架
    // ────────────────────────────────────────────────────────────────────────────

    /** 在一个连接上执行的一次数据库操作。 */
    @FunctionalInterface
    public interface Work<T> {
        /**
         * Receives a connection and the snapshot it came from; throwing a SQLException or a
         * runtime exception fails the future that read or write returned.
         */
        T run(Connection connection, Backend backend) throws SQLException;
    }

    /**
     * 在写线程上跑一个写事务：任何异常整体回滚，串行执行。
     * 连接按后端持有：换了数据库才重开。未就绪时返回失败的 Future。
     */
    public <T> CompletableFuture<T> write(Work<T> work) {
        CompletableFuture<T> result = new CompletableFuture<>();
        try {
            writer.execute(() -> {
                // The snapshot is read on the writer when the job runs, not when it was queued, so
                // a write queued before an open finished uses the database opened by then.
                Backend backend = this.backend;
                if (backend == null) {
                    result.completeExceptionally(new IllegalStateException("The database isn't open yet."));
                    return;
                }
                try {
                    // Reuses the writer's connection and switches autocommit off for this one
                    // transaction.
                    Connection connection = connection(backend.database());
                    connection.setAutoCommit(false);
                    try {
                        T value = work.run(connection, backend);
                        connection.commit();
                        // Success clears the failure time, so seen resumes recording joins at
                        // once.
                        writeFailedAt = 0;
                        result.complete(value);
                    } catch (SQLException | RuntimeException e) {
                        try {
                            // Rollback errors are swallowed, so the original failure is what
                            // reaches the caller.
                            connection.rollback();
                        } catch (SQLException ignored) {
                        }
                        throw e;
                    } finally {
                        try {
                            // If autocommit can't be restored, the connection is dropped and the
                            // next write opens a new one.
                            connection.setAutoCommit(true);
                        } catch (SQLException ignored) {
                            closeConnection();
                        }
                    }
                } catch (SQLException | RuntimeException e) {
                    // Only SQL failures start the seen skip window; runtime errors thrown by the
                    // work, such as Conflict, do not.
                    if (e instanceof SQLException) {
                        writeFailedAt = System.currentTimeMillis();
                    }
                    result.completeExceptionally(e);
                }
            });
        } catch (RejectedExecutionException e) {
            // 写线程已关闭：停机途中的调用失败，而不是悬空永不完成。
            result.completeExceptionally(new IllegalStateException("xBans is stopping.", e));
        }
        return result;
    }

    /**
     * 在异步线程上跑一次查询，每次取一个新连接，不经串行写线程；未就绪时返回失败的 Future。
     */
    public <T> CompletableFuture<T> read(Work<T> work) {
        CompletableFuture<T> result = new CompletableFuture<>();
        // The snapshot is captured on the caller's thread, so the query runs against that database
        // even if a newer one opens meanwhile.
        Backend backend = this.backend;
        if (backend == null) {
            result.completeExceptionally(new IllegalStateException("The database isn't open yet."));
            return result;
        }
        try {
            tasks.async(() -> {
                // try-with-resources 保证连接总会关闭。
                try (Connection connection = backend.database().connect()) {
                    result.complete(work.run(connection, backend));
                } catch (SQLException | RuntimeException e) {
                    result.completeExceptionally(e);
                }
            });
        } catch (RuntimeException reject) {
            // 排不上异步任务：同样完成（异常）而非悬空。
            result.completeExceptionally(reject);
        }
        return result;
    }

    /** 取写线程的连接；换了数据库（或连接坏了）才重开。 */
    private Connection connection(Database database) throws SQLException {
        // The cached connection is reused when it belongs to the same Database object. On SQLite
        // it is returned without a check; elsewhere isValid gets 2 seconds, and a failed or
        // throwing check falls through to reopening.
        if (connection != null && connectionFor == database) {
            try {
                if (database.dialect() == Dialect.SQLITE || connection.isValid(2)) {
                    return connection;
                }
            } catch (SQLException ignored) {
            }
        }
        // Drops any old connection, whether from a previous database or broken, before opening one
        // for this database.
        closeConnection();
        connection = database.connect();
        connectionFor = database;
        return connection;
    }

    // ────────────────────────────────────────────────────────────────────────────
    //  处罚与撤销
    // ────────────────────────────────────────────────────────────────────────────

    /** 一次处罚后回执需要的结果。 */
    public record Stored(Entry entry, int warnings) {
    }

    /** 被替换的处罚在此期间已被别人撤销；事务因此回滚，什么都不会发布。 */
    public static final class Conflict extends RuntimeException {

        /**
         * Id of the replaced punishment that was found already revoked, so the caller can name it.
         */
        private final long id;

        /**
         * Built with suppression and stack trace disabled, so throwing it costs little. It passes
         * through write's catch like any other runtime error and fails the future without starting
         * the seen skip window.
         */
        Conflict(long id) {
            super("Punishment #" + id + ", which it replaces, was revoked meanwhile", null, false, false);
            this.id = id;
        }

        public long id() {
            return id;
        }
    }

    /**
     * 落库一次处罚：被替换的条目在同一事务里撤销，并发布撤销与处罚通知；
     * 警告类处罚的 {@link Stored} 带上目标当前生效的警告数。
     * 被替换的条目任一条已被别人撤销时，整次事务回滚并报 {@link Conflict}。
     */
    public CompletableFuture<Stored> insert(Entry proposed, List<Entry> replaces, Removal replacer, boolean extraSilent) {
        // The origin is read on the calling thread, so a later origin change doesn't affect this
        // already queued write.
        String origin = this.origin;
        return write((connection, backend) -> {
            // 同事务撤销被替换的处罚，任一条已被撤销则整次回滚。
            for (Entry replaced : replaces) {
                // removal returns false when a removal row for that id already exists; the throw
                // rolls back the revocations made earlier in this loop.
                if (!removal(connection, backend, replaced.id(), replacer)) {
                    throw new Conflict(replaced.id());
                }
            }

            long id;
            // The generated id is needed before publishing, because the feed messages carry ids.
            try (PreparedStatement insert = connection.prepareStatement(backend.database().sql(
                    Rows.INSERT),
                    Statement.RETURN_GENERATED_KEYS)) {
                // The last argument is the import key that insertImported fills in; ordinary
                // punishments pass null.
                Rows.bind(insert, proposed, origin, null);
                insert.executeUpdate();
                try (ResultSet keys = insert.getGeneratedKeys()) {
                    if (!keys.next()) {
                        throw new SQLException("The database gave the new punishment no id.");
                    }
                    id = keys.getLong(1);
                }
            }
            // Publishing uses the transaction's connection and happens only after the insert
            // succeeded. Replacing #12 with new #40 publishes "12|r" on revoke, then "40" on
            // punish, or "40|S" when extraSilent is set.
            for (Entry replaced : replaces) {
                backend.feed().publish(connection, TOPIC_REVOKE, replaced.id() + REPLACED);
            }
            backend.feed().publish(connection, TOPIC_PUNISH, id + (extraSilent ? EXTRA_SILENT : ""));

            Entry entry = proposed.withId(id);
            // Counted after the insert on the same connection, so a new warning that is in force
            // is included in the count; other types and targetless warnings report 0.
            int warnings = proposed.type() == PunishmentType.WARN && proposed.punishment().target() != null
                    ? activeWarnings(connection, backend, proposed.punishment().target()).size() : 0;
            return new Stored(entry, warnings);
        });
    }

    /** 撤销一条处罚；返回是否是这次撤销了它（已被撤销过则为 false）。 */
    public CompletableFuture<Boolean> revoke(long id, Removal removal, boolean silent, boolean extraSilent) {
        return write((connection, backend) -> {
            // False means a removal row already exists, so nothing is published and the caller can
            // tell that someone else revoked it first.
            if (!removal(connection, backend, id, removal)) {
                return false;
            }
            backend.feed().publish(connection, TOPIC_REVOKE,
                    id + (extraSilent ? EXTRA_SILENT : silent ? SILENT : ""));
            return true;
        });
    }

    /** 写入撤销记录；每条处罚至多一个撤销记录。已被撤销返回 false。 */
    private static boolean removal(Connection connection, Backend backend, long id, Removal removal)
            throws SQLException {
        // The insert-ignore relies on the removals table holding at most one row per punishment;
        // the affected-row count tells whether this call made the revocation.
        try (PreparedStatement statement = connection.prepareStatement(backend.database().sql(
                backend.database().dialect().insertIgnore()
                        + " INTO {p}removals (punishment, staff_uuid, staff_name, removed, reason)"
                        + " VALUES (?, ?, ?, ?, ?)"))) {
            statement.setLong(1, id);
            Rows.setUuid(statement, 2, removal.staff());
            // The staff name is clipped to 64 characters and the reason to 1024.
            statement.setString(3, Rows.clip(removal.staffName(), 64));
            // Stored as epoch milliseconds, like the other timestamps in these tables.
            statement.setLong(4, removal.at().toEpochMilli());
            statement.setString(5, Rows.clip(removal.reason(), 1024));
            return statement.executeUpdate() > 0;
        }
    }

    /**
     * 导入遗留记录：只写入数据库，不进内存、不发网络通知；
     * 同一 {@code imported} 键已存在时什么都不做并返回 {@code -1}，否则返回新行 id。
     */
    public static long insertImported(Connection connection, Backend backend, Entry entry, String key)
            throws SQLException {
        // Looks up the imported key, clipped to 96 characters, so rerunning an import skips rows
        // that are already done.
        try (PreparedStatement probe = connection.prepareStatement(backend.database().sql(
                "SELECT 1 FROM {p}punishments WHERE imported = ?")
        )) {
            probe.setString(1, Rows.clip(key, 96));
            try (ResultSet rows = probe.executeQuery()) {
                if (rows.next()) {
                    return -1; // 已导入过
                }
            }
        }
        long id;
        try (PreparedStatement insert = connection.prepareStatement(backend.database().sql(
                Rows.INSERT), Statement.RETURN_GENERATED_KEYS)) {
            // The origin is recorded as "import", and the key goes into the imported column.
            Rows.bind(insert, entry, "import", key);
            insert.executeUpdate();
            try (ResultSet keys = insert.getGeneratedKeys()) {
                if (!keys.next()) {
                    throw new SQLException("The database gave the imported punishment no id.");
                }
                id = keys.getLong(1);
            }
        }
        // 导入的记录已被撤销时，一并写入撤销。
        if (entry.punishment().removal() != null) {
            // The result of the removal insert is not checked here, unlike in revoke.
            removal(connection, backend, id, entry.punishment().removal());
        }
        return id;
    }

    /** 导入遗留档案里的玩家：只插入数据库里还没有的玩家。 */
    public static void importPlayer(Connection connection, Backend backend, UUID uuid, String lastKnownName,
            long firstSeen, long lastSeen) throws SQLException {
        // Insert-ignore leaves an existing player row untouched, so stored names and times win
        // over imported ones; weight and exempt start at 0.
        try (PreparedStatement statement = connection.prepareStatement(backend.database().sql(
                backend.database().dialect().insertIgnore()
                        + " INTO {p}players (uuid, name, first_seen, last_seen, weight, exempt)"
                        + " VALUES (?, ?, ?, ?, 0, 0)"))) {
            statement.setString(1, uuid.toString());
            statement.setString(2, Rows.clip(lastKnownName, 32));
            statement.setLong(3, firstSeen);
            statement.setLong(4, lastSeen);
            statement.executeUpdate();
        }
    }

    /** 记一次登录：更新或插入玩家记录，有 IP 时再记下 IP。失败只记日志。 */
    public void seen(UUID uuid, String name, String ip, int weight, boolean exempt) {
        // The time is fixed before queuing, so the stored times reflect the join, not the moment
        // the writer got to it.
        long now = System.currentTimeMillis();
        // 登录记录是纯展示写入：写入刚失败过时先跳过，不去占用写线程。
        if (now - writeFailedAt < SKIP_SEEN_MS) {
            return;
        }
        write((connection, backend) -> {
            // Updates first; a new player gets an insert with first_seen and last_seen both set to
            // now.
            boolean update;
            try (PreparedStatement statement = connection.prepareStatement(backend.database().sql(
                    "UPDATE {p}players SET name = ?, last_seen = ?, weight = ?, exempt = ? WHERE uuid = ?"))) {
                statement.setString(1, name);
                statement.setLong(2, now);
                statement.setInt(3, weight);
                statement.setInt(4, exempt ? 1 : 0);
                statement.setString(5, uuid.toString());
                update = statement.executeUpdate() > 0;
            }
            if (!update) {
                try (PreparedStatement insert = connection.prepareStatement(backend.database().sql(
                        "INSERT INTO {p}players (uuid, name, first_seen, last_seen, weight, exempt)"
                                + " VALUES (?, ?, ?, ?, ?, ?)"))) {
                    insert.setString(1, uuid.toString());
                    insert.setString(2, name);
                    insert.setLong(3, now);
                    insert.setLong(4, now);
                    insert.setInt(5, weight);
                    insert.setInt(6, exempt ? 1 : 0);
                    insert.executeUpdate();
                }
            }

            if (ip != null) {
                // Passes now as both times; touchIp keeps an older first_seen if the row already
                // exists.
                touchIp(connection, backend, uuid, ip, now, now);
            }
            return null;
        }).exceptionally(error -> {
            // 纯展示记录：只记日志，登录不受影响。
            logger.warning("Couldn't record " + name + "'s join: " + error.getMessage());
            return null;
        });
    }

    /** 记下玩家用过的 IP。 */
    public static void touchIp(Connection connection, Backend backend, UUID uuid, String ip,
            long firstSeen, long seenAt) throws SQLException {
        // 先只往后推 last_seen；没有更新到行时再插入（行已存在则忽略，保留原 first_seen）。
        boolean update;
        // The last_seen < ? guard only ever moves last_seen forward. An older or equal time
        // updates nothing and falls through to the insert-ignore, which then finds the existing
        // row and leaves it as is.
        try (PreparedStatement refresh = connection.prepareStatement(backend.database().sql(
                "UPDATE {p}ips SET last_seen = ? WHERE uuid = ? AND ip = ? AND last_seen < ?"))) {
            refresh.setLong(1, seenAt);
            refresh.setString(2, uuid.toString());
            refresh.setString(3, ip);
            refresh.setLong(4, seenAt);
            update = refresh.executeUpdate() > 0;
        }
        if (!update) {
            try (PreparedStatement insert = connection.prepareStatement(backend.database().sql(
                    backend.database().dialect().insertIgnore()
                            + " INTO {p}ips (uuid, ip, first_seen, last_seen) VALUES (?, ?, ?, ?)"))) {
                insert.setString(1, uuid.toString());
                insert.setString(2, ip);
                insert.setLong(3, firstSeen);
                insert.setLong(4, seenAt);
                insert.executeUpdate();
            }
        }
    }


    /**
     * 删除某玩家自 {@code since} 起创建、已不再生效的处罚及其撤销记录；返回条数。
     * {@code dryRun} 时只计数不删。删除在一个写事务里完成。
     */
    public CompletableFuture<Integer> prune(UUID filter, long since, boolean dryRun) {
        // Shared by both modes: a dry run goes through read without a transaction, and the real
        // run goes through write as one transaction.
        Work<Integer> work = (connection, backend) -> {
            List<Long> victims = new ArrayList<>();
            long now = System.currentTimeMillis();
            try (PreparedStatement query = connection.prepareStatement(backend.database().sql(
                    Rows.SELECT + " WHERE p.uuid = ?"
                            + " AND p.created >= ?"))) {
                query.setString(1, filter.toString());
                query.setLong(2, since);
                try (ResultSet rows = query.executeQuery()) {
                    while (rows.next()) {
                        Entry entry = Rows.read(rows);
                        // Whether a row is active is decided in Java with Entry.active at one
                        // instant; only inactive rows are counted or deleted.
                        if (!entry.active(now)) {
                            victims.add(entry.id());
                        }
                    }
                }
            }
            if (!dryRun) {
                // Each string ends mid-clause and " = ?" is appended, giving DELETE FROM
                // {p}removals WHERE punishment = ?, then DELETE FROM {p}punishments WHERE id = ?.
                // Removals go first; victims 5 and 9 batch two deletes on each table.
                for (String table : new String[]{"{p}removals WHERE punishment", "{p}punishments WHERE id"}) {
                    try (PreparedStatement delete = connection.prepareStatement(
                            backend.database().sql("DELETE FROM " + table + " = ?"))) {
                        for (Long id : victims) {
                            delete.setLong(1, id);
                            delete.addBatch();
                        }
                        delete.executeBatch();
                    }
                }
            }
            return victims.size();
        };
        // Returns the number of victims in both modes, so a dry run reports what a real run would
        // delete at that moment.
        return dryRun ? read(work) : write(work);
    }


    /** 按编号找处罚（含撤销信息）；没有则为 {@code null}。 */
    public CompletableFuture<Entry> find(long id) {
        return read((connection, backend) -> findNow(connection, backend, id));
    }

    /** 在调用方的连接上按编号找处罚（含撤销信息）；没有则为 {@code null}。 */
    public static Entry findNow(Connection connection, Backend backend, long id) throws SQLException {
        // Rows.SELECT carries the removals join, so the entry comes back with its revocation
        // details.
        try (PreparedStatement statement = connection.prepareStatement(backend.database().sql(
                Rows.SELECT + " WHERE p.id = ?"))) {
            statement.setLong(1, id);
            try (ResultSet rows = statement.executeQuery()) {
                return rows.next() ? Rows.read(rows) : null;
            }
        }
    }

    /** 玩家当前生效的警告，最新的在前。 */
    public CompletableFuture<List<Entry>> activeWarnings(UUID uuid) {
        return read((connection, backend) -> activeWarnings(connection, backend, uuid));
    }

    /** 生效警告；连接由调用方持有。 */
    static List<Entry> activeWarnings(Connection connection, Backend backend, UUID uuid) throws SQLException {
        // Type code 3, no removal row, and not expired, newest id first; insert relies on this
        // list for its warning count.
        List<Entry> warnings = new ArrayList<>();
        long now = System.currentTimeMillis();
        try (PreparedStatement statement = connection.prepareStatement(backend.database().sql(
                Rows.SELECT
                        + " WHERE p.uuid = ? AND p.type = 3 AND r.punishment IS NULL"
                        + " AND (p.expires = 0 OR p.expires > ?) ORDER BY p.id DESC"))) {
            statement.setString(1, uuid.toString());
            statement.setLong(2, now);
            try (ResultSet rows = statement.executeQuery()) {
                while (rows.next()) {
                    warnings.add(Rows.read(rows));
                }
            }
        }
        return warnings;
    }

    /** 当前生效的同类处罚：按 UUID 与按 IP（仅 IP 处罚）两路查询的并集，按编号去重。 */
    public CompletableFuture<List<Entry>> inForce(PunishmentType type, UUID uuid, String ip) {
        return read((connection, backend) -> {
            // 编号倒序：最新的在前。
            Map<Long, Entry> found = new TreeMap<>(Comparator.reverseOrder());
            // The shared clause ends with AND, so each lookup appends one condition; its
            // parameters are in the order the helper below binds.
            String active = " WHERE p.type = ? AND r.punishment IS NULL AND (p.expires = 0 OR p.expires > ?) AND ";
            if (uuid != null) {
                inForce(connection, backend, Rows.SELECT
                                + active + "p.uuid = ?",
                        type, uuid.toString(), found);
            }
            if (ip != null) {
                // The IP lookup only matches rows with ip_based = 1.
                inForce(connection, backend, Rows.SELECT
                                + active + "p.ip = ? AND p.ip_based = 1",
                        type, ip, found);
            }
            // Returns an unmodifiable copy of the map's values in descending id order.
            return List.copyOf(found.values());
        });
    }

    /**
     * Binds in the fixed order the shared clause expects: type code, current time, then target.
     */
    private static void inForce(Connection connection, Backend backend, String sql, PunishmentType type, String target,
            Map<Long, Entry> into) throws SQLException {
        try (PreparedStatement query = connection.prepareStatement(backend.database().sql(sql))) {
            query.setInt(1, Rows.code(type));
            query.setLong(2, System.currentTimeMillis());
            query.setString(3, target);
            try (ResultSet rows = query.executeQuery()) {
                while (rows.next()) {
                    Entry entry = Rows.read(rows);
                    into.put(entry.id(), entry);
                }
            }
        }
    }

    // ────────────────────────────────────────────────────────────────────────────
    //  只读查询
    // ────────────────────────────────────────────────────────────────────────────

    /** 关联账号名单里的一行。 */
    public record Account(UUID id, String name, int weight, boolean exempt) {
    }

    /** 用过这个 IP 的玩家。 */
    public CompletableFuture<List<Account>> accountsOn(String ip) {
        return read((connection, backend) -> {
            List<Account> accounts = new ArrayList<>();
            try (PreparedStatement statement = connection.prepareStatement(backend.database().sql(
                    "SELECT p.uuid, p.name, p.weight, p.exempt FROM {p}ips i"
                            + " JOIN {p}players p ON p.uuid = i.uuid WHERE i.ip = ?"))) {
                statement.setString(1, ip);
                try (ResultSet rows = statement.executeQuery()) {
                    while (rows.next()) {
                        // Rows for which Rows.uuid gives null are skipped.
                        UUID uuid = Rows.uuid(rows.getString(1));
                        if (uuid != null) {
                            accounts.add(new Account(uuid, rows.getString(2),
                                    rows.getInt(3), rows.getInt(4) != 0));
                        }
                    }
                }
            }
            return accounts;
        });
    }

    /**
     * {@code template} 在 {@code since} 之后对该玩家发出过几次：未撤销的，
     * 以及因被更新的处罚替换而撤销的都算，其他撤销了的不算。
     */
    public CompletableFuture<Integer> ladderStep(UUID uuid, String template, long since) {
        return read((connection, backend) -> {
            // The left join keeps unrevoked rows (r.punishment is NULL) and revoked rows whose
            // reason equals REPLACED_REASON. Of three issued since the cutoff, with one untouched,
            // one revoked by staff and one replaced, the count is 2.
            try (PreparedStatement statement = connection.prepareStatement(backend.database().sql(
                    "SELECT COUNT(*) FROM {p}punishments p LEFT JOIN {p}removals r ON r.punishment = p.id"
                            + " WHERE p.uuid = ? AND p.template = ? AND p.created >= ?"
                            + " AND (r.punishment IS NULL OR r.reason = ?)"))) {
                statement.setString(1, uuid.toString());
                statement.setString(2, template);
                statement.setLong(3, since);
                statement.setString(4, REPLACED_REASON);
                try (ResultSet rows = statement.executeQuery()) {
                    // An empty result gives 0.
                    return rows.next() ? rows.getInt(1) : 0;
                }
            }
        });
    }

    /** 玩家的最后已知状态；没有记录过 IP 时 {@code lastIp} 为 {@code null}。 */
    public record Known(String name, int weight, boolean exempt, String lastIp) {
    }

    /** 按 UUID 查玩家的最后已知状态。 */
    public CompletableFuture<Known> known(UUID uuid) {
        return read((connection, backend) -> {
            // Without a player row, the defaults stand: null name, weight 0, not exempt.
            String name = null;
            int weight = 0;
            boolean exempt = false;
            try (PreparedStatement statement = connection.prepareStatement(backend.database().sql(
                    "SELECT name, weight, exempt FROM {p}players WHERE uuid = ?"))) {
                statement.setString(1, uuid.toString());
                try (ResultSet rows = statement.executeQuery()) {
                    if (rows.next()) {
                        name = rows.getString(1);
                        weight = rows.getInt(2);
                        exempt = rows.getInt(3) != 0;
                    }
                }
            }
            String lastIp = null;
            // The most recent IP by last_seen; stays null if none was recorded.
            try (PreparedStatement statement = connection.prepareStatement(backend.database().sql(
                    "SELECT ip FROM {p}ips WHERE uuid = ? ORDER BY last_seen DESC LIMIT 1"))) {
                statement.setString(1, uuid.toString());
                try (ResultSet rows = statement.executeQuery()) {
                    if (rows.next()) {
                        lastIp = rows.getString(1);
                    }
                }
            }
            return new Known(name, weight, exempt, lastIp);
        });
    }

    /** 按名字解析 UUID；多名玩家同名时取最近见过的那个。 */
    public CompletableFuture<UUID> idByName(String name) {
        return read((connection, backend) -> {
            // Exact name match; when several players share the name, the one seen most recently
            // wins, and null if none matches.
            try (PreparedStatement statement = connection.prepareStatement(backend.database().sql(
                    "SELECT uuid FROM {p}players WHERE name = ? ORDER BY last_seen DESC LIMIT 1"))) {
                statement.setString(1, name);
                try (ResultSet rows = statement.executeQuery()) {
                    return rows.next() ? Rows.uuid(rows.getString(1)) : null;
                }
            }
        });
    }

    /** 一行 IP 使用记录。 */
    public record IpUse(UUID id, String name, String ip, long first, long last) {
    }

    /** 某玩家用过的全部 IP，最近的在前。 */
    public CompletableFuture<List<IpUse>> ipHistory(UUID uuid) {
        // The left join keeps IP rows that have no player row; uses then takes the uuid text as
        // the name.
        return read((connection, backend) -> uses(connection, backend,
                "SELECT i.uuid, p.name, i.ip, i.first_seen, i.last_seen FROM {p}ips i"
                        + " LEFT JOIN {p}players p ON p.uuid = i.uuid WHERE i.uuid = ?"
                        + " ORDER BY i.last_seen DESC", uuid.toString()));
    }

    /** 与某玩家共用过 IP 的其他账号，或用过某个 IP 的全部账号。 */
    public CompletableFuture<List<IpUse>> alts(UUID uuid, String ip) {
        return read((connection, backend) -> {
            // With a uuid, the self-join on ips finds other uuids that shared any of its IPs;
            // otherwise it lists every uuid seen on ip. A uuid can appear once per shared IP,
            // hence the dedup below.
            List<IpUse> raw = uuid != null
                    ? uses(connection, backend,
                    "SELECT o.uuid, p.name, o.ip, o.first_seen, o.last_seen FROM {p}ips i JOIN {p}ips o"
                            + " ON o.ip = i.ip AND o.uuid <> i.uuid LEFT JOIN {p}players p ON p.uuid = o.uuid"
                            + " WHERE i.uuid = ? ORDER BY o.last_seen DESC", uuid.toString())
                    : uses(connection, backend,
                    "SELECT o.uuid, p.name, o.ip, o.first_seen, o.last_seen FROM {p}ips o"
                            + " LEFT JOIN {p}players p ON p.uuid = o.uuid WHERE o.ip = ?"
                            + " ORDER BY o.last_seen DESC", ip);
            List<IpUse> unique = new ArrayList<>();
            Set<UUID> seen = new HashSet<>();
            // Rows come most recent first, so keeping the first row per uuid keeps its latest
            // shared IP; rows whose id is null are dropped.
            for (IpUse use : raw) {
                if (use.id() != null && seen.add(use.id())) {
                    unique.add(use);
                }
            }
            return unique;
        });
    }

    /** IP 使用查询；连接由调用方持有。 */
    private static List<IpUse> uses(Connection connection, Backend backend, String sql, String target) throws SQLException {
        List<IpUse> uses = new ArrayList<>();
        try (PreparedStatement statement = connection.prepareStatement(backend.database().sql(sql))) {
            statement.setString(1, target);
            try (ResultSet rows = statement.executeQuery()) {
                while (rows.next()) {
                    UUID id = Rows.uuid(rows.getString(1));
                    String name = rows.getString(2);
                    // A missing player name falls back to the uuid's string form, which is "null"
                    // when the uuid is null as well.
                    uses.add(new IpUse(id, name == null ? String.valueOf(id) : name,
                            rows.getString(3), rows.getLong(4), rows.getLong(5)));
                }
            }
        }
        return uses;
    }

    // ────────────────────────────────────────────────────────────────────────────
    //  cursor 式翻页
    // ────────────────────────────────────────────────────────────────────────────

    /** 翻页过滤条件：按 uuid 或按 staff_uuid 过滤 + 按类型过滤。 */
    public record Filter(String column, String value, PunishmentType type) {

        /** 按对象（uuid）过滤。 */
        public static Filter target(UUID uuid, PunishmentType type) {
            // Matches punishments whose uuid column holds this player, optionally of one type.
            return new Filter("uuid", uuid.toString(), type);
        }

        /** 按执行者（staff_uuid）过滤；{@code null} 匹配没有执行者 UUID 的记录。 */
        public static Filter staff(UUID staff, PunishmentType type) {
            return new Filter("staff_uuid", staff == null ? null : staff.toString(), type);
        }

        /**
         * The column name is concatenated into the SQL; the two factories set it to uuid or
         * staff_uuid. A null value becomes IS NULL with no parameter, so staff(null, null) gives "
         * WHERE p.staff_uuid IS NULL".
         */
        String where() {
            return " WHERE p." + column + (value == null ? " IS NULL" : " = ?")
                    + (type == null ? "" : " AND p.type = ?");
        }

        /**
         * Binds in the same order that where adds placeholders and returns the next free index, so
         * callers can append their own parameters. A target filter with a type binds 1 and 2 and
         * returns 3.
         */
        int bind(PreparedStatement statement) throws SQLException {
            int index = 1;
            if (value != null) {
                statement.setString(index++, value);
            }
            if (type != null) {
                statement.setInt(index++, Rows.code(type));
            }
            return index;
        }
    }

    /**
     * 按编号倒序数到第 {@code skip} 行的编号；{@code skip} 不大于 0 时为 {@link Long#MAX_VALUE}，
     * 行数不足时为 {@link Long#MIN_VALUE}。
     */
    public static long boundary(Connection connection, Backend backend, Filter filter, long skip) throws SQLException {
        // A skip of zero or less means starting from the newest row; page with Long.MAX_VALUE as
        // cursor includes every id.
        if (skip <= 0) {
            return Long.MAX_VALUE;
        }
        long boundary;
        try (PreparedStatement statement = connection.prepareStatement(backend.database().sql(
                "SELECT p.id FROM {p}punishments p" + filter.where() + " ORDER BY p.id DESC LIMIT 1 OFFSET " + (skip - 1)))) {
            filter.bind(statement);
            try (ResultSet rows = statement.executeQuery()) {
                boundary = rows.next() ? rows.getLong(1) : Long.MIN_VALUE;
            }
        }
        return boundary;
    }

    /** 编号小于 {@code cursor} 的至多 {@code size} 条记录，按编号倒序。 */
    public static List<Entry> page(Connection connection, Backend backend, Filter filter, long cursor, int size)
            throws SQLException {
        List<Entry> entries = new ArrayList<>();
        try (PreparedStatement statement = connection.prepareStatement(backend.database().sql(
                Rows.SELECT
                        + filter.where() + " AND p.id < ? ORDER BY p.id DESC LIMIT " + size))) {
            statement.setLong(filter.bind(statement), cursor);
            try (ResultSet rows = statement.executeQuery()) {
                while (rows.next()) {
                    entries.add(Rows.read(rows));
                }
            }
        }
        return entries;
    }

    /** 过滤命中的总条数。 */
    public static long count(Connection connection, Backend backend, Filter filter) throws SQLException {
        long count;
        // Uses the same where clause as boundary and page, so the total agrees with what paging
        // walks through.
        try (PreparedStatement statement = connection.prepareStatement(backend.database().sql(
                "SELECT COUNT(*) FROM {p}punishments p" + filter.where()))) {
            filter.bind(statement);
            try (ResultSet rows = statement.executeQuery()) {
                count = rows.next() ? rows.getLong(1) : 0;
            }
        }
        return count;
    }

}
