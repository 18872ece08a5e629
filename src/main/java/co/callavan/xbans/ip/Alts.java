package co.callavan.xbans.ip;

import co.callavan.xbans.XBans;
import co.callavan.xbans.core.text.Message;
import co.callavan.xbans.core.text.Placeholders;
import co.callavan.xbans.storage.Store;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * The join alert: when a player connects, tells the console and staff which of the
 * player's alts carry an active ban.
 */
public final class Alts {

    private final XBans xbans;

    /**
     * @param xbans the plugin
     */
    public Alts(XBans xbans) {
        this.xbans = xbans;
    }

    /**
     * Collects the accounts sharing an address with the joining player and alerts about
     * those carrying an active ban.
     *
     * @param uuid joining player
     * @param name joining player's name
     * @param ip   joining player's address, as xBans keys it
     */
    public void alertOnJoin(UUID uuid, String name, String ip) {
        // Two lookups, one by the joining address and one by the player's uuid. Their results are
        // merged in first-seen order, and putIfAbsent keeps one use per account.
        xbans.store().alts(null, ip)
                .thenCombine(xbans.store().alts(uuid, null), (same, sameUuid) -> {
                    Map<UUID, Store.IpUse> uses = new LinkedHashMap<>();
                    for (Store.IpUse use : same) {
                        uses.putIfAbsent(use.id(), use);
                    }
                    for (Store.IpUse use : sameUuid) {
                        uses.putIfAbsent(use.id(), use);
                    }
                    // The joining player is never reported as their own alt.
                    uses.remove(uuid);
                    return uses.values();
                })
                .thenAccept(uses -> {
                    Store.Backend backend = xbans.store().backend();
                    // Without a backend there is nothing to check, and nothing is sent.
                    if (backend == null) {
                        return;
                    }
                    String home = xbans.config().scopes().serverName();
                    long now = System.currentTimeMillis();
                    List<String> banned = new ArrayList<>();
                    for (Store.IpUse use : uses) {
                        // Only account bans (null address) active on this server at this moment
                        // count.
                        if (backend.active().ban(use.id(), null, home, now) != null) {
                            banned.add(use.name());
                        }
                    }
                    if (banned.isEmpty()) {
                        return;
                    }
                    Message message = xbans.config().broadcasts().altJoin();
                    TagResolver[] tags = {
                            Placeholders.text("player", name),
                            Placeholders.text("alts", String.join(", ", banned))};
                    // The lookups complete off the main thread, so the console and player messages
                    // are handed to the global task.
                    xbans.tasks().global(() -> {
                        Bukkit.getConsoleSender().sendMessage(message.chat(tags));
                        for (Player player : Bukkit.getOnlinePlayers()) {
                            if (player.hasPermission("xbans.notify.alts")) {
                                message.send(player, tags);
                            }
                        }
                    });
                })
                .exceptionally(error -> {
                    xbans.getLogger().warning("Couldn't check " + name + "'s alts: " + error.getMessage());
                    return null;
                });
    }
}
