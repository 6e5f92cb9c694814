/*
 * Handles clicks and resource-pack status for players tied to a game, looking everything up
 * through plugin.games() by UUID. onInteract splits players into two paths: those without a
 * participant record can only join, by right-clicking a block that an arena registers as its
 * button, while participants have almost every click cancelled and main-hand right-clicks with
 * tagged game items sent to menus or to leaving. onPack reports the final outcome of the plugin's
 * own resource pack to the player's game as a loaded or a failed signal.
 */
package org.lorvivex.mafiX.listener;

import org.lorvivex.mafiX.MafiX;
import org.lorvivex.mafiX.arena.Arena;
import org.lorvivex.mafiX.game.Game;
import org.lorvivex.mafiX.game.GameItems;
import org.lorvivex.mafiX.game.Participant;
import org.lorvivex.mafiX.gui.Menus;
import org.lorvivex.mafiX.pack.PackManager;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerResourcePackStatusEvent;
import org.bukkit.inventory.EquipmentSlot;

public final class GameplayListener implements Listener {

    private final MafiX plugin;

    public GameplayListener(MafiX plugin) {
        this.plugin = plugin;
    }

    // ---- Взаимодействие: предметы игрока и кнопка входа ----

    @EventHandler(priority = EventPriority.HIGH)
    public void onInteract(PlayerInteractEvent e) {
        Player p = e.getPlayer();
        // A null participant means the player is in no game, so the only thing their click can do
        // here is join one.
        Participant pa = plugin.games().participant(p.getUniqueId());

        if (pa == null) {
            // Посторонний: вход в игру через кнопку арены.
            if (e.getAction() == Action.RIGHT_CLICK_BLOCK && e.getHand() == EquipmentSlot.HAND
                    && e.getClickedBlock() != null) {
                // byButton maps the clicked block's location to an arena; a null result leaves the
                // click untouched, so ordinary blocks keep working for outsiders.
                Arena arena = plugin.arenas().byButton(e.getClickedBlock().getLocation());
                if (arena != null) {
                    e.setCancelled(true); // кнопка не должна сработать «ванильно»
                    plugin.games().tryJoin(p, arena);
                }
            }
            return;
        }

        // The game can still be null for a participant, and type is null whenever GameItems.type
        // finds no game-item type, so both are checked before any dispatch.
        Game game = plugin.games().gameOf(p.getUniqueId());
        String type = GameItems.type(e.getItem());

        // Бумага должна уметь «открываться» - её блокировать нельзя,
        // остальное выброс/перемещение уже запрещает ProtectionListener.
        if (GameItems.ROLE_CARD.equals(type) && (e.getAction() == Action.RIGHT_CLICK_AIR
                || e.getAction() == Action.RIGHT_CLICK_BLOCK)) {
            return;
        }

        // Every other participant click is cancelled, including left clicks and clicks that have
        // no game item, before deciding whether it does anything.
        e.setCancelled(true);
        // Off-hand events stop here, so a single click is acted on once, from the main hand.
        if (type == null || game == null || e.getHand() != EquipmentSlot.HAND) {
            return;
        }
        if (e.getAction() != Action.RIGHT_CLICK_AIR && e.getAction() != Action.RIGHT_CLICK_BLOCK) {
            return;
        }

        // The effect and sound menus open only in the lobby, and settings also require the host;
        // LEAVE works in any state.
        switch (type) {
            case GameItems.DEATH_EFFECT -> {
                if (game.state().isLobby()) {
                    Menus.openDeathEffect(p, game, pa);
                }
            }
            case GameItems.DEATH_SOUND -> {
                if (game.state().isLobby()) {
                    Menus.openDeathSound(p, game, pa);
                }
            }
            case GameItems.SETTINGS -> {
                if (game.state().isLobby() && game.isHost(pa)) {
                    Menus.openSettings(p, game);
                }
            }
            case GameItems.LEAVE -> {
                // The quit handler makes the same call with true, so false marks a leave chosen
                // through the item.
                plugin.games().leave(p, false);
                plugin.lang().send(p, "left");
            }
            default -> { /* role_card и пр. - без действия */ }
        }
    }

    // ---- Resource pack ----

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPack(PlayerResourcePackStatusEvent e) {
        // At MONITOR priority this handler only reads the final status and changes nothing in the
        // event.
        Game game = plugin.games().gameOf(e.getPlayer().getUniqueId());
        if (game == null || !plugin.pack().enabled()) {
            return;
        }
        // Status events for any pack other than PACK_ID are ignored.
        if (!PackManager.PACK_ID.equals(e.getID())) {
            return;
        }
        Participant pa = game.participant(e.getPlayer().getUniqueId());
        if (pa == null) {
            return;
        }

        switch (e.getStatus()) {
            case SUCCESSFULLY_LOADED -> game.onPackStatus(pa, true, false);
            // Each terminal failure passes (false, true), while success passes (true, false).
            case DECLINED, FAILED_DOWNLOAD, INVALID_URL, FAILED_RELOAD, DISCARDED ->
                    game.onPackStatus(pa, false, true);
            // Intermediate statuses such as ACCEPTED or DOWNLOADED fall through without a call.
            default -> { /* промежуточные статусы игнорируем */ }
        }
    }
}
