/*
 * Registers the read-side staff commands, each only when its config entry is enabled, and runs
 * them. Each handler parses its arguments and resolves the named player through the shared Targets
 * into a future. It then queries the store, the paging cursors or the active-punishment backend,
 * and builds the chat lines in a callback. Sending always goes back through plugin.tasks().sender.
 * Most chains end in a whenComplete that passes any failure to PunishCommands.fail. Ban and mute
 * lists read the backend in an async task instead. A confirmed prune clears the paging cursors
 * after it deletes rows.
 */
package co.callavan.xbans.command;

import co.callavan.xbans.Refusal;
import co.callavan.xbans.XBans;
import co.callavan.xbans.api.PunishmentType;
import co.callavan.xbans.config.XBConfig;
import co.callavan.xbans.core.Setup;
import co.callavan.xbans.core.command.CommandSpec;
import co.callavan.xbans.core.command.Completions;
import co.callavan.xbans.core.command.Invocation;
import co.callavan.xbans.core.text.ChatPages;
import co.callavan.xbans.core.text.Message;
import co.callavan.xbans.core.text.Placeholders;
import co.callavan.xbans.model.Entry;
import co.callavan.xbans.model.Length;
import co.callavan.xbans.storage.Store;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.permissions.PermissionDefault;

/**
 * Read-side commands: history, checks, warnings, lists, and history pruning.
 */
public final class LookupCommands {

  /**
   * Lets /warnings show another player's warnings. It is registered with an OP default only when
   * the warnings command itself is enabled.
   */
  public static final String WARNINGS_OTHERS = "xbans.warnings.others";

  /**
   * Completion words for the history type filter; typeWord also accepts their singular forms.
   */
  private static final List<String> TYPE_WORDS = List.of("bans", "mutes", "warnings", "kicks");

  private LookupCommands() {}

  public static void register(Setup setup, XBans plugin, XBConfig config) {
    XBConfig.Commands c = config.commands();
    // One Targets instance serves every command registered here.
    Targets targets = new Targets(plugin);

    if (c.history().enabled()) {
      setup.command(
          CommandSpec.named("history", c.history())
              .description("A player's punishments, newest first.")
              .usage("/history <player> [bans|mutes|warnings|kicks] [page]")
              .completes((s, args) -> {
                // The first argument completes player names; every later argument, including the
                // page slot, completes type words.
                if (args.length == 1) return Completions.players(s, args[0]);
                return Completions.matching(args[args.length - 1], TYPE_WORDS);
              })
              .executes(invocation -> history(plugin, targets, invocation, false)));
    }
    if (c.staffhistory().enabled()) {
      setup.command(
          CommandSpec.named("staffhistory", c.staffhistory())
              .description("The punishments a staff member made, newest first.")
              .usage("/staffhistory <staff|console> [bans|mutes|warnings|kicks] [page]")
              .completes((s, args) -> {
                if (args.length == 1) return Completions.players(s, args[0]);
                return Completions.matching(args[args.length - 1], TYPE_WORDS);
              })
              .executes(invocation -> history(plugin, targets, invocation, true)));
    }
    // check and list return early on their own when disabled, so they need no enabled guard here.
    check(setup, plugin, targets, "checkban", PunishmentType.BAN, c.checkban());
    check(setup, plugin, targets, "checkmute", PunishmentType.MUTE, c.checkmute());

    if (c.warnings().enabled()) {
      setup.command(
          CommandSpec.named("warnings", c.warnings())
              .permissionDefault(PermissionDefault.TRUE)
              .description("Active warnings: your own, or a player's.")
              .usage("/warnings [player] [page]")
              .completes((s, args) ->
                  (args.length == 1 && s.hasPermission(WARNINGS_OTHERS))
                      ? Completions.players(s, args[0])
                      : List.of())
              .executes(invocation -> warnings(plugin, targets, invocation)));
      setup.permission(WARNINGS_OTHERS, PermissionDefault.OP);
    }

    list(setup, plugin, "banlist", PunishmentType.BAN, c.banlist());
    list(setup, plugin, "mutelist", PunishmentType.MUTE, c.mutelist());

    if (c.prunehistory().enabled()) {
      setup.command(
          CommandSpec.named("prunehistory", c.prunehistory())
              .description("Delete a player's punishments that are no longer in force.")
              .usage("/prunehistory <player> [duration] [confirm]")
              .completes((s, args) -> {
                if (args.length == 1) return Completions.players(s, args[0]);
                // Offers a sample duration and the confirm keyword for every argument after the
                // player.
                return Completions.matching(args[args.length - 1], List.of("30d", "confirm"));
              })
              .executes(invocation -> prune(plugin, targets, invocation)));
    }
  }

  /**
   * Shared by /history and /staffhistory; byStaff switches the store filter from "punishments of
   * this player" to "punishments made by this staff member".
   */
  private static void history(XBans plugin, Targets targets, Invocation invocation, boolean byStaff) {
    String who = invocation.arg(0);
    if (who == null) {
      throw invocation.usage();
    }
    PunishmentType filter = null;
    int page = 1;

    // Trailing arguments may come in any order, and a later type word replaces an earlier one. For
    // example, "/history Steve 2 mutes" gives filter MUTE and page 2.
    for (int i = 1; i < invocation.size(); i++) {
      String word = invocation.arg(i).toLowerCase(Locale.ROOT);
      PunishmentType type = typeWord(word);
      if (type != null) {
        filter = type;
      } else if (word.chars().allMatch(Character::isDigit) && !word.isEmpty() && word.length() < 7) {
        page = Integer.parseInt(word);
      } else {
        throw invocation.usage();
      }
    }

    var sender = invocation.sender();
    // Effectively final copies so the lambdas below can capture them.
    PunishmentType type = filter;
    int pageNumber = page;

    // The console keyword is honoured only for staffhistory; for /history it is looked up as a
    // player name.
    boolean consoleTarget = byStaff
        && (who.equalsIgnoreCase("console") || who.equalsIgnoreCase("[console]"));

    // The console target carries a null id, which goes into Store.Filter.staff as is.
    CompletableFuture<Targets.Target> resolved = consoleTarget
        ? CompletableFuture.completedFuture(new Targets.Target(null, "Console", null, null))
        : targets.resolve(who, false, false);
    String subcommand = byStaff ? "staffhistory" : "history";
    resolved
        .thenCompose(target -> {
          Store.Filter storeFilter = byStaff ? Store.Filter.staff(target.id(), type)
              : Store.Filter.target(target.id(), type);
          // The link template repeats the same query with the resolved name and the plural type
          // word, so footer links stay on the same filter.
          String pageUrl = "/xbans:" + subcommand + " " + (consoleTarget ? "console" : target.name())
              + (type == null ? "" : " " + typeName(type)) + " {page}";
          // Pages come from the cursor cache, keyed by the viewer and the store filter, not from a
          // fresh list.
          return plugin.cursors()
              .page(viewer(sender), storeFilter, pageNumber, plugin.config().lists().perPage())
              .thenAccept(result -> {
                var msgs = plugin.config().messages();
                sendPage(plugin, sender, result,
                    byStaff ? msgs.staffHistoryHeader() : msgs.historyHeader(),
                    Placeholders.text("player", target.name()), pageUrl);
              });
        })
        .whenComplete((ignored, err) -> { if (err != null) PunishCommands.fail(plugin, sender, err); });
  }

  /**
   * Sends one page of entries: the header with the total count, one
   * {@code historyLine} per entry, and the footer with the page links;
   * an empty page sends {@code historyEmpty} instead.
   */
  static void sendPage(XBans plugin, CommandSender sender,
                        ChatPages.Page<Entry> result, Message header,
                        TagResolver headerExtra, String pageUrlTemplate) {
    var msgs = plugin.config().messages();
    // A single timestamp serves every line, so all entries' remaining times are measured against
    // the same instant.
    long now = System.currentTimeMillis();
    List<Component> lines = new ArrayList<>();
    // An empty page sends only historyEmpty, with no header or footer.
    if (result.items().isEmpty()) {
      lines.add(msgs.historyEmpty().chat());
    } else {
      // The count is result.total(), the size of the whole result, not of this page.
      lines.add(header.chat(headerExtra, Placeholders.text("count", result.total())));
      lines.addAll(ChatPages.lines(result,
          e -> msgs.historyLine().chat(plugin.texts().of(e, now)),
          msgs.footer(), pageUrlTemplate));
    }
    // Lines are built here but sent through the sender task runner.
    plugin.tasks().sender(sender, () -> lines.forEach(sender::sendMessage));
  }

  /** Maps a history type word to its punishment type, or null when it is none. */
  static PunishmentType typeWord(String word) {
    // Callers lowercase the word first; matching is exact otherwise.
    return switch (word) {
      case "ban", "bans" -> PunishmentType.BAN;
      case "mute", "mutes" -> PunishmentType.MUTE;
      case "warn", "warns", "warning", "warnings" -> PunishmentType.WARN;
      case "kick", "kicks" -> PunishmentType.KICK;
      default -> null;
    };
  }

  /**
   * The inverse of typeWord, always giving the plural word, which typeWord maps back to the same
   * type in page links.
   */
  private static String typeName(PunishmentType type) {
    return switch (type) {
      case BAN -> "bans";
      case MUTE -> "mutes";
      case WARN -> "warnings";
      case KICK -> "kicks";
    };
  }

  /**
   * The paging-cursor viewer key shared by player and staff history: a
   * player's UUID, otherwise the sender's name.
   */
  static String viewer(CommandSender sender) {
    // A console and other non-player senders are keyed by name, so two such senders with the same
    // name share cursors.
    return sender instanceof Player player ? player.getUniqueId().toString() : sender.getName();
  }

  private static void check(Setup setup, XBans plugin, Targets targets, String name,
                            PunishmentType type, XBConfig.Cmd cfg) {
    if (!cfg.enabled()) {
      return;
    }
    setup.command(CommandSpec.named(name, cfg)
        .description("Whether a player is " + (type == PunishmentType.BAN ? "banned" : "muted") + ", and why.")
        .usage("/" + name + " <player|ip|#id>")
        .completes((s, args) -> args.length == 1 ? Completions.players(s, args[0]) : List.of())
        .executes(invocation -> {
          String who = invocation.arg(0);
          if (who == null) {
            throw invocation.usage();
          }
          var sender = invocation.sender();
          // Unlike history, both resolve flags are true, matching the player, ip or #id forms in
          // the usage.
          targets.resolve(who, true, true)
              .thenCompose(target -> found(plugin, target, type))
              .thenAccept(entries -> {
                var msgs = plugin.config().messages();
                long now = System.currentTimeMillis();
                List<Component> lines = new ArrayList<>();
                // The not-found message echoes the input as typed, not a resolved name.
                if (entries.isEmpty()) {
                  lines.add(msgs.checkNone().chat(Placeholders.text("player", who)));
                }
                for (Entry entry : entries) {
                  lines.add(msgs.check().chat(plugin.texts().of(entry, now)));
                }
                plugin.tasks().sender(sender, () -> lines.forEach(sender::sendMessage));
              })
              .whenComplete((ignored, err) -> { if (err != null) PunishCommands.fail(plugin, sender, err); });
        }));
  }

  /**
   * The punishment named by id when one was given; otherwise the target's active punishments
   * of the type, newest first. A missing backend is a refusal.
   */
  private static CompletableFuture<List<Entry>> found(XBans plugin, Targets.Target target, PunishmentType type) {
    // With an id, the entry is shown only if its type matches the command. For example, #12 being
    // a mute under /checkban reports none.
    if (target.punishment() != null) {
      return plugin.store().find(target.punishment())
          .thenApply(entry -> entry != null && entry.type() == type ? List.of(entry) : List.of());
    }
    Store.Backend backend = plugin.store().backend();
    // This throw runs inside the caller's thenCompose, so it completes that chain exceptionally
    // and reaches PunishCommands.fail.
    if (backend == null) {
      throw new Refusal(plugin.config().messages().notReady());
    }
    // The backend result is copied into an ArrayList so it can be sorted. The id and ip both come
    // from the resolved target.
    List<Entry> all = new ArrayList<>(backend.active()
        .onScope(type, target.id(), target.ip(), null, System.currentTimeMillis()));
    // Highest id first.
    all.sort(Comparator.comparingLong(Entry::id).reversed());
    return CompletableFuture.completedFuture(all);
  }

  private static void warnings(XBans plugin, Targets targets, Invocation invocation) {
    var sender = invocation.sender();
    String who = invocation.arg(0);
    // Page defaults to 1 when no number is given.
    int page = 1;
    // A lone number from a player is a page of their own warnings, unless they may view others
    // and a player of that name is cached.
    if (who != null && invocation.arg(1) == null
        && who.chars().allMatch(Character::isDigit) && who.length() < 7
        && sender instanceof Player
        && (!sender.hasPermission(WARNINGS_OTHERS) || Bukkit.getOfflinePlayerIfCached(who) == null)) {
      // For example, a player without WARNINGS_OTHERS typing "/warnings 2" sees page 2 of their
      // own warnings. With the permission and a cached player named "2", it shows that player's
      // page 1 instead.
      page = Integer.parseInt(who);
      who = null;
    } else if (invocation.arg(1) != null) {
      // With a second argument present, it is the page and must be between 1 and 999999.
      page = invocation.integer(1, 1, 999_999);
    }
    CompletableFuture<Targets.Target> lookup;
    // A player naming themselves, in any letter case, skips the permission check. A console naming
    // anyone needs it.
    if (who != null && (!(sender instanceof Player self) || !self.getName().equalsIgnoreCase(who))) {
      // The permission is checked before any lookup starts.
      invocation.require(WARNINGS_OTHERS);
      lookup = targets.resolve(who, false, false);
    } else {
      var self = invocation.player();
      lookup = CompletableFuture.completedFuture(
          new Targets.Target(self.getUniqueId(), self.getName(), null, null));
    }
    final int pageFinal = page;
    lookup
        .thenCompose(target -> plugin.store().activeWarnings(target.id()).thenAccept(entries -> {
          var msgs = plugin.config().messages();
          long now = System.currentTimeMillis();
          List<Component> lines = new ArrayList<>();
          if (entries.isEmpty()) {
            lines.add(msgs.warningsNone().chat(Placeholders.text("player", target.name())));
          } else {
            // Warnings are paged in memory from the full active list. The header count is that
            // full size, not the page size.
            var result = ChatPages.of(entries, pageFinal, plugin.config().lists().perPage());
            lines.add(msgs.warningsHeader()
                .chat(Placeholders.text("player", target.name()),
                    Placeholders.text("count", entries.size())));
            lines.addAll(ChatPages.lines(result,
                e -> msgs.historyLine().chat(plugin.texts().of(e, now)),
                msgs.footer(), "/xbans:warnings " + target.name() + " {page}"));
          }
          plugin.tasks().sender(sender, () -> lines.forEach(sender::sendMessage));
        }))
        .whenComplete((ignored, err) -> { if (err != null) PunishCommands.fail(plugin, sender, err); });
  }

  private static void list(Setup setup, XBans plugin, String name, PunishmentType type, XBConfig.Cmd cfg) {
    if (!cfg.enabled()) {
      return;
    }
    setup.command(CommandSpec.named(name, cfg)
        .description("Everyone " + (type == PunishmentType.BAN ? "banned" : "muted") + " on this server.")
        .usage("/" + name + " [page]")
        .executes(invocation -> {
          var sender = invocation.sender();
          // Without a backend, the not-ready message is sent directly and no task is scheduled.
          Store.Backend backend = plugin.store().backend();
          var msgs = plugin.config().messages();
          if (backend == null) {
            msgs.notReady().send(sender);
            return;
          }
          // The page is validated on the command call, before the async task.
          int page = invocation.arg(0) == null ? 1 : invocation.integer(0, 1, 999_999);
          String server = plugin.config().scopes().serverName();
          // The active list is read in an async task. This path has no failure handler.
          plugin.tasks().async(() -> {
            long now = System.currentTimeMillis();
            // Only entries in scope for this server's configured name are listed.
            var entries = backend.active().all(type, server, now);
            List<Component> lines = new ArrayList<>();
            if (entries.isEmpty()) {
              lines.add(msgs.listEmpty().chat());
            } else {
              var result = ChatPages.of(entries, page, plugin.config().lists().perPage());
              lines.add((type == PunishmentType.BAN ? msgs.banlistHeader() : msgs.mutelistHeader())
                  .chat(Placeholders.text("count", entries.size())));
              lines.addAll(ChatPages.lines(result,
                  e -> msgs.historyLine().chat(plugin.texts().of(e, now)),
                  msgs.footer(), "/xbans:" + name + " {page}"));
            }
            plugin.tasks().sender(sender, () -> lines.forEach(sender::sendMessage));
          });
        }));
  }

  private static void prune(XBans plugin, Targets targets, Invocation invocation) {
    String who = invocation.arg(0);
    if (who == null) {
      throw invocation.usage();
    }
    long sinceMillis = 0;
    boolean confirm = false;
    // Every token other than confirm is parsed as a duration, and the last one wins. For example,
    // "30d" sets since to now minus 30 days. A permanent length leaves 0, the same as giving no
    // duration.
    for (int i = 1; i < invocation.size(); i++) {
      String token = invocation.arg(i);
      if (token.equalsIgnoreCase("confirm")) {
        confirm = true;
        continue;
      }
      Length length;
      try {
        // A parse exception and a null result are both reported as a bad duration, and nothing is
        // pruned.
        length = Length.parse(token);
      } catch (IllegalArgumentException bad) {
        length = null;
      }
      if (length == null) {
        plugin.config().messages().badDuration().send(invocation.sender(), Placeholders.text("input", token));
        return;
      }
      sinceMillis = length.permanent() ? 0 : System.currentTimeMillis() - length.millis();
    }
    var sender = invocation.sender();
    // Without confirm, the store is asked with preview set and the reply is pruneConfirm with the
    // count. The same command with confirm then deletes.
    boolean preview = !confirm;
    long since = sinceMillis;
    targets.resolve(who, false, false)
        .thenCompose(target -> plugin.store().prune(target.id(), since, preview).thenAccept(removed -> {
          var msgs = plugin.config().messages();
          plugin.tasks().sender(sender, () -> (preview ? msgs.pruneConfirm() : msgs.pruned())
              .send(sender, Placeholders.text("count", removed), Placeholders.text("player", target.name())));
          // Only real deletions are logged. The "made since" part appears only when a time bound
          // was set.
          if (!preview) {
            plugin.getLogger().info(sender.getName() + " pruned " + removed + " inactive entries from "
                + target.name() + "'s history (" + target.id() + ")"
                + (since > 0 ? " made since " + Instant.ofEpochMilli(since) : "") + ".");
          }
          // Drop the paging cursors once entries were deleted.
          if (!preview && removed > 0) {
            // clear() takes no key, so every viewer's cursors are dropped, not only those for this
            // player.
            plugin.cursors().clear();
          }
        }))
        .whenComplete((ignored, err) -> { if (err != null) PunishCommands.fail(plugin, sender, err); });
  }
}
