/*
 * Builds the plugin's services on the first setup call and re-applies configuration on each call.
 * The store is created with a callback that runs against a new backend: it subscribes the network
 * to it, re-keys online players' sessions by address key and clears cursors. Each setup then
 * passes the origin name and wanted storage settings to the store, registers enforcement modules,
 * the API, a permission and the command families. Shutdown closes the store, and screen renders
 * the screen shown for a ban entry.
 */
package co.callavan.xbans;

import co.callavan.xbans.command.ImportCommand;
import co.callavan.xbans.command.IpCommands;
import co.callavan.xbans.command.LookupCommands;
import co.callavan.xbans.command.PunishCommands;
import co.callavan.xbans.command.RevokeCommands;
import co.callavan.xbans.config.XBConfig;
import co.callavan.xbans.core.Setup;
import co.callavan.xbans.core.XenaPlugin;
import co.callavan.xbans.core.config.ConfigSpec;
import co.callavan.xbans.core.player.Profiles;
import co.callavan.xbans.enforce.Gate;
import co.callavan.xbans.enforce.MuteGuard;
import co.callavan.xbans.enforce.Sessions;
import co.callavan.xbans.importer.Imports;
import co.callavan.xbans.ip.Alts;
import co.callavan.xbans.lookup.Cursors;
import co.callavan.xbans.lookup.Texts;
import co.callavan.xbans.model.Entry;
import co.callavan.xbans.network.Network;
import co.callavan.xbans.storage.Store;

import java.util.HashMap;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.permissions.PermissionDefault;

/** @see XenaPlugin */
public class XBans extends XenaPlugin<XBConfig> {

    private Store store;
    private Sessions sessions;
    private Texts texts;
    private Punisher punisher;
    private Profiles profiles;
    private Cursors cursors;
    private Network network;
    private Alts alts;
    private Api api;
    private Imports imports;

    @Override
    protected ConfigSpec<XBConfig> configSpec() { return XBConfig.SPEC; }

    @Override
    protected int bStatsId() { return 35418; }

    @Override
    protected void setup(Setup setup, XBConfig config) {
        // Services are built only while the store is still null; later calls keep the existing
        // instances and only repeat the store settings and registrations below.
        if (this.store == null) {
            this.sessions = new Sessions();
            this.texts = new Texts(this::config);
            this.punisher = new Punisher(this);
            this.profiles = new Profiles(tasks());

            // Created before the store so the backend callback can reach it through this.network.
            this.network = new Network(this);

            this.store =
                    new Store(
                            tasks(),
                            getLogger(),
                            getDataFolder().toPath(),
                            (backend) -> {
                                // Each backend handed to this callback gets the network subscribed
                                // to it.
                                this.network.subscribe(backend);

                                /*
                                 * Re-keys the online players' sessions by their address key on the new backend,
                                 * when IP tracking is enabled.
                                 */
                                var keys = new HashMap<UUID, String>();
                                // Reads the current config() when the callback runs, not the
                                // config passed to this setup call.
                                var trackIps = config().ips().enabled();

                                for (var player : getServer().getOnlinePlayers()) {
                                    var address = player.getAddress();
                                    // The key is null when IP tracking is off or the player has no
                                    // address; such players are left out of the map.
                                    var addressKey = trackIps && address != null ? backend.keys().key(address.getAddress()) : null;

                                    if (addressKey != null) keys.put(player.getUniqueId(), addressKey);
                                }

                                this.sessions.rekey(keys);

                                // Cursors are assigned only after the Store constructor returns,
                                // so this check covers a callback that runs before then.
                                if (this.cursors != null) this.cursors.clear();
                            });
            this.cursors = new Cursors(this.store);
            this.alts = new Alts(this);
            this.api = new Api(this);
            this.imports = new Imports(this);
        }

        // Origin and sync run on every setup call, so changed server name, storage, network or IP
        // hash settings reach the existing store.
        this.store.origin(config.scopes().serverName());
        this.store.sync(new Store.Wanted(config.storage(), config.network(), config.ips().hash()));

        setup.module("enforce.login", () -> new Gate(this));
        setup.module("enforce.chat", () -> new MuteGuard.Chat(this));
        setup.module("enforce.legacy-chat", () -> new MuteGuard.LegacyChat(this));

        // These three guards register only when their config flag is on; an off flag registers no
        // module for that name.
        if (config.mutes().blockSigns()) setup.module("enforce.signs", () -> new MuteGuard.Signs(this));
        if (config.mutes().blockBooks()) setup.module("enforce.books", () -> new MuteGuard.Books(this));
        if (config.mutes().blockAnvils()) setup.module("enforce.anvils", () -> new MuteGuard.Anvils(this));

        setup.module("api", () -> this.api);

        setup.permission("xbans.notify.banned-join", PermissionDefault.OP);

        PunishCommands.register(setup, this, config);
        RevokeCommands.register(setup, this, config);
        LookupCommands.register(setup, this, config);
        IpCommands.register(setup, this, config);

        setup.subcommand(ImportCommand.spec(this));
    }

    /**
     * The store is null if setup never ran, so there is nothing to close.
     */
    @Override
    protected void shutdown() { if (this.store != null) this.store.close(); }

    /**
     * What a player is shown as a screen.
     *
     * @param entry the ban applying
     * @param now   the time to use
     * @return the rendered screen
     */
    public Component screen(Entry entry, long now) {
        var screens = config().screens();
        // The IP check comes first, so an IP ban uses the ipBan screen even when temporary;
        // otherwise a null expiry picks ban and any expiry picks tempBan.
        var screen =
                entry.punishment().ipBased()
                ? screens.ipBan()
                : entry.punishment().isPermanent() ? screens.ban() : screens.tempBan();

        // Placeholders come from the entry at the given time, so the same entry can render
        // differently as now changes.
        return screen.render(this.texts.of(entry, now));
    }

    /**
     * @return the storage
     */
    public Store store() { return this.store; }

    /**
     * @return sessions
     * @see Sessions
     */
    public Sessions sessions() { return this.sessions; }

    /**
     * @return templates
     * @see #screen(Entry, long)
     * @see Texts
     */
    public Texts texts() { return this.texts; }

    /**
     * @return the punisher
     */
    public Punisher punisher() { return this.punisher; }

    /**
     * @return the player profiles
     * @see Profiles
     */
    public Profiles profiles() { return this.profiles; }

    /**
     * @return the cursors
     * @see Cursors
     */
    public Cursors cursors() { return this.cursors; }

    /**
     * @see Imports
     * @return the imports
     */
    public Imports imports() { return this.imports; }

    /**
     * @see Alts
     * @return alts
     */
    public Alts alts() { return this.alts; }
}
