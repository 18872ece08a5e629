// Stands in for the Paper server: a player (online from join to quit or kick), or an offline one from the cache.
package standin;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

final class Person extends Sender implements Player {
    private final UUID id;
    private final String name;
    private final InetSocketAddress address;
    volatile boolean online;

    private final EntityScheduler scheduler = new EntityScheduler() {
        @Override
        public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired) {
            return online ? realm.main.now(new Task(plugin, task, 0, Person.this::isOnline, retired)) : null;
        }
    };

    Person(Realm realm, UUID id, String name, InetSocketAddress address) {
        super(realm);
        this.id = id;
        this.name = name;
        this.address = address;
    }

    @Override
    String who() { return name; }

    @Override
    Map<String, Boolean> nodes() { return realm.nodes.getOrDefault(id, Map.of()); }

    @Override
    public String getName() { return name; }

    @Override
    public UUID getUniqueId() { return id; }

    @Override
    public boolean isOnline() { return online; }

    @Override
    public boolean isOp() { return realm.ops.contains(id); }

    @Override
    public InetSocketAddress getAddress() { return address; }

    @Override
    public EntityScheduler getScheduler() { return scheduler; }

    @Override
    public void kick(Component message) {
        if (!realm.isPrimaryThread()) throw new IllegalStateException("Asynchronous player kick!");
        // Goes straight to the quit handling without firing a PlayerKickEvent, unlike Paper, where
        // a kick first fires a cancellable PlayerKickEvent.
        realm.leave(this, message);
    }
}
