package org.lorvivex.mafiX.game;

import java.time.Duration;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;

import org.lorvivex.mafiX.MafiX;
import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Entity visibility rules enforced with hidePlayer lists: the dead are hidden from the living,
 * the dead see everybody, and at night players who are not awake see no one.
 */
public final class Visibility {

    private Visibility() {}

    public static boolean canSee(Game game, Participant viewer, Participant target) {
        if (game.state() != GameState.PLAYING) return true; // outside a running game everyone sees everyone

        if (!viewer.alive()) return true; // the dead can watch everyone

        // A null target means an outsider or someone who left. The living see them except at
        // night.
        if (target != null && !target.alive()) return false; // the living don't see the dead
        // A sleeping viewer sees nobody at night, outsiders included.
        if (game.phase() == Phase.NIGHT && !game.isAwake(viewer)) return false;
        return true;
    }

    /** Recomputes hide/show lists for every active player based on current phase. One pass O(n²). */
    public static void apply(Game game) {
        MafiX plugin = MafiX.get();
        for (Participant v : game.participants()) {
            // Viewers who left are skipped; reset() restores their view instead.
            if (v.left()) continue;
            Player vp = v.player();
            if (vp == null) continue;
            // Loops over every online player, not only participants, so outsiders get hidden or
            // shown too.
            for (Player other : Bukkit.getOnlinePlayers()) {
                if (other.equals(vp)) continue;
                Participant op = game.participant(other.getUniqueId());
                // Players who left the game are treated like outsiders.
                if (op != null && op.left()) op = null;
                if (canSee(game, v, op)) vp.showPlayer(plugin, other);
                else vp.hidePlayer(plugin, other);
            }
            // Check every participant's ghost against this viewer, not just this participant's own.
            for (Participant owner : game.participants()) {
                // Ghosts of players who left are always shown. Other ghosts depend only on the
                // viewer: alive during play, and awake if it is night. Dead viewers and play
                // outside PLAYING get them hidden.
                boolean showGhost = owner.left()
                        || (game.state() == GameState.PLAYING && v.alive()
                        && (game.phase() != Phase.NIGHT || game.isAwake(v)));
                for (Entity e : owner.ghost()) {
                    // Skips entities already removed or unloaded.
                    if (!e.isValid()) continue;
                    if (showGhost) vp.showEntity(plugin, e);
                    else vp.hideEntity(plugin, e);
                }
            }
        }
    }

    public static void reset(Player p) {
        MafiX plugin = MafiX.get();
        for (Player other : Bukkit.getOnlinePlayers()) {
            if (other.equals(p)) continue;
            // Both directions, so the player sees others and others see them.
            p.showPlayer(plugin, other);
            other.showPlayer(plugin, p);
        }
    }

    /** Wraps a player in darkness (blindness + darkness) and shows the overlay. */
    public static void darken(Player p) {
        // A duration of -1 is infinite. No particles or icon are shown, so the effects last until
        // undarken().
        p.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, -1, 0, false, false, false));
        p.addPotionEffect(new PotionEffect(PotionEffectType.DARKNESS, -1, 0, false, false, false));
        showOverlay(p);
    }

    /** Shows the full-screen overlay via the font image (no-op when the resource pack is disabled). */
    public static void showOverlay(Player p) {
        MafiX plugin = MafiX.get();
        // Without the pack, darkening relies on the potion effects alone.
        if (!plugin.pack().enabled()) return;
        Component overlay = Component.text(plugin.cfg().overlayChar())
                .font(Key.key(plugin.cfg().overlayFont()));
        // An hour-long stay keeps the overlay up until undarken() clears the title.
        p.showTitle(Title.title(overlay, Component.empty(),
                Title.Times.times(Duration.ofMillis(250), Duration.ofHours(1), Duration.ofMillis(250))));
    }

    public static void undarken(Player p) {
        p.removePotionEffect(PotionEffectType.BLINDNESS);
        p.removePotionEffect(PotionEffectType.DARKNESS);
        p.clearTitle();
    }
}
