/*
 * Plugin entry point that builds every service on enable, keeps one static instance, and shuts
 * games and the resource pack down on disable. onEnable runs in a fixed order: default files,
 * keys, configuration and messages, snapshot store, arenas (loaded at once), voice bridge, pack
 * manager, then the game manager. Only after that does it hook optional voice chat, register
 * listeners and the mafia command, and clear leftovers from earlier runs. reloadAll swaps
 * configuration and messages and restarts the pack, but keeps arenas and running games.
 */
package org.lorvivex.mafiX;

import java.io.File;

import org.lorvivex.mafiX.arena.ArenaManager;
import org.lorvivex.mafiX.command.MafiaCommand;
import org.lorvivex.mafiX.config.Lang;
import org.lorvivex.mafiX.config.PluginConfig;
import org.lorvivex.mafiX.game.GameManager;
import org.lorvivex.mafiX.gui.MenuListener;
import org.lorvivex.mafiX.listener.GameplayListener;
import org.lorvivex.mafiX.listener.PlayerConnectionListener;
import org.lorvivex.mafiX.listener.ProtectionListener;
import org.lorvivex.mafiX.pack.PackManager;
import org.lorvivex.mafiX.snapshot.Leftovers;
import org.lorvivex.mafiX.snapshot.SnapshotStore;
import org.lorvivex.mafiX.voice.VoiceBridge;
import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

/** Главный класс плагина: владеет всеми сервисами. */
public final class MafiX extends JavaPlugin {

    private static MafiX instance;

    private PluginConfig pluginConfig;
    private Lang lang;
    private ArenaManager arenaManager;
    private GameManager gameManager;
    private SnapshotStore snapshotStore;
    private VoiceBridge voiceBridge;
    private Keys keys;
    private PackManager packManager;

    @Override
    public void onEnable() {
        instance = this;
        saveDefaultConfig();
        // saveResource with replace false does not overwrite, and Bukkit logs a warning when the
        // file already exists, so the check skips the call for an existing messages.yml.
        if (!new File(getDataFolder(), "messages.yml").exists()) {
            saveResource("messages.yml", false);
        }

        keys = new Keys(this);
        pluginConfig = new PluginConfig(this);
        lang = new Lang(this);
        snapshotStore = new SnapshotStore(this);
        // Must come after PluginConfig, because load reads cfg() for the default minimum player
        // count of arenas that store none.
        arenaManager = new ArenaManager(this);
        arenaManager.load();
        voiceBridge = new VoiceBridge();

        packManager = new PackManager(this);
        packManager.start();

        gameManager = new GameManager(this);

        // Simple Voice Chat — опционально: подключаем, только если он есть.
        if (Bukkit.getPluginManager().getPlugin("voicechat") != null) {
            try {
                // The hook class is looked up by name, so this class has no direct reference to
                // it. Catching Throwable also covers linkage errors, and any failure only logs a
                // warning while the plugin keeps running without voice.
                Class.forName("org.lorvivex.mafiX.voice.SvcVoiceHook")
                        .getMethod("register", MafiX.class, VoiceBridge.class)
                        .invoke(null, this, voiceBridge);
            } catch (Throwable t) {
                getLogger().warning("Не удалось подключиться к Simple Voice Chat: " + t);
            }
        } else {
            getLogger().info("Simple Voice Chat не найден — игра пойдёт без голосового чата.");
        }

        // Слушатели.
        PluginManager pm = Bukkit.getPluginManager();
        pm.registerEvents(new PlayerConnectionListener(this), this);
        pm.registerEvents(new ProtectionListener(this), this);
        pm.registerEvents(new GameplayListener(this), this);
        pm.registerEvents(new MenuListener(this), this);

        // Команда.
        PluginCommand cmd = getCommand("mafia");
        // getCommand returns null when mafia is not declared in plugin.yml, and the plugin then
        // runs without the command.
        if (cmd != null) {
            MafiaCommand executor = new MafiaCommand(this);
            cmd.setExecutor(executor);
            cmd.setTabCompleter(executor);
        }

        // Зачистка всего, что могли оставить игры в прошлый раз.
        Leftovers.unregisterDeadTeam();
        int removed = Leftovers.removeOurEntitiesEverywhere();
        if (removed > 0) {
            getLogger().info("Удалено оставшихся служебных сущностей: " + removed);
        }

        // Игроки, уже находящиеся на сервере при включении: событие входа для них не придёт.
        for (Player p : Bukkit.getOnlinePlayers()) {
            Leftovers.cleanup(this, p);
        }

        getLogger().info("MafiX включён. Арен: " + arenaManager.all().size());
    }

    @Override
    public void onDisable() {
        // Null when onEnable failed before the game manager was built. Games are stopped before
        // the dead team is unregistered.
        if (gameManager != null) {
            gameManager.stopAll();
            Leftovers.unregisterDeadTeam();
        }
        if (packManager != null) {
            packManager.stop();
        }
        // get() returns null from this point on.
        instance = null;
    }

    /** Полная перезагрузка: config.yml, messages.yml и пак. Арены не трогает. */
    public void reloadAll() {
        // The file is reread first, so anything that calls getConfig() afterwards sees its current
        // contents.
        reloadConfig();
        pluginConfig = new PluginConfig(this);
        lang = new Lang(this);
        // Restarts the existing PackManager instance rather than creating a new one.
        packManager.start();
    }

    public static MafiX get() { return instance; }

    public PluginConfig cfg() { return pluginConfig; }
    public Lang lang() { return lang; }
    public ArenaManager arenas() { return arenaManager; }
    public GameManager games() { return gameManager; }
    public SnapshotStore snapshots() { return snapshotStore; }
    public VoiceBridge voice() { return voiceBridge; }
    public PackManager pack() { return packManager; }
    public Keys keys() { return keys; }
}
