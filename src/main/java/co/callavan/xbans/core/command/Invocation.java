package co.callavan.xbans.core.command;

import co.callavan.xbans.config.XBConfig;
import co.callavan.xbans.core.text.Placeholders;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** One run of a command: who ran it and with which words. Failures are thrown as {@link CommandFailure}. */
public final class Invocation {

    private final CommandSender sender;
    private final String[] args;
    private final String usage;
    private final XBConfig.Errors errors;

    /**
     * @param sender who ran the command
     * @param args   the words after the command
     * @param usage  the command's usage line
     * @param errors the replies for failures
     */
    public Invocation(CommandSender sender, String[] args, String usage, XBConfig.Errors errors) {
        this.sender = sender;
        this.args = args;
        this.usage = usage;
        this.errors = errors;
    }

    /** @return who ran the command */
    public CommandSender sender() { return sender; }

    /** @return the word at {@code index}, or null past the end */
    public String arg(int index) { return index < args.length ? args[index] : null; }

    /** @return how many words were given */
    public int size() { return args.length; }

    /** @return the failure that shows the usage line, to throw */
    public CommandFailure usage() {
        return new CommandFailure(errors.usage(), Placeholders.text("usage", usage));
    }

    /** The word at {@code index} as a number from {@code min} to {@code max}; a failure otherwise. */
    public int integer(int index, int min, int max) {
        String word = arg(index);
        try {
            int number = Integer.parseInt(word);
            if (number >= min && number <= max) return number;
        } catch (NumberFormatException e) {
            // reported below
        }
        throw new CommandFailure(errors.notNumber(), Placeholders.text("arg", word),
                Placeholders.text("min", min), Placeholders.text("max", max));
    }

    /** The online player named by the word at {@code index} ({@code fallback} when there is none); a failure otherwise. */
    public Player target(int index, String fallback) {
        String name = arg(index) != null ? arg(index) : fallback;
        Player player = Bukkit.getPlayerExact(name);
        if (player == null) throw new CommandFailure(errors.notOnline(), Placeholders.text("player", name));
        return player;
    }

    /** @return the sender as a player; a failure for the console */
    public Player player() {
        if (sender instanceof Player player) return player;
        throw new CommandFailure(errors.playersOnly());
    }

    /** Fails unless the sender holds the permission. */
    public void require(String permission) {
        if (!sender.hasPermission(permission)) throw new CommandFailure(errors.noPermission());
    }
}
