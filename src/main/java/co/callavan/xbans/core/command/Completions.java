package co.callavan.xbans.core.command;

import java.util.Collection;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** Common suggestions for a {@link Completer}. */
public final class Completions {

    private Completions() {}

    /** The candidates that start with the word, ignoring case. */
    public static List<String> matching(String word, Collection<String> candidates) {
        String start = word.toLowerCase(Locale.ROOT);
        return candidates.stream().filter(candidate -> candidate.toLowerCase(Locale.ROOT).startsWith(start)).toList();
    }

    /** The names of online players that start with the word. */
    public static List<String> players(CommandSender sender, String word) {
        return matching(word, Bukkit.getOnlinePlayers().stream().map(Player::getName).toList());
    }
}
