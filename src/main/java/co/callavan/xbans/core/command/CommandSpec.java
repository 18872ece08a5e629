package co.callavan.xbans.core.command;

import co.callavan.xbans.config.XBConfig;

import java.util.function.Consumer;

import org.bukkit.permissions.PermissionDefault;

/**
 * A command as the plug-in declares it: name, switch, permission, texts, completion and what it
 * does. Built by chaining; the setters return the same spec.
 */
public final class CommandSpec {

    private final String name;
    private final boolean enabled;
    private String permission;
    private PermissionDefault permissionDefault = PermissionDefault.OP;
    private String description = "";
    private String usage;
    private Completer completer;
    private Consumer<Invocation> handler;

    private CommandSpec(String name, boolean enabled, String permission) {
        this.name = name;
        this.enabled = enabled;
        this.permission = permission;
        this.usage = "/" + name;
    }

    /** An enabled command with the permission {@code xbans.<name>}. */
    public static CommandSpec named(String name) {
        return new CommandSpec(name, true, "xbans." + name);
    }

    /** A command switched and guarded as the config says; no permission there means {@code xbans.<name>}. */
    public static CommandSpec named(String name, XBConfig.Cmd cmd) {
        String permission = cmd.permission() == null || cmd.permission().isBlank() ? "xbans." + name : cmd.permission();
        return new CommandSpec(name, cmd.enabled(), permission);
    }

    /** @param permission the node a sender needs to run or complete the command */
    public CommandSpec permission(String permission) {
        this.permission = permission;
        return this;
    }

    /** @param permissionDefault who holds the permission without being granted it (operators unless set) */
    public CommandSpec permissionDefault(PermissionDefault permissionDefault) {
        this.permissionDefault = permissionDefault;
        return this;
    }

    /** @param description one line for help */
    public CommandSpec description(String description) {
        this.description = description;
        return this;
    }

    /** @param usage the usage line, such as {@code /ban <player>} */
    public CommandSpec usage(String usage) {
        this.usage = usage;
        return this;
    }

    /** @param completer the tab completion */
    public CommandSpec completes(Completer completer) {
        this.completer = completer;
        return this;
    }

    /** @param handler what the command does; it may throw {@link CommandFailure} */
    public CommandSpec executes(Consumer<Invocation> handler) {
        this.handler = handler;
        return this;
    }

    /** @return the name */
    public String name() { return name; }

    /** @return whether the command is registered */
    public boolean enabled() { return enabled; }

    /** @return the permission node */
    public String permission() { return permission; }

    /** @return who holds the permission by default */
    public PermissionDefault permissionDefault() { return permissionDefault; }

    /** @return the help line */
    public String description() { return description; }

    /** @return the usage line */
    public String usage() { return usage; }

    /** @return the completion, or null for none */
    public Completer completer() { return completer; }

    /** @return what the command does */
    public Consumer<Invocation> handler() { return handler; }
}
