// Stands in for the Paper server: the members of Server that the plug-in and bStats call.
package org.bukkit;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import java.io.File;
import java.util.Collection;
import java.util.UUID;
import java.util.logging.Logger;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    String getName();
    String getVersion();
    boolean getOnlineMode();
    Logger getLogger();
    File getPluginsFolder();
    Collection<? extends Player> getOnlinePlayers();
    Player getPlayer(UUID id);
    Player getPlayerExact(String name);
    /** Never null; an unknown player has no name. */
    OfflinePlayer getOfflinePlayer(UUID id);
    /** A player who has joined this server, or null. */
    OfflinePlayer getOfflinePlayerIfCached(String name);
    ConsoleCommandSender getConsoleSender();
    boolean dispatchCommand(CommandSender sender, String commandLine);
    boolean isPrimaryThread();
    PluginManager getPluginManager();
    ServicesManager getServicesManager();
    CommandMap getCommandMap();
    BukkitScheduler getScheduler();
    AsyncScheduler getAsyncScheduler();
    GlobalRegionScheduler getGlobalRegionScheduler();
}
