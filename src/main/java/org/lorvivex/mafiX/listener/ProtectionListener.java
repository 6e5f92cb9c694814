/*
 * Most handlers resolve the event's entity through participant() and cancel the event whenever a
 * participant is found, leaving everyone else untouched. Damage, dismount and hunger run at
 * HIGHEST and item and block handlers at HIGH, so these cancellations come after lower-priority
 * listeners. Commands and chat run at LOWEST, so they are decided before other listeners see them.
 * The damage-by-entity handler is the one exception: it checks a tag on the damager rather than on
 * the victim.
 */
package org.lorvivex.mafiX.listener;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.Set;

import net.kyori.adventure.audience.Audience;

import org.lorvivex.mafiX.MafiX;
import org.lorvivex.mafiX.game.Game;
import org.lorvivex.mafiX.game.Participant;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDismountEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.FoodLevelChangeEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.persistence.PersistentDataType;

/**
 * Защита участников игры: отменяет урон, голод, изменение инвентаря и блоков,
 * ограничивает их команды и чат.
 */
public final class ProtectionListener implements Listener {

    /** Допустимые команды для участников игры. */
    private static final Set<String> ALLOWED_COMMANDS = Set.of(
            "mafia", "mafix", "mafix:mafia", "mafix:mafix");

    private final MafiX plugin;

    public ProtectionListener(MafiX plugin) {
        this.plugin = plugin;
    }

    /**
     * Non-player entities and players in no game both yield null, and every caller reads null as
     * "leave the event alone".
     */
    private Participant participant(Entity e) {
        return e instanceof Player p ? plugin.games().participant(p.getUniqueId()) : null;
    }

    // ---- Спешивание / урон / голод ----

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onDismount(EntityDismountEvent e) {
        Participant pa = participant(e.getEntity());
        // Whether a participant may dismount is decided by Participant.allowDismount(), so the
        // rule can change during a game.
        if (pa != null && !pa.allowDismount()) {
            // Слезть можно только тогда, когда это разрешено участнику.
            if (e.isCancellable()) {
                // The event is cancelled only when it reports itself cancellable; otherwise the
                // dismount goes ahead.
                e.setCancelled(true);
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onDamage(EntityDamageEvent e) {
        // Damage from any cause is cancelled, including falls and other players.
        if (participant(e.getEntity()) != null) {
            e.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onFireworkDamage(EntityDamageByEntityEvent e) {
        // Any victim is protected, not only participants: a damager whose data container holds a
        // string under plugin.keys().entity cancels the hit.
        String tag = e.getDamager().getPersistentDataContainer()
                .get(plugin.keys().entity, PersistentDataType.STRING);
        if (tag != null) {
            e.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onFood(FoodLevelChangeEvent e) {
        // Cancelling keeps the participant's food level fixed for as long as they are in a game.
        if (participant(e.getEntity()) != null) {
            e.setCancelled(true);
        }
    }

    // ---- Инвентарь / предметы ----

    @EventHandler(priority = EventPriority.HIGH)
    public void onDrop(PlayerDropItemEvent e) {
        if (participant(e.getPlayer()) != null) {
            e.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onInventoryClick(InventoryClickEvent e) {
        // getWhoClicked is a HumanEntity, which participant() accepts as an Entity, so clicks in
        // any open inventory view are cancelled.
        if (participant(e.getWhoClicked()) != null) {
            e.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onInventoryDrag(InventoryDragEvent e) {
        // Drags are handled separately, because cancelling clicks alone does not stop items being
        // spread across slots.
        if (participant(e.getWhoClicked()) != null) {
            e.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onSwap(PlayerSwapHandItemsEvent e) {
        // Blocking the hand swap keeps game items out of the off hand.
        if (participant(e.getPlayer()) != null) {
            e.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onPickup(EntityPickupItemEvent e) {
        // Mobs picking up items resolve to null here and are not affected.
        if (participant(e.getEntity()) != null) {
            e.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onBreak(BlockBreakEvent e) {
        // Block breaking and placing are both cancelled, so participants cannot change the arena.
        if (participant(e.getPlayer()) != null) {
            e.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onPlace(BlockPlaceEvent e) {
        if (participant(e.getPlayer()) != null) {
            e.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onInteractEntity(PlayerInteractEntityEvent e) {
        // Right-clicking any entity is cancelled for participants.
        if (participant(e.getPlayer()) != null) {
            e.setCancelled(true);
        }
    }

    // ---- Команды участника ----

    @EventHandler(priority = EventPriority.LOWEST)
    public void onCommand(PlayerCommandPreprocessEvent e) {
        if (participant(e.getPlayer()) == null) {
            return;
        }
        String msg = e.getMessage();
        // The label is the first word after the slash, lowercased; "/Mafia join" gives "mafia" and
        // is allowed, "/mafix:mafia" is allowed, "/tp x" gives "tp" and is blocked, and a lone "/"
        // gives "" and is blocked.
        String label = msg.length() > 1 ? msg.substring(1).split(" ", 2)[0].toLowerCase() : "";
        if (!ALLOWED_COMMANDS.contains(label)) {
            e.setCancelled(true);
            // Only blocked commands produce a message; allowed ones pass with no output.
            plugin.lang().send(e.getPlayer(), "command-blocked");
        }
    }

    // ---- Чат ----

    @EventHandler(priority = EventPriority.LOWEST)
    public void onChat(AsyncChatEvent e) {
        // A player with no game keeps normal chat.
        Game g = plugin.games().gameOf(e.getPlayer().getUniqueId());
        if (g == null) {
            return;
        }
        Participant pa = g.participant(e.getPlayer().getUniqueId());
        if (pa == null) {
            return;
        }
        // canChat decides per participant; the refusal message depends on whether the participant
        // is alive.
        if (!g.canChat(pa)) {
            e.setCancelled(true);
            plugin.lang().send(e.getPlayer(), pa.alive() ? "chat-closed" : "chat-dead");
            return;
        }
        // Во время игры убираем из получателей игроков, не участвующих в этой игре.
        if (g.state().isRunning()) {
            Set<Audience> viewers = e.viewers();
            // While the game is running, each Player viewer who is not in this game is removed;
            // non-player audiences such as the console stay.
            viewers.removeIf(a -> a instanceof Player p && g.participant(p.getUniqueId()) == null);
        }
    }
}
