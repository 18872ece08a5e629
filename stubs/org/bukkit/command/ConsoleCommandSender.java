// Stands in for the Paper server: the server console.
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender {
}
