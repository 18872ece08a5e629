package co.callavan.xbans.core.command;

import java.util.List;

import org.bukkit.command.CommandSender;

/** Tab completion of a command. */
@FunctionalInterface
public interface Completer {

    /**
     * @param sender who is typing
     * @param args   the words so far; the last one is being typed
     * @return the suggestions for the last word
     */
    List<String> complete(CommandSender sender, String[] args);
}
