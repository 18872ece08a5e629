// Stands in for the Paper server: whoever runs a command (the console or a player); an Adventure audience.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;
import org.bukkit.permissions.Permissible;

public interface CommandSender extends Audience, Permissible {
    String getName();
}
