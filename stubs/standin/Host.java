// Stands in for the Paper server: the start. Loads the plug-in named by plugin.yml into a server folder, then
// runs lines typed on standard input (or by a test through type): console commands and the host's own acts.
package standin;

import io.papermc.paper.event.player.AsyncChatEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.logging.Level;
import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerEditBookEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

public final class Host {
    /** How long the main thread and the async pool must stay idle before a typed line counts as done. */
    private static final long QUIET_NANOS = 3 * MainThread.TICK;
    private static final long GIVE_UP_NANOS = 60_000_000_000L;

    private final Realm realm;
    private volatile JavaPlugin plugin;
    /** Class names, and whether they are the plug-in's own code. */
    private final Map<String, Boolean> ours = new ConcurrentHashMap<>();

    private Host(Realm realm) { this.realm = realm; }

    /** {@code java standin.Host [folder]}: starts the server in the folder (default .) and runs stdin's lines. */
    public static void main(String[] args) throws IOException {
        Host host = start(Path.of(args.length > 0 ? args[0] : "."));
        host.realm.print("[ready]");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            host.type(line);
            if (line.trim().equals("stop")) return;
            host.realm.print("[ready]");
        }
        host.stop();
    }

    /**
     * Starts the server in the folder: plugins/bStats/config.yml (bStats off), plugins/&lt;name&gt;, and the
     * plug-in of plugin.yml enabled on the main thread. One server per JVM at a time.
     */
    public static Host start(Path folder) {
        Path root = folder.toAbsolutePath().normalize();
        try {
            Path bStats = root.resolve("plugins/bStats/config.yml");
            if (Files.notExists(bStats)) {
                Files.createDirectories(bStats.getParent());
                Files.writeString(bStats, "enabled: false\nserverUuid: " + UUID.randomUUID()
                        + "\nlogFailedRequests: false\nlogSentData: false\nlogResponseStatusText: false\n");
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Realm realm = new Realm(root);
        Bukkit.setServer(realm);
        Host host = new Host(realm);
        realm.main.submit(host::load);
        host.waitQuiet();
        realm.take();
        return host;
    }

    /**
     * Runs one line as typed, waits until the server is quiet (see waitQuiet), and returns the lines
     * printed since the last call (each a message, which may hold line breaks). An empty line only waits.
     */
    public List<String> type(String line) {
        if (line.trim().equals("stop")) {
            stop();
        } else {
            realm.main.submit(() -> act(line));
            waitQuiet();
        }
        return realm.take();
    }

    /** Turns the plug-in off and stops the server. */
    public void stop() {
        if (plugin != null) {
            realm.main.submit(() -> realm.registry.disable(plugin));
            waitQuiet();
        }
        realm.main.shutdown();
        realm.pool.shutdown();
        Bukkit.setServer(null);
    }

    private void load() {
        try (InputStream in = Host.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            PluginDescriptionFile description = new PluginDescriptionFile(in);
            Files.createDirectories(realm.getPluginsFolder().toPath().resolve(description.getName()));
            plugin = (JavaPlugin) Class.forName(description.getMain(), true, Host.class.getClassLoader())
                    .getDeclaredConstructor().newInstance();
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException("Could not load the plug-in of plugin.yml", e);
        }
        realm.registry.enable(plugin);
    }

    /**
     * Waits until the main thread and the async pool have been idle, and no other thread has run the plug-in's
     * code (its own executors), for a while; at most a minute. Repeating async tasks don't count.
     */
    private void waitQuiet() {
        long start = System.nanoTime();
        long quietSince = start;
        while (System.nanoTime() - start < GIVE_UP_NANOS) {
            long now = System.nanoTime();
            if (!realm.main.idle() || !realm.pool.idle() || pluginRunning()) quietSince = now;
            else if (now - quietSince >= QUIET_NANOS) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        realm.print("[host] still busy after a minute");
    }

    /**
     * Whether a thread other than this one runs the plug-in's code (outside a repeating async task). Only classes of
     * the plug-in's package from its own class path entry count, so tests in that package don't.
     */
    private boolean pluginRunning() {
        if (plugin == null) return false;
        for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            Thread thread = entry.getKey();
            if (thread == Thread.currentThread() || thread.getState() != Thread.State.RUNNABLE || realm.pool.repeating(thread)) continue;
            for (StackTraceElement frame : entry.getValue()) if (ours.computeIfAbsent(frame.getClassName(), this::ours)) return true;
        }
        return false;
    }

    private boolean ours(String className) {
        if (!className.startsWith(plugin.getClass().getPackageName() + ".")) return false;
        try {
            Class<?> type = Class.forName(className, false, plugin.getClass().getClassLoader());
            return Objects.equals(type.getProtectionDomain().getCodeSource().getLocation(),
                    plugin.getClass().getProtectionDomain().getCodeSource().getLocation());
        } catch (ReflectiveOperationException | LinkageError | NullPointerException e) {
            return false;
        }
    }

    /** Runs one line on the main thread. */
    private void act(String line) {
        String[] words = line.trim().split(" +", 3);
        String word = words[0].toLowerCase(Locale.ROOT);
        String rest = words.length > 2 ? words[2] : "";
        try {
            switch (word) {
                case "" -> { }
                case "join" -> { if (need(words, 3, "join <name> <ip>")) join(words[1], words[2]); }
                case "quit" -> { Person person = need(words, 2, "quit <name>") ? online(words[1]) : null; if (person != null) realm.leave(person, null); }
                case "chat" -> { Person person = need(words, 3, "chat <name> <text>") ? online(words[1]) : null; if (person != null) chat(person, rest); }
                case "sign" -> { Person person = need(words, 3, "sign <name> <text>") ? online(words[1]) : null; if (person != null) sign(person, rest); }
                case "book" -> { Person person = need(words, 3, "book <name> <text>") ? online(words[1]) : null; if (person != null) book(person, rest); }
                case "anvil" -> { Person person = need(words, 3, "anvil <name> <text>") ? online(words[1]) : null; if (person != null) anvil(person, rest); }
                case "as" -> { Person person = need(words, 3, "as <name> <command line>") ? online(words[1]) : null; if (person != null) realm.dispatchCommand(person, slashless(rest)); }
                case "tab" -> { if (need(words, 2, "tab <name|console> <line>")) tab(words[1], line.stripLeading().substring(4 + words[1].length()).replaceFirst("^ ", "")); }
                case "op" -> { if (need(words, 2, "op <name>")) op(words[1]); }
                case "perm" -> { if (need(words, 3, "perm <name> <node> [true|false]")) perm(words[1], rest); }
                default -> realm.dispatchCommand(realm.console, slashless(line.strip()));
            }
        } catch (RuntimeException e) {
            realm.getLogger().log(Level.SEVERE, "Could not run '" + line + "'", e);
        }
    }

    private boolean need(String[] words, int count, String usage) {
        if (words.length >= count) return true;
        realm.print("[host] usage: " + usage);
        return false;
    }

    private static String slashless(String line) { return line.startsWith("/") ? line.substring(1) : line; }

    private Person online(String name) {
        Player player = realm.getPlayerExact(name);
        if (player == null) realm.print("[host] " + name + " is not online");
        return (Person) player;
    }

    /** Offline-mode UUIDs come from the name. */
    private static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** Pre-login off the main thread, then login and join on it; a refusal prints the screen. */
    private void join(String name, String ip) {
        // A second login under a name already online is turned away here; the real server instead
        // kicks the player already online and lets the new one in.
        if (realm.getPlayerExact(name) != null) {
            realm.print("[host] " + name + " is already online");
            return;
        }
        InetAddress address;
        try {
            address = InetAddress.getByName(ip);
        } catch (UnknownHostException e) {
            realm.print("[host] not an address: " + ip);
            return;
        }
        UUID id = offlineId(name);
        realm.pool.submit(() -> {
            AsyncPlayerPreLoginEvent preLogin = new AsyncPlayerPreLoginEvent(name, address, id);
            realm.registry.callEvent(preLogin);
            if (preLogin.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
                realm.print("[refused " + name + "] " + Realm.plain(preLogin.kickMessage()));
                return;
            }
            realm.main.submit(() -> {
                Person person = new Person(realm, id, name, new InetSocketAddress(address, ThreadLocalRandom.current().nextInt(49152, 65536)));
                // The hostname is always localhost here, where the real event carries the host
                // name the client connected with.
                PlayerLoginEvent login = new PlayerLoginEvent(person, "localhost", address);
                realm.registry.callEvent(login);
                if (login.getResult() != PlayerLoginEvent.Result.ALLOWED) {
                    realm.print("[refused " + name + "] " + Realm.plain(login.kickMessage()));
                    return;
                }
                realm.arrive(person);
                // A plain text join message, where Paper's default is the translatable
                // multiplayer.player.joined message.
                PlayerJoinEvent join = new PlayerJoinEvent(person, Component.text(name + " joined the game", NamedTextColor.YELLOW));
                realm.registry.callEvent(join);
                if (join.joinMessage() != null) realm.print("[to everyone] " + Realm.plain(join.joinMessage()));
            });
        });
    }

    /** The legacy chat event, then Paper's (which starts cancelled if the legacy one was), off the main thread. */
    private void chat(Person person, String text) {
        realm.pool.submit(() -> {
            Set<Player> recipients = new LinkedHashSet<>(realm.getOnlinePlayers());
            AsyncPlayerChatEvent legacy = new AsyncPlayerChatEvent(true, person, text, recipients);
            realm.registry.callEvent(legacy);
            Set<Audience> viewers = new LinkedHashSet<>(recipients);
            viewers.add(realm.console);
            AsyncChatEvent chat = new AsyncChatEvent(true, person, viewers, Component.text(text));
            chat.setCancelled(legacy.isCancelled());
            realm.registry.callEvent(chat);
            if (chat.isCancelled()) realm.print("[chat blocked " + person.getName() + "]");
            else realm.print("[to everyone] <" + person.getName() + "> " + Realm.plain(chat.message()));
        });
    }

    private void sign(Person person, String text) {
        // Only one line is filled and no block is given, where a real sign's event carries four
        // lines and the sign block.
        SignChangeEvent event = new SignChangeEvent(person, new ArrayList<>(List.of(Component.text(text))));
        realm.registry.callEvent(event);
        realm.print(event.isCancelled() ? "[sign blocked " + person.getName() + "]" : "[sign " + person.getName() + "] " + text);
    }

    private void book(Person person, String text) {
        // The typed text never reaches the event, which holds only the player; Paper's event
        // carries the old and new book meta.
        PlayerEditBookEvent event = new PlayerEditBookEvent(person);
        realm.registry.callEvent(event);
        realm.print(event.isCancelled() ? "[book blocked " + person.getName() + "]" : "[book " + person.getName() + "] " + text);
    }

    private void anvil(Person person, String text) {
        // The view is only a lambda giving the player, and the rename text is not passed, so
        // listeners see just a blank item as the result.
        PrepareAnvilEvent event = new PrepareAnvilEvent(() -> person, new ItemStack());
        realm.registry.callEvent(event);
        realm.print(event.getResult() == null ? "[anvil blocked " + person.getName() + "]" : "[anvil " + person.getName() + "] " + text);
    }

    private void tab(String who, String line) {
        CommandSender sender = who.equalsIgnoreCase("console") ? realm.console : online(who);
        if (sender == null) return;
        List<String> completions = realm.registry.complete(sender, slashless(line));
        realm.print("[tab " + (sender == realm.console ? "console" : sender.getName()) + "] " + String.join(", ", completions));
    }

    private void op(String name) {
        Player player = realm.getPlayerExact(name);
        realm.ops.add(player != null ? player.getUniqueId() : offlineId(name));
        realm.print("[host] Made " + name + " a server operator");
    }

    private void perm(String name, String rest) {
        String[] words = rest.split(" +");
        boolean value = words.length < 2 || Boolean.parseBoolean(words[1]);
        Player player = realm.getPlayerExact(name);
        realm.nodes.computeIfAbsent(player != null ? player.getUniqueId() : offlineId(name), id -> new ConcurrentHashMap<>())
                .put(words[0].toLowerCase(Locale.ROOT), value);
        realm.print("[host] " + name + ": " + words[0] + " = " + value);
    }
}
