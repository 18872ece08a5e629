// Stands in for the Paper server: the commands the server knows, by label.
package org.bukkit.command;

public interface CommandMap {
    /** Registers the command as {@code name} (unless taken) and {@code fallbackPrefix:name}, with its aliases. */
    boolean register(String fallbackPrefix, Command command);

    /** Every label the server knows, with its command; removing a label unregisters it. */
    java.util.Map<String, Command> getKnownCommands();
}
