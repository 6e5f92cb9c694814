package org.lorvivex.mafiX.snapshot;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.util.TriState;

import org.lorvivex.mafiX.MafiX;
import org.lorvivex.mafiX.game.Visibility;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

/**
 * Cleanup of game leftovers from player state: game items, a snapshot that was never
 * restored, the dead team entry, game potion effects, voice channels and seat entities.
 * <p>
 * Only things marked by MafiX are touched: the plugin's own team, items and entities
 * carrying the plugin's persistent-data marks.
 */
public final class Leftovers {

    /** Name of the scoreboard team for dead players. */
    public static final String DEAD_TEAM = "mafix_dead";

    private Leftovers() {}

    /**
     * The dead team lives on the server's main scoreboard, so every lookup here goes through it.
     */
    private static Scoreboard main() {
        return Bukkit.getScoreboardManager().getMainScoreboard();
    }

    /** Team of dead players; created on first use with a crossed-out prefix. */
    public static Team deadTeam() {
        Team t = main().getTeam(DEAD_TEAM);
        if (t == null) {
            t = main().registerNewTeam(DEAD_TEAM);
            t.prefix(Component.text("\u2716 ", NamedTextColor.RED));
        }
        return t;
    }

    public static boolean inDeadTeam(String name) {
        // Looks the team up without creating it, so a check never registers the team.
        Team t = main().getTeam(DEAD_TEAM);
        return t != null && t.hasEntry(name);
    }

    /** Removes a single entry from our team, leaving every foreign team untouched. */
    public static void removeDeadEntry(String name) {
        Team t = main().getTeam(DEAD_TEAM);
        if (t != null) t.removeEntry(name);
    }

    /** Drops the dead team itself, if it exists. */
    public static void unregisterDeadTeam() {
        Team t = main().getTeam(DEAD_TEAM);
        if (t != null) t.unregister();
    }

    // --- items ---

    /** Game items carry a string mark under the plugin's item key. */
    public static boolean isGameItem(ItemStack item) {
        if (item == null || item.getType().isAir() || !item.hasItemMeta()) return false;
        return item.getItemMeta().getPersistentDataContainer()
                .has(MafiX.get().keys().item, PersistentDataType.STRING);
    }

    /** Cheap check: does the player carry any game item (inventory + cursor)? */
    public static boolean hasGameItems(Player p) {
        // The cursor item is not part of the inventory contents, so it is checked separately.
        for (ItemStack it : p.getInventory().getContents()) if (isGameItem(it)) return true;
        return isGameItem(p.getItemOnCursor());
    }

    /** Removes every game item from the player. Returns how many stacks were cleaned. */
    public static int stripGameItems(Player p) {
        int removed = 0;
        PlayerInventory inv = p.getInventory();
        // The array is worked on as a whole and written back once, and only if at least one stack
        // was removed.
        ItemStack[] contents = inv.getContents();
        boolean dirty = false;
        for (int i = 0; i < contents.length; i++) {
            if (isGameItem(contents[i])) {
                contents[i] = null;
                dirty = true;
                removed++;
            }
        }
        if (dirty) inv.setContents(contents);
        // An item held on the cursor counts as one more cleaned stack.
        if (isGameItem(p.getItemOnCursor())) {
            p.setItemOnCursor(null);
            removed++;
        }
        return removed;
    }

    // --- entities ---

    /** Our entities carry a string mark under the plugin's entity key. */
    public static boolean isOurEntity(Entity e) {
        return e != null && e.getPersistentDataContainer()
                .has(MafiX.get().keys().entity, PersistentDataType.STRING);
    }

    /** Ejects riders, then removes the carriers. Players are never touched here. */
    public static int removeOurEntities(Iterable<? extends Entity> entities) {
        int n = 0;
        for (Entity e : entities) {
            // Players are skipped even if they carry the entity mark.
            if (e instanceof Player) continue;
            if (isOurEntity(e)) {
                // Riders are ejected first so a seated player is dismounted before the seat
                // disappears.
                e.eject();
                e.remove();
                n++;
            }
        }
        return n;
    }

    /** Removes our entities from every loaded world. */
    public static int removeOurEntitiesEverywhere() {
        int n = 0;
        for (World w : Bukkit.getWorlds()) n += removeOurEntities(w.getEntities());
        return n;
    }

    // --- player ---

    /**
     * Removes everything the plugin may have left on the player. Returns {@code true}
     * when there was anything to clean.
     */
    public static boolean cleanup(MafiX plugin, Player p) {
        // All flags are read before anything changes; removing the seat and team entry below would
        // otherwise hide them from the early-return check.
        boolean snapshot = plugin.snapshots().has(p.getUniqueId());
        boolean items = hasGameItems(p);
        boolean team = inDeadTeam(p.getName());
        Entity vehicle = p.getVehicle();
        boolean seat = isOurEntity(vehicle);

        // Dismount the player and remove our seat entity.
        if (seat) {
            // The player leaves the seat before it is removed.
            p.leaveVehicle();
            vehicle.remove();
        }

        // Runs every time; does nothing when the team or the entry is absent.
        removeDeadEntry(p.getName());

        // False only when nothing was found; a stale seat or team entry has already been cleared
        // above.
        if (!snapshot && !items && !team && !seat) return false;

        // Clear effects and overlays the game may have applied.
        p.removePotionEffect(PotionEffectType.BLINDNESS);
        p.removePotionEffect(PotionEffectType.DARKNESS);
        p.removePotionEffect(PotionEffectType.LEVITATION);
        p.removePotionEffect(PotionEffectType.INVISIBILITY);
        // NOT_SET drops any forced fire overlay and falls back to the normal fire display.
        p.setVisualFire(TriState.NOT_SET);
        p.setFireTicks(0);
        p.clearTitle();
        Visibility.reset(p);
        plugin.voice().release(p.getUniqueId());

        // A snapshot is the full truth about the inventory.
        if (snapshot && plugin.snapshots().restoreIfPresent(p)) {
            plugin.lang().send(p, "restored");
            return true;
        }

        stripGameItems(p);
        // Only a player found with game items and left in adventure mode is moved to the server's
        // default game mode.
        if (items && p.getGameMode() == GameMode.ADVENTURE) {
            p.setGameMode(Bukkit.getDefaultGameMode());
        }
        p.updateInventory();
        // Without game items the cleanup is silent but still returns true.
        if (items) plugin.lang().send(p, "cleaned");
        return true;
    }
}
