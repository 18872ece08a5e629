/*
 * Exposes the plugin's punishment queries and actions to other plugins through the Bukkit services
 * manager, registering on enable and unregistering on disable. Active ban and mute lookups read
 * the store backend synchronously, and return empty when there is no backend. Punish and revoke
 * translate public requests into Punisher requests and map their failures: a Refusal becomes an
 * IllegalStateException for punish and an empty Optional for revoke. History queries count the
 * matching rows, find the page's starting boundary and read one page, all inside a single store
 * read.
 */
package co.callavan.xbans;

import co.callavan.xbans.api.Alt;
import co.callavan.xbans.api.HistoryPage;
import co.callavan.xbans.api.PunishRequest;
import co.callavan.xbans.api.Punishment;
import co.callavan.xbans.api.PunishmentType;
import co.callavan.xbans.api.XBansApi;
import co.callavan.xbans.core.text.ChatPages;
import co.callavan.xbans.model.Entry;
import co.callavan.xbans.model.Length;
import co.callavan.xbans.storage.Store;

import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.plugin.ServicePriority;

/**
 * The {@link XBansApi} implementation, registered as a Bukkit service while enabled. A thin
 * facade over the {@link Punisher}, {@link Store} and the active punishment lookups.
 *
 * <p>The punish and revoke calls go through the {@link Punisher}; a refusal it reports is turned
 * into an exception for punish and into an empty result for revoke.
 */
final class Api implements XBansApi, co.callavan.xbans.core.Module {

  /**
   * Shared plugin instance that supplies config, store, sessions, profiles and the punisher to
   * every method here.
   */
  private final XBans xbans;

  Api(final XBans xbans) {
    this.xbans = xbans;
  }

  @Override
  public void enable() {
    // Registered under the plugin itself at Normal priority, and removed again in disable.
    Bukkit.getServicesManager().register(XBansApi.class, this, xbans, ServicePriority.Normal);
  }

  @Override
  public void disable() {
    Bukkit.getServicesManager().unregister(XBansApi.class, this);
  }

  private String server() {
    // The configured server name, passed to each active lookup together with the current time.
    return xbans.config().scopes().serverName();
  }

  @Override
  public boolean isBanned(final UUID player) {
    return getActiveBan(player).isPresent();
  }

  @Override
  public boolean isMuted(final UUID player) {
    return getActiveMute(player).isPresent();
  }

  @Override
  public Optional<Punishment> getActiveBan(final UUID player) {
    Objects.requireNonNull(player, "player");
    final Store.Backend backend = xbans.store().backend();
    // With no backend the lookup reports nothing active, so isBanned and isMuted return false
    // instead of failing.
    if (backend == null) {
      return Optional.empty();
    }
    // Bans are looked up with a null address, while mutes pass the player's session IP.
    return Optional.ofNullable(
        backend.active().ban(player, null, server(), System.currentTimeMillis()))
        .map(Entry::punishment);
  }

  @Override
  public Optional<Punishment> getActiveMute(final UUID player) {
    Objects.requireNonNull(player, "player");
    final Store.Backend backend = xbans.store().backend();
    if (backend == null) {
      return Optional.empty();
    }
    return Optional.ofNullable(backend.active().mute(
        player, xbans.sessions().ip(player), server(), System.currentTimeMillis()))
        .map(Entry::punishment);
  }

  @Override
  public CompletableFuture<Punishment> punish(final PunishRequest request) {
    Objects.requireNonNull(request, "request");
    // Display name from the cached profile, falling back to the UUID.
    final String name = xbans.profiles().cached(request.target()).map(p -> p.name())
        .orElse(request.target().toString());
    // The resolved display name fills the name slot, and options the public request cannot express
    // are left null, false or an empty list.
    final Punisher.Request internal = new Punisher.Request(request.type(), request.target(), name,
        null, request.ipBased(), Length.of(request.duration()), request.reason(), null,
        request.scope(), request.silent(), false, request.staff(), request.staffName(),
        null, null, false, List.of(), false);
    return xbans.punisher().punish(internal).handle((entry, thrown) -> {
      if (thrown == null) {
        return entry.punishment();
      }
      final Refusal refusal = Refusal.of(thrown);
      // A CompletionException is unwrapped, so callers see the underlying failure rather than the
      // wrapper.
      final Throwable cause = thrown instanceof CompletionException
          && thrown.getCause() != null ? thrown.getCause() : thrown;
      if (refusal != null) {
        // The refusal's rendered message becomes the exception text as plain text with formatting
        // removed.
        throw new IllegalStateException(PlainTextComponentSerializer.plainText().serialize(refusal.render()));
      }
      // Runtime exceptions are rethrown as they are; checked ones are wrapped in
      // IllegalStateException.
      throw cause instanceof RuntimeException r ? r : new IllegalStateException(cause);
    });
  }

  @Override
  public CompletableFuture<Optional<Punishment>> revoke(
      final UUID player, final PunishmentType type, final UUID staff, final String staffName,
      final String reason) {
    Objects.requireNonNull(player, "player");
    // A kick is never active, so there is nothing to revoke.
    if (type == PunishmentType.KICK) {
      return CompletableFuture.completedFuture(Optional.empty());
    }
    // The UUID string stands in for the name because this path does no profile lookup.
    final Punisher.Revoke internal = new Punisher.Revoke(type, player, player.toString(), null,
        null, null, reason, false, false, staff, staffName, null, null);
    return xbans.punisher().revoke(internal).handle((closed, thrown) -> {
      if (thrown != null) {
        // A refusal is reported as nothing revoked.
        if (Refusal.of(thrown) != null) {
          return Optional.<Punishment>empty();
        }
        // Unlike punish, any non-refusal failure is wrapped, even when its cause is already a
        // runtime exception.
        throw new IllegalStateException(thrown.getCause() != null ? thrown.getCause() : thrown);
      }
      // Only the first closed entry is reported, even when several were closed.
      return closed.isEmpty() ? Optional.<Punishment>empty() : Optional.of(closed.get(0).punishment());
    });
  }

  @Override
  public CompletableFuture<HistoryPage> history(final UUID player, final int page, final int size) {
    return page(Store.Filter.target(Objects.requireNonNull(player, "player"), null), page, size);
  }

  @Override
  public CompletableFuture<HistoryPage> staffHistory(final UUID staff, final int page, final int size) {
    return page(Store.Filter.staff(staff, null), page, size);
  }

  // Finds the page's starting boundary, then reads the page from it; the size is clamped to 1..100.
  private CompletableFuture<HistoryPage> page(final Store.Filter filter, final int page, final int size) {
    // For example, a size of 0 becomes 1 and a size of 250 becomes 100, while a page of -3 becomes
    // page 1.
    final int pageSize = Math.max(1, Math.min(100, size));
    final int current = Math.max(1, page);
    return xbans.store().read((connection, backend) -> {
      final long total = Store.count(connection, backend, filter);
      final long start = Store.boundary(connection, backend, filter, ChatPages.offset(current, pageSize));
      // Long.MIN_VALUE is treated as "no row at this offset", which gives an empty page while the
      // total and page count still reflect all matches.
      final List<Entry> rows = start == Long.MIN_VALUE ? List.of()
          : Store.page(connection, backend, filter, start, pageSize);
      return new HistoryPage(rows.stream().map(Entry::punishment).toList(), current,
          ChatPages.pages(total, pageSize), total);
    });
  }

  @Override
  public CompletableFuture<List<Alt>> alts(final UUID player) {
    return xbans.store().alts(Objects.requireNonNull(player, "player"), null)
        .thenApply(uses -> uses.stream()
            .filter(use -> !use.id().equals(player))
            .map(use -> new Alt(use.id(), use.name(), Instant.ofEpochMilli(use.last())))
            .toList());
  }
}
