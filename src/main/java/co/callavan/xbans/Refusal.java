package co.callavan.xbans;

import co.callavan.xbans.core.text.Message;

import java.util.concurrent.CompletionException;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.command.CommandSender;

/**
 * A message to the sender, carried as an exception so that a single {@code catch} can report it.
 *
 * <p>Stack traces and suppression are off, since a refusal is a message rather than a failure.</p>
 */
public final class Refusal extends RuntimeException {

    /**
     * Transient, so a serialized copy keeps only the template text held by the superclass. render
     * and send need the instance that was thrown.
     */
    private final transient Message message;
    private final transient TagResolver[] placeholders;

    /**
     * @param message      the entry that gets shown
     * @param placeholders the placeholders it is rendered with
     */
    public Refusal(Message message, TagResolver... placeholders) {
        // The raw template becomes getMessage() for logs. The placeholders are not applied there.
        super(message.template(), null, false, false);

        this.message = message;
        // The array is stored as passed, so later changes the caller makes to it show up in every
        // later render.
        this.placeholders = placeholders;
    }

    /**
     * Renders this refusal as a message.
     *
     * @return the rendered message
     */
    public Component render() { return this.message.render(this.placeholders); }

    /**
     * Delivers this refusal as a message.
     *
     * @param sender the recipient of the message
     */
    public void send(CommandSender sender) { this.message.send(sender, this.placeholders); }

    /**
     * Digs {@link Refusal} out of a failed future, unwrapping every {@link CompletionException} layer that has a cause.
     *
     * @param error the first error to look through
     * @return the {@link Refusal}, if there was one
     */
    public static Refusal of(Throwable error) {
        var current = error;

        // Only CompletionException layers are peeled. A layer without a cause stops the loop and
        // yields null, as does a null error or any other wrapper.
        while (current instanceof CompletionException && current.getCause() != null)
            current = current.getCause();

        return current instanceof Refusal refusal ? refusal : null;
    }

}
