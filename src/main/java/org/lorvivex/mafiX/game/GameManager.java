/*
 * Holds the running games and routes players to them. Games are stored by lower-cased arena name,
 * at most one per arena, and a second map records which game each player UUID belongs to. tryJoin
 * checks permission, existing membership, arena state and free seats before creating or reusing a
 * game and calling Game.join. Game uses the package-private register, unregister and remove
 * methods to keep both maps current.
 */
package org.lorvivex.mafiX.game;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.lorvivex.mafiX.MafiX;
import org.lorvivex.mafiX.arena.Arena;
import org.lorvivex.mafiX.config.Lang;
import org.bukkit.entity.Player;

/**
 * Реестр всех игр. Одна игра на арену; также хранит, в какой игре находится каждый игрок.
 */
public final class GameManager {

    private final MafiX plugin;
    /**
     * Keys are arena names lower-cased at every access, so names differing only in case map to one
     * game.
     */
    private final Map<String, Game> games = new HashMap<>();
    /**
     * Concurrent, unlike games. A player absent here is in no game.
     */
    private final Map<UUID, Game> byPlayer = new ConcurrentHashMap<>();

    public GameManager(MafiX plugin) {
        this.plugin = plugin;
    }

    public Game game(Arena arena) {
        return games.get(arena.name().toLowerCase());
    }

    public Game gameOf(UUID player) {
        return byPlayer.get(player);
    }

    public Participant participant(UUID player) {
        Game g = byPlayer.get(player);
        return g == null ? null : g.participant(player);
    }

    public Collection<Game> all() {
        // Returns a snapshot, so callers can iterate while games are added or removed.
        return new ArrayList<>(games.values());
    }

    void register(UUID player, Game game) {
        byPlayer.put(player, game);
    }

    void unregister(UUID player) {
        byPlayer.remove(player);
    }

    void remove(Game game) {
        // The two-argument remove only deletes the entry if it still points to this game, so it
        // cannot evict a newer game on the same arena.
        games.remove(game.arena().name().toLowerCase(), game);
        // Drops every player mapped to this game through the live values view.
        byPlayer.values().removeIf(g -> g == game);
    }

    // --- Вход / выход ---

    /** Пытается добавить игрока в игру на арене (создаёт игру, если её нет). */
    public void tryJoin(Player p, Arena arena) {
        Lang lang = plugin.lang();
        if (!p.hasPermission("mafia.play")) {
            lang.send(p, "no-permission");
            return;
        }
        if (byPlayer.containsKey(p.getUniqueId())) {
            lang.send(p, "join.already");
            return;
        }
        if (!arena.enabled()) {
            lang.send(p, "join.disabled");
            return;
        }
        Game g = game(arena);
        // A game in PLAYING or FINAL refuses joins. Lobby and empty games still accept them.
        if (g != null && g.state().isRunning()) {
            lang.send(p, "join.started");
            return;
        }
        if (g != null && !g.hasFreeSeat()) {
            lang.send(p, "join.full");
            return;
        }
        if (g == null) {
            g = new Game(plugin, arena);
            games.put(arena.name().toLowerCase(), g);
        }
        // A failed join into a game with no participants leaves an empty registry entry, so it is
        // removed with the same guarded remove.
        if (!g.join(p) && g.participants().isEmpty()) {
            games.remove(arena.name().toLowerCase(), g); // убирает пустую игру, если вход не удался
        }
    }

    /** Удаляет игрока из его игры (если он не участник — просто снимает привязку). */
    public void leave(Player p, boolean quit) {
        Game g = byPlayer.get(p.getUniqueId());
        if (g == null) return;
        Participant pa = g.participant(p.getUniqueId());
        // A mapping with no participant is stale, so only the mapping is cleared and Game.leave is
        // not called.
        if (pa == null) {
            byPlayer.remove(p.getUniqueId());
            return;
        }
        g.leave(pa, quit);
    }

    /** Обновляет видимость во всех играх. */
    public void refreshVisibility() {
        for (Game g : games.values()) Visibility.apply(g);
    }

    /** Останавливает все игры. */
    public void stopAll() {
        // Iterates the all() snapshot rather than the live map.
        for (Game g : all()) g.stop("game.stopped-reload");
    }
}
