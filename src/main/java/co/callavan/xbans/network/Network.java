package co.callavan.xbans.network;

import co.callavan.xbans.XBans;
import co.callavan.xbans.core.db.ChangeFeed;
import co.callavan.xbans.model.Entry;
import co.callavan.xbans.storage.Store;

import java.sql.SQLException;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.bukkit.Bukkit;

/**
 * Keeps this server's punishments in step with changes made on other
 * servers, heard over the backend's change feed. Each change is read back
 * from the database by id; when that fails, every punishment in force is
 * reloaded instead.
 */
public final class Network {

  /** Delays between retries of a single punishment read. */
  static final long[] RETRY_MS = { 250, 1000 };

  /**
   * Wait between a failed reload and the next attempt. The public constructor passes this in.
   */
  static final Duration RELOAD_RETRY = Duration.ofSeconds(15);

  private final XBans xbans;
  private final Reader reader;
  private final Reloader reloader;
  private final Duration retry;

  /**
   * The backend whose last reload failed; cleared once a reload succeeds.
   *
   * <p>Guarded by {@code this}.
   */
  private Store.Backend failedFor;

  /**
   * How many reloads in a row have failed on {@link #failedFor}.
   *
   * <p>Guarded by {@code this}.
   */
  private int tries;

  /**
   * A reload is in progress.
   *
   * <p>Guarded by {@code this}.
   */
  private boolean reloading;

  /**
   * The backend a resync was asked for while a reload was in progress; another
   * one runs for it once that reload ends, unless it failed on the store's backend.
   *
   * <p>Guarded by {@code this}.
   */
  private Store.Backend again;

  public Network(XBans xbans) {
    this(xbans, (backend, id) -> {
      try (var c = backend.database().connect()) {
        return Store.findNow(c, backend, id);
      }
    }, () -> xbans.store().reloadInForce(), RELOAD_RETRY);
  }

  /**
   * Takes the single read, the full reload and the retry delay as arguments, so they can be
   * replaced. The public constructor passes the database-backed ones.
   */
  Network(XBans xbans, Reader reader, Reloader reloader, Duration retry) {
    this.xbans = xbans;
    this.reader = reader;
    this.reloader = reloader;
    this.retry = retry;
  }

  /** Listens for changes on the given backend, if its feed is on. */
  public void subscribe(Store.Backend backend) {
    var feed = backend.feed();
    if (!feed.on()) {
      return;
    }
    feed.subscribe(Store.TOPIC_PUNISH, c -> handle(backend, c, false));
    feed.subscribe(Store.TOPIC_REVOKE, c -> handle(backend, c, true));
    feed.onResync(() -> resync(backend));
  }

  /**
   * Reloads every punishment in force and enforces them. If a reload is
   * already running, one more is queued to run after it.
   *
   * @param backend the backend the request came from; nothing is read if
   *                the store no longer uses it
   */
  public void resync(Store.Backend backend) {
    // The flag is tested and set under one lock, so at most one reload runs at a time. A request
    // made meanwhile only records its backend in again and returns.
    synchronized (this) {
      if (reloading) {
        again = backend;
        return;
      }
      reloading = true;
    }
    reload(backend);
  }

  private void reload(Store.Backend backend) {
    // The store has switched backends since the request. Finish without reading; done() then
    // clears the failure count as though the reload had worked.
    if (backend != xbans.store().backend()) {
      done(backend, null);
      return;
    }
    CompletableFuture<List<Entry>> read;
    try {
      // A reloader that throws instead of returning a failed future is turned into one. That way
      // done() still runs and the reloading flag is always cleared.
      read = reloader.reload();
    } catch (RuntimeException e) {
      read = CompletableFuture.failedFuture(e);
    }
    read
        .whenComplete((active, e) -> {
          // Nothing is logged or enforced when the reload failed or found nothing in force.
          if (e == null && !active.isEmpty()) {
            xbans.getLogger()
                .info(
                    "Caught up with the network: " + active.size()
                        + " bans and mutes this server had missed.");
            active.forEach(xbans.punisher()::enforce);
          }
          done(backend, e);
        });
  }

  private void done(Store.Backend backend, Throwable e) {
    int tries;
    boolean caughtUp;
    Store.Backend rerun;
    synchronized (this) {
      reloading = false;
      // Only a success that follows a recorded failure counts as catching up.
      caughtUp = e == null && this.failedFor != null;
      // A failure counts only while the failing backend is still the store's. Otherwise the state
      // is cleared and no retry is scheduled.
      boolean counted = e != null && backend == xbans.store().backend();
      if (counted) {
        this.failedFor = backend;
        this.tries++;
      } else {
        this.failedFor = null;
        this.tries = 0;
      }
      // Copied while the lock is held, so the log and the retry below see this reload's count.
      tries = this.tries;
      // A queued resync only runs after a successful reload, or a failed one on a backend the
      // store has left; failures on the store's backend wait for the scheduled retry instead.
      rerun = counted ? null : again;
      again = null;
    }
    if (e != null && backend == xbans.store().backend()) {
      // Only the first failure in a row is logged.
      if (tries == 1) {
        xbans.getLogger()
            .log(
                Level.WARNING,
                "Couldn't read the bans and mutes in force to catch up with the network;"
                    + " trying again every " + retry.toSeconds()
                    + "s until it works",
                e);
      }
      try {
        // The retry carries this count, so it does nothing if another reload has finished by the
        // time it fires.
        Bukkit.getAsyncScheduler()
            .runDelayed(
                xbans,
                t -> tryAgain(backend, tries),
                retry.toMillis(),
                TimeUnit.MILLISECONDS);
      } catch (RuntimeException ignored) {
        // The scheduler refused the task; no retry is scheduled.
      }
    } else if (caughtUp) {
      xbans.getLogger().info("Caught up with the network after all.");
    }
    if (rerun != null) {
      // The reloading flag was cleared above, so this starts a fresh reload for the backend
      // the queued request came from.
      resync(rerun);
    }
  }

  private void tryAgain(Store.Backend backend, int tries) {
    synchronized (this) {
      // A later reload has already succeeded or failed again since this
      // retry was scheduled.
      if (failedFor != backend || this.tries != tries) {
        return;
      }
    }
    resync(backend);
  }

  /**
   * Applies one change heard from another server.
   *
   * @param backend the backend the change was heard on
   * @param revoke whether the change is a revocation
   */
  void handle(Store.Backend backend, ChangeFeed.Change change, boolean revoke) {
    var payload = change.payload();
    // The payload is the punishment id, optionally followed by a
    // two-character marker.
    var replaced = payload.endsWith(Store.REPLACED);
    var silent = payload.endsWith(Store.SILENT);
    var quiet = payload.endsWith(Store.QUIET);
    var extraSilent = payload.endsWith(Store.EXTRA_SILENT);
    long id;
    try {
      // A payload that is only a marker, or has no digits, fails to parse and is dropped with a
      // warning.
      var digits =
          replaced || silent || quiet || extraSilent
              ? payload.substring(0, payload.length() - 2)
              : payload;
      id = Long.parseLong(digits);
    } catch (NumberFormatException ignored) {
      xbans.getLogger().warning("Another server sent a change xBans can't read: " + payload);
      return;
    }
    boolean busy;
    boolean failing;
    synchronized (this) {
      // failing means the last reload from this backend failed. busy also covers a reload in
      // progress.
      failing = failedFor == backend;
      busy = reloading || failing;
    }
    if (failing) {
      // Reads from this backend are failing; only drop revoked punishments
      // from the cache until a reload succeeds.
      if (revoke) {
        backend.active().remove(id);
      }
      return;
    }
    Entry entry;
    try {
      // No retries while a reload is already running.
      entry = read(backend, id, busy ? 0 : RETRY_MS.length);
    } catch (SQLException e) {
      if (!busy) {
        xbans.getLogger()
            .warning(
                "Couldn't read punishment #" + id + " from another server ("
                    + e.getMessage()
                    + "); reading every ban and mute in force again instead.");
      }
      if (revoke) {
        backend.active().remove(id);
      }
      // If a reload is already running, this only queues one more after it.
      resync(backend);
      return;
    }
    if (backend != xbans.store().backend()) {
      // The store moved to another backend during the read.
      return;
    }
    if (revoke) {
      // There is nothing to apply, so only the cached entry is dropped.
      if (entry == null) {
        backend.active().remove(id);
      } else {
        xbans.punisher()
            .applyRevoked(
                entry,
                false,
                silent || entry.punishment().silent(),
                extraSilent,
                !replaced,
                null);
      }
    } else if (entry != null && quiet) {
      backend.active().add(entry);
      xbans.punisher().enforce(entry);
    } else if (entry != null && entry.punishment().removal() == null) {
      xbans
          .punisher()
          .applyMade(entry, List.of(), false, extraSilent, null);
    }
  }

  private Entry read(Store.Backend backend, long id, int retries) throws SQLException {
    // retries is the number of extra attempts. With both delays that is up to three reads,
    // sleeping 250 ms and then 1000 ms between them. With 0 it is a single read.
    for (int n = 0; ; ) {
      try {
        return reader.read(backend, id);
      } catch (SQLException e) {
        if (n >= retries) {
          throw e;
        }
        try {
          Thread.sleep(RETRY_MS[n++]);
        } catch (InterruptedException stop) {
          // Keeps the interrupt status for the caller and gives up with the read's own error.
          Thread.currentThread().interrupt();
          throw e;
        }
      }
    }
  }

  /** Reads one punishment by id; {@code null} when it isn't there. */
  @FunctionalInterface
  interface Reader {

    Entry read(Store.Backend backend, long id) throws SQLException;
  }

  /** Reads every punishment that is in force on the store this server uses. */
  @FunctionalInterface
  interface Reloader {

    CompletableFuture<List<Entry>> reload();
  }
}
