package co.callavan.xbans.core;

import co.callavan.xbans.config.XBConfig;
import co.callavan.xbans.core.command.CommandFailure;
import co.callavan.xbans.core.command.CommandSpec;
import co.callavan.xbans.core.command.Completions;
import co.callavan.xbans.core.command.Invocation;
import co.callavan.xbans.core.config.ConfigSpec;
import co.callavan.xbans.core.task.Tasks;
import co.callavan.xbans.core.text.Message;
import co.callavan.xbans.core.text.Placeholders;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;

import org.bstats.bukkit.Metrics;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The plug-in's frame. On enable it reads {@code config.yml} through {@link #configSpec()}, starts
 * the {@link Tasks} and bStats, calls {@link #setup} and registers what it declared: commands under
 * the prefix {@code xbans}, the subcommands of {@code /xbans} (beside {@code reload}),
 * permissions, and the modules, which it then enables. {@code /xbans reload} reads the file again
 * and repeats the setup.
 *
 * @param <C> the config record
 */
public abstract class XenaPlugin<C> extends JavaPlugin {

    private static final String PREFIX = "xbans";

    private volatile C config;
    private Tasks tasks;
    private Metrics metrics;

    private final Map<String, Module> modules = new LinkedHashMap<>();
    /* The specs the registered commands run, replaced on every setup. */
    private volatile Map<String, CommandSpec> commands = Map.of();
    private volatile Map<String, CommandSpec> subcommands = Map.of();
    /* Commands in the server's command map, by name; each stays registered once. */
    private final Map<String, Bridge> registered = new HashMap<>();
    /* Permissions this plug-in added to the server. */
    private final List<String> permissions = new ArrayList<>();

    /** @return how {@code config.yml} is read */
    protected abstract ConfigSpec<C> configSpec();

    /** @return the plug-in's bStats id */
    protected abstract int bStatsId();

    /**
     * Declares the plug-in's modules, commands and permissions; called on enable and on every
     * reload, with the config just read.
     */
    protected abstract void setup(Setup setup, C config);

    /** Called last when the plug-in is disabled, after the modules are off. */
    protected abstract void shutdown();

    /** @return the current config */
    public C config() { return config; }

    /** @return the schedulers */
    public Tasks tasks() { return tasks; }

    /** @return the permission of {@code /xbans} and its subcommands */
    public String adminPermission() { return PREFIX + ".admin"; }

    @Override
    public void onEnable() {
        if (Files.notExists(configFile())) saveResource("config.yml", false);
        try {
            config = configSpec().load(configFile());
        } catch (IOException | IllegalArgumentException e) {
            throw new IllegalStateException("Couldn't read config.yml: " + e.getMessage(), e);
        }
        tasks = new Tasks(this);
        metrics = new Metrics(this, bStatsId());
        apply();
    }

    @Override
    public void onDisable() {
        disableModules();
        if (metrics != null) metrics.shutdown();
        shutdown();
    }

    private Path configFile() { return getDataFolder().toPath().resolve("config.yml"); }

    private XBConfig.Messages messages() { return ((XBConfig) config).messages(); }

    /* Runs setup with the current config, registers what it declared and enables the modules. */
    private void apply() {
        Message.prefix(messages().prefix());
        Setup setup = new Setup();
        setup(setup, config);
        register(setup);
        setup.modules.forEach((name, made) -> {
            try {
                Module module = made.get();
                module.enable();
                modules.put(name, module);
            } catch (RuntimeException e) {
                getLogger().log(Level.SEVERE, "Couldn't enable " + name, e);
            }
        });
    }

    private void disableModules() {
        modules.forEach((name, module) -> {
            try {
                module.disable();
            } catch (RuntimeException e) {
                getLogger().log(Level.SEVERE, "Couldn't disable " + name, e);
            }
        });
        modules.clear();
    }

    private void register(Setup setup) {
        Map<String, PermissionDefault> wanted = new LinkedHashMap<>();
        wanted.put(adminPermission(), PermissionDefault.OP);

        Map<String, CommandSpec> subs = new LinkedHashMap<>();
        subs.put("reload", CommandSpec.named("reload").permission(adminPermission())
                .description("Read config.yml again.").usage("/" + PREFIX + " reload")
                .executes(invocation -> reload(invocation.sender())));
        for (CommandSpec spec : setup.subcommands) {
            if (spec.enabled()) subs.put(spec.name().toLowerCase(Locale.ROOT), spec);
        }

        Map<String, CommandSpec> specs = new LinkedHashMap<>();
        specs.put(PREFIX, CommandSpec.named(PREFIX).permission(adminPermission())
                .description("Manage xBans.").usage("/" + PREFIX + " <" + String.join("|", subs.keySet()) + ">")
                .completes(this::completeRoot)
                .executes(this::runRoot));
        for (CommandSpec spec : setup.commands) {
            if (spec.enabled()) specs.put(spec.name(), spec);
        }

        for (CommandSpec spec : specs.values()) wanted.putIfAbsent(spec.permission(), spec.permissionDefault());
        for (CommandSpec spec : subs.values()) wanted.putIfAbsent(spec.permission(), spec.permissionDefault());
        setup.permissions.forEach(wanted::putIfAbsent);

        // Permissions are added afresh, so a reload's defaults apply.
        PluginManager manager = getServer().getPluginManager();
        permissions.forEach(manager::removePermission);
        permissions.clear();
        wanted.forEach((name, defaultValue) -> {
            if (manager.getPermission(name) == null) {
                manager.addPermission(new Permission(name, defaultValue));
                permissions.add(name);
            }
        });

        subcommands = subs;
        commands = specs;
        // A command switched off by a reload leaves the map, as if it had never been registered.
        registered.keySet().removeIf(name -> {
            if (specs.containsKey(name)) return false;
            getServer().getCommandMap().getKnownCommands().values().removeIf(command -> command == registered.get(name));
            return true;
        });
        // A command stays in the map while registered and runs whatever spec has its name now.
        specs.forEach((name, spec) -> registered.computeIfAbsent(name, key -> {
            Bridge made = new Bridge(spec);
            getServer().getCommandMap().register(PREFIX, made);
            return made;
        }).setPermission(spec.permission()));
    }

    /* Runs a spec for the sender; failures are told to the sender. */
    private void dispatch(CommandSender sender, CommandSpec spec, String[] args) {
        XBConfig.Errors errors = messages().error();
        try {
            if (spec == null || !sender.hasPermission(spec.permission())) throw new CommandFailure(errors.noPermission());
            spec.handler().accept(new Invocation(sender, args, spec.usage(), errors));
        } catch (CommandFailure failure) {
            failure.send(sender);
        } catch (RuntimeException e) {
            getLogger().log(Level.SEVERE, "/" + (spec == null ? "?" : spec.name()) + " by " + sender.getName() + " failed", e);
            errors.failed().send(sender);
        }
    }

    private List<String> complete(CommandSpec spec, CommandSender sender, String[] args) {
        if (spec == null || spec.completer() == null || !sender.hasPermission(spec.permission())) return List.of();
        return spec.completer().complete(sender, args);
    }

    private void runRoot(Invocation invocation) {
        CommandSpec sub = invocation.arg(0) == null ? null : subcommands.get(invocation.arg(0).toLowerCase(Locale.ROOT));
        if (sub == null) throw invocation.usage();
        String[] rest = new String[invocation.size() - 1];
        for (int i = 0; i < rest.length; i++) rest[i] = invocation.arg(i + 1);
        dispatch(invocation.sender(), sub, rest);
    }

    private List<String> completeRoot(CommandSender sender, String[] args) {
        if (args.length == 1) {
            return Completions.matching(args[0], subcommands.values().stream()
                    .filter(spec -> sender.hasPermission(spec.permission())).map(CommandSpec::name).toList());
        }
        return complete(subcommands.get(args[0].toLowerCase(Locale.ROOT)), sender, Arrays.copyOfRange(args, 1, args.length));
    }

    /* /xbans reload: a bad file keeps the old config; otherwise everything is set up again. */
    private void reload(CommandSender sender) {
        C fresh;
        try {
            fresh = configSpec().load(configFile());
        } catch (IOException | IllegalArgumentException e) {
            messages().error().reloadFailed().send(sender, Placeholders.text("error", e.getMessage()));
            return;
        }
        disableModules();
        config = fresh;
        apply();
        messages().reloaded().send(sender);
    }

    /* The server's side of a command: runs the spec that now has its name. */
    private final class Bridge extends Command {

        private final String key;

        Bridge(CommandSpec spec) {
            super(spec.name(), spec.description(), spec.usage(), List.of());
            this.key = spec.name();
        }

        @Override
        public boolean execute(CommandSender sender, String label, String[] args) {
            dispatch(sender, commands.get(key), args);
            return true;
        }

        @Override
        public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
            return complete(commands.get(key), sender, args);
        }
    }
}
