package co.callavan.xbans.core;

import co.callavan.xbans.core.command.CommandSpec;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.bukkit.permissions.PermissionDefault;

/**
 * What {@link XenaPlugin#setup} declares: modules, permissions, commands and the subcommands of the
 * root command. A fresh one is handed to every setup call, so a reload declares everything again.
 */
public final class Setup {

    final Map<String, Supplier<? extends Module>> modules = new LinkedHashMap<>();
    final Map<String, PermissionDefault> permissions = new LinkedHashMap<>();
    final List<CommandSpec> commands = new ArrayList<>();
    final List<CommandSpec> subcommands = new ArrayList<>();

    Setup() {}

    /**
     * @param name   the name a failure is logged under
     * @param module makes the module, once per enable
     */
    public void module(String name, Supplier<? extends Module> module) { modules.put(name, module); }

    /**
     * @param name         the permission node
     * @param defaultValue who holds it without being granted it
     */
    public void permission(String name, PermissionDefault defaultValue) { permissions.put(name, defaultValue); }

    /** @param spec a command of its own, such as {@code /ban} */
    public void command(CommandSpec spec) { commands.add(spec); }

    /** @param spec a subcommand of the root command, such as {@code /xbans import} */
    public void subcommand(CommandSpec spec) { subcommands.add(spec); }
}
