// Stands in for the Paper server: a command in the command map.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public abstract class Command {
    private final String name;
    private final List<String> aliases;
    private String permission;

    protected Command(String name, String description, String usageMessage, List<String> aliases) {
        this.name = name;
        this.aliases = new ArrayList<>(aliases);
    }

    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

    /** By default, the names of online players that start with the last argument. */
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) throws IllegalArgumentException {
        String last = args.length == 0 ? "" : args[args.length - 1].toLowerCase(Locale.ROOT);
        List<String> names = new ArrayList<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.getName().toLowerCase(Locale.ROOT).startsWith(last)) names.add(player.getName());
        }
        return names;
    }

    /** True when the command needs no permission or the sender holds one of its ';'-separated nodes. */
    public boolean testPermissionSilent(CommandSender target) {
        if (permission == null || permission.isEmpty()) return true;
        for (String node : permission.split(";")) {
            if (target.hasPermission(node)) return true;
        }
        return false;
    }

    public String getName() { return name; }
    public List<String> getAliases() { return aliases; }
    public void setPermission(String permission) { this.permission = permission; }
}
