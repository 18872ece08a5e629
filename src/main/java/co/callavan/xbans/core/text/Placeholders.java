package co.callavan.xbans.core.text;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

/** Placeholders for {@link Message} templates. */
public final class Placeholders {

    private Placeholders() {}

    /** {@code <name>} as the value's text, not parsed as MiniMessage. */
    public static TagResolver text(String name, Object value) {
        return Placeholder.unparsed(name, String.valueOf(value));
    }
}
