package org.lorvivex.mafiX;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.craftbukkit.Main;
import org.bukkit.entity.Player;
import org.lorvivex.mafiX.game.Game;
import org.lorvivex.mafiX.game.Participant;

/**
 * The stand-in server in a temporary folder with the plug-in loaded from target/classes the way
 * the server loads a jar, driven by the same typed lines as the README's start command.
 */
public final class Table implements AutoCloseable {

    public static final File PLUGIN = new File("target/classes");

    public final Path dir;
    public final Main main;
    public final Server server;

    /** Config overrides as path, value pairs; the pack is off unless a test turns it on. */
    public Table(Path dir, boolean voice, Object... config) throws Exception {
        this.dir = dir;
        YamlConfiguration c = YamlConfiguration.loadConfiguration(new File(PLUGIN, "config.yml"));
        c.set("resource-pack.mode", "off");
        for (int i = 0; i + 1 < config.length; i += 2) c.set((String) config[i], config[i + 1]);
        c.save(dir.resolve("plugins/MafiX/config.yml").toFile());
        main = new Main(dir.toFile(), voice);
        server = main.server();
        main.load(PLUGIN);
    }

    public Table(Path dir, Object... config) throws Exception {
        this(dir, false, config);
    }

    public void run(String... lines) {
        for (String l : lines) main.handle(l);
    }

    public void seconds(double s) { run("wait " + s); }

    public Player player(String name) { return server.getPlayer(name); }

    /** Everything the player received so far, one line per item. */
    public List<String> got(String name) { return player(name).received(); }

    public boolean got(String name, String text) {
        return got(name).stream().anyMatch(l -> l.contains(text));
    }

    public MafiX plugin() { return MafiX.get(); }

    /** An enabled arena "table" around the origin: n seats on a circle, button at (5, 64, 5). */
    public void arena(int seats) {
        run("join Admin", "op Admin", "Admin tp 0 64 0", "Admin /mafia arena create table",
                "Admin /mafia arena sethologram");
        for (int i = 0; i < seats; i++) {
            double a = 2 * Math.PI * i / seats;
            run("Admin look " + Math.round(3 * Math.cos(a)) + " 64 " + Math.round(3 * Math.sin(a)),
                    "Admin /mafia arena addseat");
        }
        run("Admin look 3 64 3", "Admin /mafia arena setbutton", "Admin tp 5 64 5",
                "Admin /mafia arena minplayers " + Math.min(seats, 3), "Admin /mafia arena enable");
    }

    /** Players join the server and click the arena button. */
    public void join(String... names) {
        for (String n : names) run("join " + n, n + " tp 4 64 4", n + " click 3 64 3");
    }

    public Game game() {
        return plugin().games().game(plugin().arenas().get("table"));
    }

    public Participant participant(String name) {
        return plugin().games().participant(player(name).getUniqueId());
    }

    @Override
    public void close() {
        main.stop();
    }
}
