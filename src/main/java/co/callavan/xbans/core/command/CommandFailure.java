package co.callavan.xbans.core.command;

import co.callavan.xbans.core.text.Message;

import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.command.CommandSender;

/** Thrown by a command to stop and tell the sender why. Carries no stack trace. */
public final class CommandFailure extends RuntimeException {

    private final transient Message message;
    private final transient TagResolver[] placeholders;

    /**
     * @param message      what the sender is told
     * @param placeholders filled into it
     */
    public CommandFailure(Message message, TagResolver... placeholders) {
        super(message.template(), null, false, false);
        this.message = message;
        this.placeholders = placeholders;
    }

    /** Tells the sender. */
    public void send(CommandSender sender) { message.send(sender, placeholders); }
}
