package co.callavan.xbans.enforce;

import co.callavan.xbans.XBans;
import co.callavan.xbans.core.Module;
import co.callavan.xbans.model.Entry;
import co.callavan.xbans.storage.Store;

import io.papermc.paper.event.player.AsyncChatEvent;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerEditBookEvent;

/**
 * Keeps a muted player quiet: one guard per way of writing, each a module of its own so the
 * config can switch it off.
 */
public abstract class MuteGuard implements Module, Listener {

    private final XBans plugin;

    /**
     * @param plugin the plugin
     */
    protected MuteGuard(XBans plugin) {
        this.plugin = plugin;
    }

    @Override
    public void enable() {
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    @Override
    public void disable() {
        HandlerList.unregisterAll(this);
    }

    /**
     * Whether the player has an active mute, by account or session address, on this server's
     * scope; when they do, they are told so.
     *
     * @param player the player writing
     * @return true when they are to be blocked
     */
    protected boolean muted(Player player) {
        Store.Backend backend = plugin.store().backend();
        if (backend == null) return false;
        long now = System.currentTimeMillis();
        Entry mute = backend.active().mute(player.getUniqueId(), plugin.sessions().ip(player.getUniqueId()),
                plugin.config().scopes().serverName(), now);
        if (mute == null) return false;
        plugin.config().messages().muted().send(player, plugin.texts().of(mute, now));
        return true;
    }

    /** Paper's chat. */
    public static final class Chat extends MuteGuard {

        /**
         * @param plugin the plugin
         */
        public Chat(XBans plugin) {
            super(plugin);
        }

        /**
         * @param event a chat message
         */
        @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
        public void onChat(AsyncChatEvent event) {
            if (muted(event.getPlayer())) event.setCancelled(true);
        }
    }

    /** The legacy chat event, for servers where other plug-ins still drive it. */
    public static final class LegacyChat extends MuteGuard {

        /**
         * @param plugin the plugin
         */
        public LegacyChat(XBans plugin) {
            super(plugin);
        }

        /**
         * @param event a chat message
         */
        @SuppressWarnings("deprecation")
        @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
        public void onChat(AsyncPlayerChatEvent event) {
            if (muted(event.getPlayer())) event.setCancelled(true);
        }
    }

    /** Sign text. */
    public static final class Signs extends MuteGuard {

        /**
         * @param plugin the plugin
         */
        public Signs(XBans plugin) {
            super(plugin);
        }

        /**
         * @param event a sign being written
         */
        @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
        public void onSign(SignChangeEvent event) {
            if (muted(event.getPlayer())) event.setCancelled(true);
        }
    }

    /** Book text. */
    public static final class Books extends MuteGuard {

        /**
         * @param plugin the plugin
         */
        public Books(XBans plugin) {
            super(plugin);
        }

        /**
         * @param event a book being edited or signed
         */
        @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
        public void onBook(PlayerEditBookEvent event) {
            if (muted(event.getPlayer())) event.setCancelled(true);
        }
    }

    /** Anvil renames: a muted player gets no result. */
    public static final class Anvils extends MuteGuard {

        /**
         * @param plugin the plugin
         */
        public Anvils(XBans plugin) {
            super(plugin);
        }

        /**
         * @param event an anvil preparing its result
         */
        @EventHandler(priority = EventPriority.LOWEST)
        public void onAnvil(PrepareAnvilEvent event) {
            if (event.getView().getPlayer() instanceof Player player && muted(player)) event.setResult(null);
        }
    }
}
