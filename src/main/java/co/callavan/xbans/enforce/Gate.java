package co.callavan.xbans.enforce;

import co.callavan.xbans.Power;
import co.callavan.xbans.XBans;
import co.callavan.xbans.config.XBConfig;
import co.callavan.xbans.core.Module;
import co.callavan.xbans.core.text.Placeholders;
import co.callavan.xbans.model.Entry;
import co.callavan.xbans.storage.Store;

import java.net.InetSocketAddress;

import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * The door: refuses banned players at login (and everyone while the store has no backend),
 * records joins, keeps the sessions and alerts staff of banned alts.
 */
public final class Gate implements Module, Listener {

    private static final String NOTIFY_BANNED_JOIN = "xbans.notify.banned-join";

    private final XBans plugin;

    /**
     * @param plugin the plugin
     */
    public Gate(XBans plugin) {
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
     * Refuses a player banned by account or, with IPs on, by address, on this server's scope.
     *
     * @param event the login, off the main thread
     */
    @EventHandler
    public void onPreLogin(AsyncPlayerPreLoginEvent event) {
        XBConfig config = plugin.config();
        Store.Backend backend = plugin.store().backend();
        if (backend == null) {
            event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER, config.messages().notReady().render());
            return;
        }
        String key = config.ips().enabled() ? backend.keys().key(event.getAddress()) : null;
        long now = System.currentTimeMillis();
        Entry ban = backend.active().ban(event.getUniqueId(), key, config.scopes().serverName(), now);
        if (ban == null) return;
        event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_BANNED, plugin.screen(ban, now));
        // The joining name replaces the ban's target, so an IP ban names who tried rather than its address.
        TagResolver tags = TagResolver.resolver(plugin.texts().of(ban, now), Placeholders.text("player", event.getName()));
        plugin.tasks().global(() -> {
            for (Player player : Bukkit.getOnlinePlayers()) {
                if (player.hasPermission(NOTIFY_BANNED_JOIN)) config.messages().bannedJoin().send(player, tags);
            }
        });
    }

    /**
     * Records the join, keeps the player's session and, with IPs on, checks their alts.
     *
     * @param event the join
     */
    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        Store.Backend backend = plugin.store().backend();
        // The login check lets nobody in without a backend, and a backend once open stays.
        if (backend == null) return;
        boolean ips = plugin.config().ips().enabled();
        InetSocketAddress address = player.getAddress();
        String key = ips && address != null ? backend.keys().key(address.getAddress()) : null;
        plugin.sessions().put(player.getUniqueId(), key);
        plugin.store().seen(player.getUniqueId(), player.getName(), key, Power.weight(player),
                player.hasPermission(Power.EXEMPT));
        if (ips) plugin.alts().alertOnJoin(player.getUniqueId(), player.getName(), key);
    }

    /**
     * Drops the session; a player kicked by a punishment leaves without the quit message.
     *
     * @param event the quit
     */
    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        if (plugin.sessions().remove(event.getPlayer().getUniqueId())) event.quitMessage(null);
    }
}
