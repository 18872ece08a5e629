package co.callavan.xbans.core.text;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.Tag;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.command.CommandSender;

/**
 * A MiniMessage template from the config. In chat, {@code <prefix>} stands for the configured
 * prefix; on a screen it stands for nothing.
 */
public final class Message {

    private static final MiniMessage MINI = MiniMessage.miniMessage();
    private static final TagResolver NO_PREFIX = TagResolver.resolver("prefix", Tag.selfClosingInserting(Component.empty()));

    /* The prefix of the current config, set by the plug-in on every load. */
    private static volatile TagResolver prefix = NO_PREFIX;

    private final String template;

    private Message(String template) {
        this.template = template;
    }

    /** @param template MiniMessage text */
    public static Message of(String template) {
        return new Message(template);
    }

    /** Makes {@code <prefix>} render as {@code template} (MiniMessage) in chat from now on. */
    public static void prefix(String template) {
        prefix = TagResolver.resolver("prefix", Tag.selfClosingInserting(MINI.deserialize(template)));
    }

    /** @return the MiniMessage text */
    public String template() { return template; }

    /** @return whether there is nothing to send */
    public boolean isEmpty() { return template.isEmpty(); }

    /** Renders the template for a screen (kick or login refusal). */
    public Component render(TagResolver... placeholders) {
        return MINI.deserialize(template, TagResolver.resolver(TagResolver.resolver(placeholders), NO_PREFIX));
    }

    /** Renders the template as a chat line. */
    public Component chat(TagResolver... placeholders) {
        return MINI.deserialize(template, TagResolver.resolver(TagResolver.resolver(placeholders), prefix));
    }

    /** Sends the chat line to the sender, unless the template is empty. */
    public void send(CommandSender sender, TagResolver... placeholders) {
        if (!isEmpty()) sender.sendMessage(chat(placeholders));
    }
}
