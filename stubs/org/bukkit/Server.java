// Stand-in for the Paper server API, written from what MafiX calls; not the real server.
package org.bukkit;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;

/** One server in memory: its folder, one world, players, plug-ins, ticks and output. */
public final class Server {

    private final File root;
    private final List<World> worlds = List.of(new World("world"));
    /** Online players by id; known players keep their state between visits. */
    private final Map<UUID, Player> online = new LinkedHashMap<>();
    private final Map<String, Player> known = new LinkedHashMap<>();
    private final PluginManager plugins = new PluginManager(this);
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final ScoreboardManager scoreboards = new ScoreboardManager();
    private final ServicesManager services = new ServicesManager();
    private final ConsoleCommandSender console = new ConsoleCommandSender();
    /** Every log line, in order. */
    public final List<String> log = new ArrayList<>();
    /** Where printed lines go; silent by default. */
    public Consumer<String> out = s -> { };

    public Server(File root) {
        this.root = root;
        Bukkit.setServer(this);
    }

    public File root() { return root; }
    public void print(String line) { out.accept(line); }

    /** Prints whether the server carried out a player's action or a plug-in cancelled it; true if carried out. */
    public boolean report(Player p, String action, boolean cancelled) {
        print(p.getName() + " [сервер] " + action + ": " + (cancelled ? "отменено плагином" : "выполнено"));
        return !cancelled;
    }

    public void log(String line) {
        log.add(line);
        print(line);
    }

    public Collection<Player> getOnlinePlayers() { return List.copyOf(online.values()); }
    public Player getPlayer(UUID id) { return online.get(id); }

    public Player getPlayer(String name) {
        for (Player p : online.values()) if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    /** The same name comes back as the same player, as the server's saved player data does. */
    public Player join(String name) {
        Player p = known.computeIfAbsent(name.toLowerCase(), k -> new Player(name, worlds.getFirst()));
        if (online.containsKey(p.getUniqueId())) return p;
        p.online(true);
        online.put(p.getUniqueId(), p);
        plugins.callEvent(new PlayerJoinEvent(p));
        return p;
    }

    public void quit(Player p) {
        if (!online.containsKey(p.getUniqueId())) return;
        plugins.callEvent(new PlayerQuitEvent(p));
        if (p.getVehicle() != null) p.getVehicle().removePassenger(p);
        p.closeInventory();
        online.remove(p.getUniqueId());
        p.online(false);
    }

    public World getWorld(String name) {
        for (World w : worlds) if (w.getName().equals(name)) return w;
        return null;
    }

    public List<World> getWorlds() { return worlds; }
    public PluginManager getPluginManager() { return plugins; }
    public BukkitScheduler getScheduler() { return scheduler; }
    public ScoreboardManager getScoreboardManager() { return scoreboards; }
    public ServicesManager getServicesManager() { return services; }
    public ConsoleCommandSender getConsoleSender() { return console; }
}
