/*
 * Tests that a player's own state survives a game. A player dressed with known items, location,
 * mode, effects, health, food and level must get all of it back after leaving in the lobby,
 * leaving mid-game, or quitting and rejoining. The tests also check that tagged entities, the dead
 * team and game items left over from an earlier run are removed on plugin start, chunk load and
 * join. Finally, they drive the snapshot store directly through save, restore, the quitting flag
 * and a damaged file.
 */
package org.lorvivex.mafiX;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.bukkit.event.world.EntitiesLoadEvent;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scoreboard.Scoreboard;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lorvivex.mafiX.game.GameItems;
import org.lorvivex.mafiX.game.GameState;
import org.lorvivex.mafiX.game.Role;
import org.lorvivex.mafiX.snapshot.SnapshotStore;

class PlayerStateTest {

    @TempDir
    Path dir;

    /** Joins the server with a state of its own, away from the table. */
    private static Player dress(Table t, String n) {
        // Five diamonds and a spot at 20 70 -4 with yaw 45, away from the seats, so a restore is
        // easy to tell apart from the lobby state.
        t.run("join " + n, "give " + n + " diamond 5", n + " tp 20 70 -4 45");
        Player p = t.player(n);
        // Creative mode, speed, 7 health, food 3 and level 4 all differ from what the table sets,
        // so each one shows whether it was restored.
        p.setGameMode(GameMode.CREATIVE);
        p.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 600, 1));
        p.setHealth(7);
        p.setFoodLevel(3);
        p.setLevel(4);
        return p;
    }

    private static void assertBack(Player p) {
        // Only the five diamonds may remain, so every game item must be gone from the inventory.
        assertEquals(List.of("DIAMOND x5"), Arrays.stream(p.getInventory().getContents())
                .filter(Objects::nonNull).map(i -> i.getType() + " x" + i.getAmount()).toList());
        Location l = p.getLocation();
        assertEquals("20.0 70.0 -4.0 45.0", l.getX() + " " + l.getY() + " " + l.getZ() + " " + l.getYaw());
        assertEquals(GameMode.CREATIVE, p.getGameMode());
        assertEquals("[SPEED:600t*1]", p.getActivePotionEffects().toString());
        assertEquals(7, p.getHealth());
        assertEquals(3, p.getFoodLevel());
        assertEquals(4, p.getLevel());
        // No vehicle means the player was taken off the seat entity.
        assertNull(p.getVehicle());
    }

    private static boolean snapshot(Table t, Player p) {
        // True while a saved state is still waiting to be restored.
        return t.plugin().snapshots().has(p.getUniqueId());
    }

    @Test
    void leaveInLobby() throws Exception {
        try (Table t = new Table(dir)) {
            t.arena(4);
            Player a = dress(t, "A");
            // A joins by clicking the button at 3 64 3, which saves A's state.
            t.run("A click 3 64 3");
            t.join("B");
            Entity seat = a.getVehicle();
            // Slot 8 holds the leave item.
            t.run("A use 8");
            assertBack(a);
            assertFalse(seat.isValid());
            assertFalse(snapshot(t, a));
            assertTrue(t.got("A", "Вы покинули игру."));
            // When the host leaves, the next player becomes host and receives the settings item in
            // slot 4.
            assertTrue(t.got("B", "B теперь ведущий."));
            assertEquals(t.player("B").getUniqueId(), t.game().host());
            assertEquals(GameItems.SETTINGS, GameItems.type(t.player("B").getInventory().getItem(4)));
            t.run("B /mafia leave");
            // When the last player leaves, the game ends, and only players remain in the world.
            assertNull(t.game());
            // seats and hologram are gone
            assertTrue(a.getWorld().getEntities().stream().allMatch(e -> e instanceof Player));
        }
    }

    @Test
    void leaveMidGame() throws Exception {
        try (Table t = new Table(dir)) {
            t.arena(4);
            Player a = dress(t, "A");
            t.run("A click 3 64 3");
            t.join("B", "C", "D");
            t.seconds(11);
            assertEquals(GameState.PLAYING, t.game().state());
            // no side wins when A leaves
            Role[] roles = {Role.CIVILIAN, Role.MAFIA, Role.MANIAC, Role.CIVILIAN};
            // The players left after A goes are mafia, maniac and civilian, so the game must go
            // on.
            for (int i = 0; i < 4; i++) t.participant("ABCD".substring(i, i + 1)).role(roles[i]);
            Entity seat = a.getVehicle();
            t.run("A /mafia leave");
            assertBack(a);
            assertFalse(seat.isValid());
            assertFalse(snapshot(t, a));
            assertNull(t.participant("A"));
            assertEquals(GameState.PLAYING, t.game().state());
            assertTrue(t.got("B", "A покидает игру и выбывает."));
        }
    }

    @Test
    void quitAndReturn() throws Exception {
        try (Table t = new Table(dir)) {
            t.arena(3);
            Player a = dress(t, "A");
            t.run("A click 3 64 3");
            t.join("B", "C");
            t.seconds(11);
            // Quitting mid-game keeps the snapshot on disk, and the player's live state stays as
            // the game left it.
            t.run("quit A");
            assertTrue(snapshot(t, a));
            assertEquals(GameMode.ADVENTURE, a.getGameMode());
            // The short wait is needed because the restore is expected shortly after the join, not
            // at once.
            t.run("join A", "wait 0.05");
            assertBack(a);
            assertFalse(snapshot(t, a));
            assertTrue(t.got("A", "Ваши вещи и состояние восстановлены после прошлой игры."));
        }
    }

    @Test
    void leftoversCleaned() throws Exception {
        try (Table t = new Table(dir)) {
            World w = t.server.getWorlds().getFirst();
            // The plugin's key for tagging its own entities. Cleanup goes by this tag, not by
            // entity type.
            var key = t.plugin().keys().entity;
            ItemDisplay old = w.spawn(new Location(w, 0, 64, 0), ItemDisplay.class,
                    d -> d.getPersistentDataContainer().set(key, PersistentDataType.STRING, "seat"));
            t.run("join A");
            Player a = t.player("A");
            // A leave item in slot 3 and adventure mode make A look stuck in an earlier game.
            a.getInventory().setItem(3, GameItems.leaveItem());
            a.setGameMode(GameMode.ADVENTURE);
            // restart the plug-in; the dead team is left from the last run
            PluginManager pm = t.server.getPluginManager();
            Plugin mafix = pm.getPlugin("MafiX");
            pm.disablePlugin(mafix);
            Scoreboard sb = t.server.getScoreboardManager().getMainScoreboard();
            // The team is added while the plugin is off, so only the next start can remove it.
            sb.registerNewTeam("mafix_dead").addEntry("B");
            pm.enablePlugin(mafix);
            assertFalse(old.isValid());
            assertNull(sb.getTeam("mafix_dead"));
            assertNull(a.getInventory().getItem(3));
            assertEquals(GameMode.SURVIVAL, a.getGameMode());
            assertTrue(t.got("A", "Предметы прошлой игры убраны из инвентаря."));

            // on chunk load only tagged entities go
            ItemDisplay ours = w.spawn(new Location(w, 1, 64, 0), ItemDisplay.class,
                    d -> d.getPersistentDataContainer().set(key, PersistentDataType.STRING, "ghost"));
            // An untagged display of the same type must survive next to the tagged one.
            ItemDisplay other = w.spawn(new Location(w, 2, 64, 0), ItemDisplay.class, null);
            // The event carries a tagged display, an untagged display and a player. Only the
            // tagged display may go.
            pm.callEvent(new EntitiesLoadEvent(List.of(ours, other, a)));
            assertFalse(ours.isValid());
            assertTrue(other.isValid() && a.isValid());

            // game items found on join
            t.run("join B", "give B stone");
            t.player("B").getInventory().setItem(8, GameItems.leaveItem());
            // The leave item is removed on rejoin, while the stone in slot 0 stays.
            t.run("quit B", "join B", "wait 0.05");
            assertEquals(Material.STONE, t.player("B").getInventory().getItem(0).getType());
            assertNull(t.player("B").getInventory().getItem(8));
            assertTrue(t.got("B", "Предметы прошлой игры убраны из инвентаря."));
        }
    }

    @Test
    void snapshotRoundTrip() throws Exception {
        try (Table t = new Table(dir)) {
            Player a = dress(t, "A");
            SnapshotStore s = t.plugin().snapshots();
            // The first save succeeds. The second returns false while a snapshot already exists,
            // so the first state is kept, which is why the later restore expects health 7 rather
            // than 20.
            assertTrue(s.save(a));
            a.setHealth(20);
            assertFalse(s.save(a));
            a.getInventory().clear();
            a.removePotionEffect(PotionEffectType.SPEED);
            a.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, 100, 0));
            a.setGameMode(GameMode.ADVENTURE);
            a.setFoodLevel(20);
            a.setLevel(0);
            t.run("A tp 0 64 0");
            // not while quitting
            s.markQuitting(a.getUniqueId(), true);
            // While the player is marked as quitting, restoring does nothing and the snapshot
            // stays.
            assertFalse(s.restoreIfPresent(a));
            s.markQuitting(a.getUniqueId(), false);
            // A successful restore deletes the snapshot, so a second restore finds nothing.
            assertTrue(s.restoreIfPresent(a));
            assertBack(a);
            assertFalse(s.has(a.getUniqueId()));
            assertFalse(s.restoreIfPresent(a));
            // a damaged file changes nothing and stays
            assertTrue(s.save(a));
            // A broken YAML file makes restore fail without touching the player's state, and the
            // file is kept.
            Files.writeString(s.file(a.getUniqueId()).toPath(), "inventory: [");
            assertFalse(s.restoreIfPresent(a));
            assertBack(a);
            assertTrue(s.has(a.getUniqueId()));
        }
    }
}
