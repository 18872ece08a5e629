// Stands in for the Paper server: the plug-in manager (plug-ins, events, permissions), the services manager
// and the command map.
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import net.kyori.adventure.text.Component;
import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredListener;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;

final class Registry implements PluginManager, ServicesManager, CommandMap {
    private final Realm realm;
    private final Map<String, Permission> permissions = new ConcurrentHashMap<>();
    private final Map<String, Command> commands = new ConcurrentHashMap<>();
    private final List<Service> services = new CopyOnWriteArrayList<>();
    private final Map<String, Plugin> plugins = new ConcurrentHashMap<>();

    private record Service(Class<?> type, Object provider, Plugin plugin, ServicePriority priority) {}

    Registry(Realm realm) { this.realm = realm; }

    /** Turns the plug-in on; if that fails it is turned off again. */
    void enable(JavaPlugin plugin) {
        plugin.getLogger().info("Enabling " + plugin.getDescription().getFullName());
        // getPlugin finds a plug-in only once enable has been called, and it stays there after
        // disable, whereas Paper finds a plug-in as soon as it is loaded.
        plugins.put(plugin.getName(), plugin);
        try {
            plugin.setEnabled(true);
        } catch (Throwable e) {
            realm.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getDescription().getFullName() + " (Is it up to date?)", e);
            disable(plugin);
        }
    }

    /** Turns the plug-in off and drops its tasks, listeners and services. */
    void disable(JavaPlugin plugin) {
        if (!plugin.isEnabled()) return;
        plugin.getLogger().info("Disabling " + plugin.getDescription().getFullName());
        try {
            plugin.setEnabled(false);
        } catch (Throwable e) {
            realm.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getDescription().getFullName(), e);
        }
        realm.main.cancelTasks(plugin);
        realm.pool.cancelTasks(plugin);
        HandlerList.unregisterAll(plugin);
        unregisterAll(plugin);
    }

    @Override
    public Plugin getPlugin(String name) { return plugins.get(name); }

    // Events

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Throws IllegalStateException here, where Bukkit throws IllegalPluginAccessException with
        // the same message.
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        Set<Method> methods = new LinkedHashSet<>(Arrays.asList(listener.getClass().getMethods()));
        methods.addAll(Arrays.asList(listener.getClass().getDeclaredMethods()));
        for (Method method : methods) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            // A handler method with the wrong parameters is skipped silently, unlike Bukkit, which
            // logs it as an invalid EventHandler method signature.
            if (handler == null || method.isBridge() || method.isSynthetic() || method.getParameterCount() != 1
                    || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) continue;
            method.setAccessible(true);
            handlers(method.getParameterTypes()[0]).register(
                    new RegisteredListener(listener, method, handler.priority(), plugin, handler.ignoreCancelled()));
        }
    }

    /** The HandlerList from the nearest class declaring a static getHandlerList(). */
    private static HandlerList handlers(Class<?> type) {
        for (Class<?> c = type; c != null && c != Event.class; c = c.getSuperclass()) {
            try {
                Method get = c.getDeclaredMethod("getHandlerList");
                get.setAccessible(true);
                return (HandlerList) get.invoke(null);
            } catch (NoSuchMethodException e) {
                // Look in the superclass.
            } catch (IllegalAccessException | InvocationTargetException e) {
                throw new IllegalStateException(e);
            }
        }
        // Bukkit throws IllegalPluginAccessException with this message here, not
        // IllegalArgumentException.
        throw new IllegalArgumentException("Unable to find handler list for event " + type.getName() + ". Static getHandlerList method required!");
    }

    @Override
    public void callEvent(Event event) {
        if (event.isAsynchronous() && realm.isPrimaryThread()) {
            throw new IllegalStateException(event.getEventName() + " may only be triggered asynchronously.");
        }
        if (!event.isAsynchronous() && !realm.isPrimaryThread()) {
            throw new IllegalStateException(event.getEventName() + " may only be triggered synchronously.");
        }
        for (RegisteredListener listener : event.getHandlers().getRegisteredListeners()) {
            if (!listener.getPlugin().isEnabled()) continue;
            try {
                listener.callEvent(event);
            } catch (Throwable e) {
                realm.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to "
                        + listener.getPlugin().getDescription().getFullName(), e);
            }
        }
    }

    // Permissions

    @Override
    public void addPermission(Permission perm) {
        String name = perm.getName().toLowerCase(Locale.ROOT);
        if (permissions.putIfAbsent(name, perm) != null) {
            throw new IllegalArgumentException("The permission " + name + " is already defined!");
        }
    }

    @Override
    public Permission getPermission(String name) { return permissions.get(name.toLowerCase(Locale.ROOT)); }

    @Override
    public void removePermission(Permission perm) { removePermission(perm.getName()); }

    @Override
    public void removePermission(String name) { permissions.remove(name.toLowerCase(Locale.ROOT)); }

    Collection<Permission> permissions() { return permissions.values(); }

    // Services

    @Override
    public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        // No ServiceRegisterEvent is fired, unlike Bukkit, whose services manager calls one on
        // each registration and a ServiceUnregisterEvent on each removal.
        services.add(new Service(service, provider, plugin, priority));
    }

    @Override
    public <T> T load(Class<T> service) {
        Service best = null;
        for (Service s : services) {
            // Of equal priorities the first registered wins.
            if (s.type() == service && (best == null || s.priority().compareTo(best.priority()) > 0)) best = s;
        }
        return best == null ? null : service.cast(best.provider());
    }

    @Override
    public void unregister(Class<?> service, Object provider) {
        services.removeIf(s -> s.type() == service && s.provider() == provider);
    }

    @Override
    public void unregisterAll(Plugin plugin) { services.removeIf(s -> s.plugin() == plugin); }

    // Commands

    @Override
    public boolean register(String fallbackPrefix, Command command) {
        String prefix = fallbackPrefix.toLowerCase(Locale.ENGLISH).trim();
        // The command's own register(CommandMap) is never called, so the command does not report
        // itself as registered, unlike in Bukkit's command map.
        boolean registered = add(prefix, command.getName(), command);
        for (String alias : command.getAliases()) add(prefix, alias, command);
        return registered;
    }

    /** Known as prefix:label always, and as label unless another command has it. */
    private boolean add(String prefix, String label, Command command) {
        label = label.toLowerCase(Locale.ENGLISH).trim();
        commands.put(prefix + ":" + label, command);
        return commands.putIfAbsent(label, command) == null;
    }

    @Override
    public Map<String, Command> getKnownCommands() { return commands; }

    /** Runs the command line; false when no command of that label is there for the sender. */
    boolean dispatch(CommandSender sender, String line) {
        String[] words = line.split(" ");
        if (words.length == 0) return false;
        String label = words[0].toLowerCase(Locale.ENGLISH);
        Command command = commands.get(label);
        if (command == null || !command.testPermissionSilent(sender)) return false;
        try {
            command.execute(sender, label, Arrays.copyOfRange(words, 1, words.length));
        } catch (Throwable e) {
            realm.getLogger().log(Level.SEVERE, "Unhandled exception executing '" + line + "'", e);
            sender.sendMessage(Component.text("An internal error occurred while attempting to perform this command"));
        }
        return true;
    }

    /** The completions of the line's last word: labels for the first word, else the command's own. */
    List<String> complete(CommandSender sender, String line) {
        int space = line.indexOf(' ');
        if (space < 0) {
            String start = line.toLowerCase(Locale.ENGLISH);
            return commands.entrySet().stream()
                    .filter(e -> e.getKey().startsWith(start) && e.getValue().testPermissionSilent(sender))
                    .map(Map.Entry::getKey).sorted().toList();
        }
        String label = line.substring(0, space).toLowerCase(Locale.ENGLISH);
        Command command = commands.get(label);
        if (command == null || !command.testPermissionSilent(sender)) return List.of();
        List<String> completions = command.tabComplete(sender, label, line.substring(space + 1).split(" ", -1));
        return completions == null ? List.of() : completions;
    }
}
