/*
 * Handles inventory interaction in plugin menus, which are recognised by a MenuHolder on the top
 * inventory. Every drag and click in such a menu is cancelled so items cannot be moved. Clicks in
 * the top inventory by a lobby participant are then mapped from raw slot to an action that depends
 * on the menu type. Death effect and sound picks update the participant, preview the choice and
 * redraw the menu. Settings clicks by the host adjust GameSettings, refresh every open settings
 * menu of the game and notify the game.
 */
package org.lorvivex.mafiX.gui;

import java.util.List;

import net.kyori.adventure.sound.Sound;

import org.lorvivex.mafiX.MafiX;
import org.lorvivex.mafiX.config.PluginConfig;
import org.lorvivex.mafiX.game.DeathEffect;
import org.lorvivex.mafiX.game.DeathFx;
import org.lorvivex.mafiX.game.Game;
import org.lorvivex.mafiX.game.GameSettings;
import org.lorvivex.mafiX.game.Participant;
import org.lorvivex.mafiX.game.Role;
import org.lorvivex.mafiX.util.Util;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;

/** Click handling for all plugin GUIs via holder identity. */
public final class MenuListener implements Listener {

    private final MafiX plugin;

    public MenuListener(MafiX plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onDrag(InventoryDragEvent e) {
        // Cancelling drags over a plugin menu keeps items from being placed into it.
        if (e.getView().getTopInventory().getHolder(false) instanceof MenuHolder) e.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onClick(InventoryClickEvent e) {
        Inventory top = e.getView().getTopInventory();
        if (!(top.getHolder(false) instanceof MenuHolder holder)) return;
        // Cancels before any other check, so even clicks that are ignored leave the menu
        // untouched.
        e.setCancelled(true);
        if (!(e.getWhoClicked() instanceof Player p)) return;
        if (e.getClickedInventory() != top) return; // bottom inventory clicks are inert
        Game game = holder.game();
        Participant pa = game.participant(p.getUniqueId());
        // A player who is not a participant, or any player once the game has left the lobby, has
        // the menu closed instead.
        if (pa == null || !game.state().isLobby()) { p.closeInventory(); return; }
        int slot = e.getRawSlot();
        switch (holder.type()) {
            case DEATH_EFFECT -> {
                DeathEffect[] effects = DeathEffect.values();
                // Effects map to slots by position: effects[i] sits at E_SLOTS[i], so a click on
                // slot 4 selects the second effect.
                for (int i = 0; i < effects.length && i < Menus.E_SLOTS.length; i++) {
                    if (Menus.E_SLOTS[i] == slot) {
                        pa.deathEffect(effects[i]);
                        DeathFx.preview(p, effects[i]);
                        plugin.lang().send(p, "menu.death-effect.selected",
                                "name", effects[i].displayName());
                        Menus.fillDeathEffect(top, pa);
                    }
                }
            }
            case DEATH_SOUND -> {
                List<PluginConfig.DeathSound> sounds = plugin.cfg().deathSounds();
                // Sound slots map directly to list indices, and clicks on slots past the end of
                // the list do nothing.
                if (slot >= 0 && slot < sounds.size()) {
                    PluginConfig.DeathSound s = sounds.get(slot);
                    pa.deathSound(s.id());
                    Util.play(p, s.id(), Sound.Source.PLAYER, 1f, 1f);
                    plugin.lang().send(p, "menu.death-sound.selected", "name", s.name());
                    Menus.fillDeathSound(top, pa);
                }
            }
            case SETTINGS -> {
                // Only the host may change settings; any other player has the menu closed.
                if (!game.isHost(pa)) { p.closeInventory(); return; }
                handleSettings(e, p, game, pa, slot);
                // Runs even after a click on a filler slot, redrawing the settings menus of all
                // this game's players who have one open.
                Menus.refreshSettings(game);
                game.settingsChanged();
            }
        }
    }

    private void handleSettings(InventoryClickEvent e, Player p, Game game, Participant pa, int slot) {
        GameSettings s = game.settings();
        // A left click increases a value; any other click decreases it.
        boolean left = e.isLeftClick();
        int n = game.participants().size();
        Util.play(p, "minecraft:ui.button.click", Sound.Source.MASTER, 0.6f, 1f);
        if (slot == Menus.S_MAFIA) {
            // The cap uses the larger of the current participant count and the arena capacity, and
            // the value never drops below 1. For example, a left click at 3 with a cap of 3 stays
            // at 3.
            int max = GameSettings.maxMafia(Math.max(n, game.arena().maxPlayers()));
            int v = s.mafiaCount() + (left ? 1 : -1);
            s.mafiaCount(Math.max(1, Math.min(max, v)));
        } else if (slot == Menus.S_DISCUSSION) {
            // Discussion time steps by 15 seconds and vote time by 5; these calls add no bounds of
            // their own.
            s.discussion(s.discussion() + (left ? 15 : -15));
        } else if (slot == Menus.S_VOTE) {
            s.voteTime(s.voteTime() + (left ? 5 : -5));
        } else if (slot == Menus.S_REVEAL) {
            s.revealRole(!s.revealRole());
        } else if (slot == Menus.S_VOICE) {
            s.voice(Menus.cycleVoice(s.voice(), left));
        } else if (slot == Menus.S_START) {
            p.closeInventory();
            game.forceStart(pa);
        } else {
            // Any other slot is matched against the extra-role slots, and a match toggles the role
            // at the same index in Role.EXTRAS.
            for (int i = 0; i < Menus.S_EXTRAS.length && i < Role.EXTRAS.size(); i++) {
                if (Menus.S_EXTRAS[i] == slot) s.toggleExtra(Role.EXTRAS.get(i));
            }
        }
    }
}
