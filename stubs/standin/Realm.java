// Stands in for the Paper server: the server itself: its folders, players, console, log and output.
package standin;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

final class Realm implements Server {
    private final File pluginsFolder;
    private final Logger logger = new Logger("Server", null) {};
    final Registry registry = new Registry(this);
    final MainThread main = new MainThread();
    final AsyncPool pool = new AsyncPool();
    final Console console = new Console(this);
    /** Online players in the order they joined. */
    private final Map<UUID, Person> online = new LinkedHashMap<>();
    /** Everyone who joined, as last seen. */
    private final Map<UUID, Person> known = new ConcurrentHashMap<>();
    final Set<UUID> ops = ConcurrentHashMap.newKeySet();
    final Map<UUID, Map<String, Boolean>> nodes = new ConcurrentHashMap<>();
    /** What was printed since the host last took it. */
    private final List<String> printed = new ArrayList<>();

    Realm(Path folder) {
        this.pluginsFolder = folder.resolve("plugins").toFile();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            private final SimpleFormatter formatter = new SimpleFormatter();

            @Override
            public void publish(LogRecord record) {
                String text = formatter.formatMessage(record);
                if (record.getThrown() != null) {
                    StringWriter trace = new StringWriter();
                    record.getThrown().printStackTrace(new PrintWriter(trace));
                    text += "\n" + trace.toString().stripTrailing();
                }
                print("[" + record.getLoggerName() + "] " + record.getLevel() + ": " + text);
            }

            @Override
            public void flush() {}

            @Override
            public void close() {}
        });
    }

    static String plain(Component component) { return PlainTextComponentSerializer.plainText().serialize(component); }

    /** Prints one line (it may hold line breaks) and keeps it for the host. */
    void print(String line) {
        synchronized (printed) {
            System.out.println(line);
            System.out.flush();
            printed.add(line);
        }
    }

    /** The lines printed since the last call. */
    List<String> take() {
        synchronized (printed) {
            List<String> lines = List.copyOf(printed);
            printed.clear();
            return lines;
        }
    }

    /** The player is online from now on. */
    void arrive(Person person) {
        synchronized (online) {
            online.put(person.getUniqueId(), person);
        }
        known.put(person.getUniqueId(), person);
        person.online = true;
    }

    /** The player leaves, kicked with the screen unless it is null. */
    void leave(Person person, Component kick) {
        if (!person.online) return;
        if (kick != null) print("[kick " + person.getName() + "] " + plain(kick));
        PlayerQuitEvent quit = new PlayerQuitEvent(person, Component.text(person.getName() + " left the game", NamedTextColor.YELLOW));
        registry.callEvent(quit);
        person.online = false;
        synchronized (online) {
            online.remove(person.getUniqueId());
        }
        if (quit.quitMessage() != null) print("[to everyone] " + plain(quit.quitMessage()));
    }

    /**
     * A fixed name, whereas Paper reports "Paper".
     */
    @Override
    public String getName() { return "Paper stand-in"; }

    @Override
    public String getVersion() { return "stand-in (MC: 1.21)"; }

    /**
     * Always false here, whereas Paper reports the online-mode setting of the server, which is on
     * by default.
     */
    @Override
    public boolean getOnlineMode() { return false; }

    @Override
    public Logger getLogger() { return logger; }

    @Override
    public File getPluginsFolder() { return pluginsFolder; }

    /**
     * Gives a copy taken under the lock, so it does not follow later joins and quits, whereas
     * Paper hands out an unmodifiable view of its live player list.
     */
    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        synchronized (online) {
            return List.copyOf(online.values());
        }
    }

    @Override
    public Player getPlayer(UUID id) {
        synchronized (online) {
            return online.get(id);
        }
    }

    @Override
    public Player getPlayerExact(String name) {
        for (Player player : getOnlinePlayers()) if (player.getName().equalsIgnoreCase(name)) return player;
        return null;
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        Person person = known.get(id);
        return person != null ? person : new Person(this, id, null, null);
    }

    @Override
    public OfflinePlayer getOfflinePlayerIfCached(String name) {
        for (Person person : known.values()) if (person.getName().equalsIgnoreCase(name)) return person;
        return null;
    }

    @Override
    public ConsoleCommandSender getConsoleSender() { return console; }

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        if (registry.dispatch(sender, commandLine)) return true;
        sender.sendMessage(Component.text("Unknown command. Type \"/help\" for help."));
        return false;
    }

    @Override
    public boolean isPrimaryThread() { return main.isMain(); }

    @Override
    public PluginManager getPluginManager() { return registry; }

    @Override
    public ServicesManager getServicesManager() { return registry; }

    @Override
    public CommandMap getCommandMap() { return registry; }

    @Override
    public BukkitScheduler getScheduler() { return main; }

    @Override
    public AsyncScheduler getAsyncScheduler() { return pool; }

    @Override
    public GlobalRegionScheduler getGlobalRegionScheduler() { return main; }
}
