/*
 * Keeps per-player game and leftover state consistent across joins, quits and chunk loads. On
 * quit, the LOWEST handler sets the quitting mark before games().leave(..., true) runs, and the
 * MONITOR handler clears it after every other quit listener. On join the mark is cleared, and a
 * task one tick later cleans leftovers for players who are not in a game and refreshes visibility.
 * Entities loaded with chunks are passed to Leftovers, which removes the plugin's own entities.
 */
package org.lorvivex.mafiX.listener;

import org.lorvivex.mafiX.MafiX;
import org.lorvivex.mafiX.snapshot.Leftovers;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.world.EntitiesLoadEvent;

public final class PlayerConnectionListener implements Listener {

    private final MafiX plugin;

    public PlayerConnectionListener(MafiX plugin) {
        this.plugin = plugin;
    }

    // ---- Вход ----

    @EventHandler(priority = EventPriority.LOWEST)
    public void onJoinEarly(PlayerJoinEvent e) {
        // Игрок не в игре: убираем оставшуюся запись о «мёртвом» игроке.
        if (plugin.games().gameOf(e.getPlayer().getUniqueId()) == null) {
            // LOWEST priority lets the stale dead entry, keyed by player name, go before other
            // join handlers run.
            Leftovers.removeDeadEntry(e.getPlayer().getName());
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent e) {
        Player p = e.getPlayer();
        // Clears any quitting mark still stored for this UUID.
        plugin.snapshots().markQuitting(p.getUniqueId(), false);

        // Следующий тик: чистим остатки игры и обновляем видимость.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (!p.isOnline()) {
                return;
            }
            if (plugin.games().gameOf(p.getUniqueId()) == null) {
                Leftovers.cleanup(plugin, p);
            }
            // Visibility is refreshed for every join, whether or not the player is in a game.
            plugin.games().refreshVisibility();
        }, 1L);
    }

    // ---- Выход ----

    @EventHandler(priority = EventPriority.LOWEST)
    public void onQuit(PlayerQuitEvent e) {
        // Отмечаем выход до того, как участник покинет игру.
        plugin.snapshots().markQuitting(e.getPlayer().getUniqueId(), true);

        // The quitting mark is set above before this call, so leave already sees the player as
        // disconnecting.
        plugin.games().leave(e.getPlayer(), true);

        Leftovers.removeDeadEntry(e.getPlayer().getName());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuitDone(PlayerQuitEvent e) {
        // MONITOR runs last, so the quitting mark covers every other quit handler.
        plugin.snapshots().markQuitting(e.getPlayer().getUniqueId(), false);
    }

    // ---- Загрузка чанков: чистим служебные сущности MafiX ----

    @EventHandler
    public void onEntitiesLoad(EntitiesLoadEvent e) {
        // The count is logged only when at least one entity was removed.
        int n = Leftovers.removeOurEntities(e.getEntities());
        if (n > 0) {
            plugin.getLogger().info("Удалено служебных сущностей MafiX из загруженного чанка: " + n);
        }
    }
}
