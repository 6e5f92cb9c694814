/*
 * Builds the plugin's chest menus: death effect, death sound and lobby settings. Each open method
 * creates a MenuHolder, creates the inventory with it, hands the inventory back to the holder and
 * fills it before showing it. Fill methods clear the inventory and redraw it, so the listener can
 * call them again after a change. MenuListener maps clicks back through the slot constants defined
 * here, so moving an item means changing the constant.
 */
package org.lorvivex.mafiX.gui;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;

import org.lorvivex.mafiX.MafiX;
import org.lorvivex.mafiX.config.Lang;
import org.lorvivex.mafiX.config.PluginConfig;
import org.lorvivex.mafiX.game.DeathEffect;
import org.lorvivex.mafiX.game.Game;
import org.lorvivex.mafiX.game.GameSettings;
import org.lorvivex.mafiX.game.Participant;
import org.lorvivex.mafiX.game.Role;
import org.lorvivex.mafiX.util.Util;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;

/** Menu renderers. */
public final class Menus {

    private Menus() {}

    private static Lang lang() { return MafiX.get().lang(); }

    /**
     * Hides every item flag so only the given name and lore show, and glow forces the enchantment
     * glint.
     */
    static ItemStack icon(Material mat, Component name, List<Component> lore, boolean glow) {
        ItemStack item = new ItemStack(mat);
        item.editMeta(m -> {
            m.displayName(name);
            m.lore(lore);
            if (glow) m.setEnchantmentGlintOverride(true);
            m.addItemFlags(ItemFlag.values());
        });
        return item;
    }

    /* ------------------------------------------------------------------ death effects */

    public static final int[] E_SLOTS = {2, 4, 6};

    public static void openDeathEffect(Player p, Game game, Participant pa) {
        MenuHolder holder = new MenuHolder(MenuHolder.Type.DEATH_EFFECT, game);
        Inventory inv = Bukkit.createInventory(holder, 9, lang().get("menu.death-effect.title"));
        // The holder must receive the inventory so that its getInventory returns this menu.
        holder.inventory(inv);
        fillDeathEffect(inv, pa);
        p.openInventory(inv);
    }

    static void fillDeathEffect(Inventory inv, Participant pa) {
        inv.clear();
        DeathEffect[] effects = DeathEffect.values();
        // Effects beyond the number of slots in E_SLOTS are not shown, and the selected effect
        // glows.
        for (int i = 0; i < effects.length && i < E_SLOTS.length; i++) {
            DeathEffect e = effects[i];
            boolean sel = pa.deathEffect() == e;
            inv.setItem(E_SLOTS[i], icon(e.icon(),
                    lang().item("menu.death-effect.item", "name", e.displayName()),
                    lang().list(sel ? "menu.selected-lore" : "menu.select-lore"), sel));
        }
    }

    /* ------------------------------------------------------------------ death sounds */

    public static void openDeathSound(Player p, Game game, Participant pa) {
        List<PluginConfig.DeathSound> sounds =
                MafiX.get().cfg().deathSounds();
        // Rounds the sound count up to whole rows of nine, from one to six rows. For example, 10
        // sounds give (18/9)*9 = 18 slots, 0 sounds give 9, and 60 are capped at 54.
        int size = Math.min(54, Math.max(9, ((sounds.size() + 8) / 9) * 9));
        MenuHolder holder = new MenuHolder(MenuHolder.Type.DEATH_SOUND, game);
        Inventory inv = Bukkit.createInventory(holder, size, lang().get("menu.death-sound.title"));
        holder.inventory(inv);
        fillDeathSound(inv, pa);
        p.openInventory(inv);
    }

    static void fillDeathSound(Inventory inv, Participant pa) {
        inv.clear();
        List<PluginConfig.DeathSound> sounds =
                MafiX.get().cfg().deathSounds();
        // Slot i shows sound i, matching the listener's index lookup; sounds past the inventory
        // size are left out.
        for (int i = 0; i < sounds.size() && i < inv.getSize(); i++) {
            PluginConfig.DeathSound s = sounds.get(i);
            boolean sel = s.id().equals(pa.deathSound());
            inv.setItem(i, icon(sel ? Material.JUKEBOX : Material.NOTE_BLOCK,
                    lang().item("menu.death-sound.item", "name", s.name()),
                    lang().list(sel ? "menu.selected-lore-sound" : "menu.select-lore-sound"), sel));
        }
    }

    /* ------------------------------------------------------------------ settings */

    public static final int S_INFO = 4;
    /**
     * Slot layout for the 36-slot settings inventory; MenuListener compares raw slot numbers
     * against these values.
     */
    public static final int S_MAFIA = 10;
    public static final int S_DISCUSSION = 12;
    public static final int S_VOTE = 14;
    public static final int S_REVEAL = 16;
    public static final int S_VOICE = 28;
    /**
     * Extra-role toggles take these slots in the order of Role.EXTRAS.
     */
    public static final int[] S_EXTRAS = {19, 20, 21, 23, 24, 25};
    public static final int S_START = 31;

    public static void openSettings(Player p, Game game) {
        MenuHolder holder = new MenuHolder(MenuHolder.Type.SETTINGS, game);
        Inventory inv = Bukkit.createInventory(holder, 36, lang().get("menu.settings.title"));
        holder.inventory(inv);
        fillSettings(inv, game);
        p.openInventory(inv);
    }

    static void fillSettings(Inventory inv, Game game) {
        inv.clear();
        GameSettings s = game.settings();
        int n = game.participants().size();
        int min = game.arena().minPlayers();

        inv.setItem(S_INFO, icon(Material.BOOK, lang().item("menu.settings.info"),
                lang().list("menu.settings.info-lore",
                        "count", String.valueOf(n), "min", String.valueOf(min),
                        "max", String.valueOf(game.arena().maxPlayers())), false));

        // The lore cap is computed from the current participant count only, and the effective
        // count uses at least 1 so an empty lobby still gets a value.
        inv.setItem(S_MAFIA, icon(Material.IRON_SWORD,
                lang().item("menu.settings.mafia", "count", String.valueOf(s.mafiaCount())),
                lang().list("menu.settings.mafia-lore",
                        "max", String.valueOf(GameSettings.maxMafia(n)),
                        "effective", String.valueOf(s.effectiveMafia(Math.max(n, 1)))), false));

        inv.setItem(S_DISCUSSION, icon(Material.CLOCK,
                lang().item("menu.settings.discussion", "time", Util.time(s.discussion())),
                lang().list("menu.settings.discussion-lore"), false));

        inv.setItem(S_VOTE, icon(Material.PAPER,
                lang().item("menu.settings.vote", "time", Util.time(s.voteTime())),
                lang().list("menu.settings.vote-lore"), false));

        inv.setItem(S_REVEAL, icon(s.revealRole() ? Material.ENDER_EYE : Material.ENDER_PEARL,
                lang().item("menu.settings.reveal", "state",
                        lang().get(s.revealRole() ? "menu.state-on" : "menu.state-off")),
                lang().list("menu.settings.reveal-lore"), s.revealRole()));

        for (int i = 0; i < Role.EXTRAS.size() && i < S_EXTRAS.length; i++) {
            Role r = Role.EXTRAS.get(i);
            boolean on = s.extra(r);
            inv.setItem(S_EXTRAS[i], icon(r.icon(),
                    lang().item("menu.settings.role", "role", r.component(),
                            "state", lang().get(on ? "menu.state-on" : "menu.state-off")),
                    lang().list("roles." + r.id() + ".menu-lore"), on));
        }

        fillVoice(inv, s);

        // The start button shows as unlocked once the participant count reaches the arena minimum.
        boolean canStart = n >= min;
        inv.setItem(S_START, icon(canStart ? Material.LIME_CONCRETE : Material.GRAY_CONCRETE,
                lang().item(canStart ? "menu.settings.start" : "menu.settings.start-locked"),
                lang().list("menu.settings.start-lore", "min", String.valueOf(min)), canStart));

        // Fills every slot that is still empty with a blank pane; it runs last so it never
        // replaces a real item.
        ItemStack filler = icon(Material.BLACK_STAINED_GLASS_PANE, Component.text(" "), List.of(), false);
        for (int i = 0; i < inv.getSize(); i++) if (inv.getItem(i) == null) inv.setItem(i, filler);
    }

    private static void fillVoice(Inventory inv, GameSettings s) {
        List<PluginConfig.Voice> voices = MafiX.get().cfg().voices();
        String current = voiceName(s.voice());
        List<Component> lore = new ArrayList<>(lang().list("menu.settings.voice-lore"));
        // The lore lists random first and then each configured voice, and the current choice uses
        // the selected format.
        lore.add(option(lang().raw("menu.settings.voice-random"), s.voice() == null));
        for (var v : voices) lore.add(option(v.name(), v.id().equals(s.voice())));
        inv.setItem(S_VOICE, icon(s.voice() == null ? Material.NOTE_BLOCK : Material.JUKEBOX,
                lang().item("menu.settings.voice", "voice", current), lore, s.voice() != null));
    }

    private static Component option(String name, boolean selected) {
        return lang().item(selected ? "menu.settings.voice-option-selected" : "menu.settings.voice-option",
                "name", name);
    }

    /**
     * A null or unknown id falls back to the random label.
     */
    public static String voiceName(String id) {
        if (id != null) {
            for (var v : MafiX.get().cfg().voices()) if (v.id().equals(id)) return v.name();
        }
        return lang().raw("menu.settings.voice-random");
    }

    /** Result is the id of the next voice, or null for "random this round". */
    public static String cycleVoice(String current, boolean forward) {
        List<PluginConfig.Voice> voices = MafiX.get().cfg().voices();
        // Index 0 stands for random and voice i sits at i+1; an unmatched current id counts as
        // random. With two voices and the second current (idx 2), forward gives floorMod(3,3) = 0,
        // meaning null; backward from random gives floorMod(-1,3) = 2, the last voice.
        int size = voices.size() + 1; // index 0 = random
        int idx = 0;
        for (int i = 0; i < voices.size(); i++) if (voices.get(i).id().equals(current)) idx = i + 1;
        idx = Math.floorMod(idx + (forward ? 1 : -1), size);
        return idx == 0 ? null : voices.get(idx - 1).id();
    }

    /** Re-renders the open settings menu (if any) for every player in the game. */
    public static void refreshSettings(Game game) {
        // Redraws only players whose open top inventory is a settings menu belonging to this game.
        for (Player p : game.onlinePlayers()) {
            if (p.getOpenInventory().getTopInventory().getHolder(false) instanceof MenuHolder h
                    && h.type() == MenuHolder.Type.SETTINGS && h.game() == game) {
                fillSettings(p.getOpenInventory().getTopInventory(), game);
            }
        }
    }
}
