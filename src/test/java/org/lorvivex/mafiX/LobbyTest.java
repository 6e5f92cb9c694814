/*
 * Tests the lobby before and around the start of a game. The tests drive a server through Table's
 * scripted lines, then inspect players, their inventories, display entities and the game's state.
 * They cover seating and lobby items on join, the reasons a join is refused, the death-effect,
 * death-sound and host settings menus, the countdown rules, and holding the start until every
 * player has loaded the resource pack.
 */
package org.lorvivex.mafiX;

import static org.junit.jupiter.api.Assertions.*;
import static org.lorvivex.mafiX.game.GameState.*;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.GameMode;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lorvivex.mafiX.game.DeathEffect;
import org.lorvivex.mafiX.game.GameItems;
import org.lorvivex.mafiX.game.GameSettings;
import org.lorvivex.mafiX.game.Participant;
import org.lorvivex.mafiX.game.Role;

class LobbyTest {

    @TempDir
    Path dir;

    /**
     * Drops formatting so that assertions compare plain text only.
     */
    private static String text(Component c) {
        return PlainTextComponentSerializer.plainText().serialize(c);
    }

    /** Name and lore of a slot in the open menu. */
    private static String slot(Player p, int i) {
        // Reads from the top inventory, which is the menu itself rather than the player's own
        // slots. The result looks like "Сгорание [Выбрано.]".
        ItemStack it = p.getOpenInventory().getTopInventory().getItem(i);
        return text(it.getItemMeta().displayName()) + " " + it.getItemMeta().lore().stream()
                .map(LobbyTest::text).toList();
    }

    @Test
    void joinSeatsAndGivesItems() throws Exception {
        try (Table t = new Table(dir)) {
            t.arena(4);
            t.join("A", "B");
            Player a = t.player("A"), b = t.player("B");
            // Joining writes a per-player data file named after the UUID.
            assertTrue(Files.exists(dir.resolve("plugins/MafiX/data/" + a.getUniqueId() + ".yml")));
            assertEquals(GameMode.ADVENTURE, b.getGameMode());
            // Seated players ride an ItemDisplay, which is the seat entity.
            assertInstanceOf(ItemDisplay.class, a.getVehicle());
            // seat 1 at +X, seat 2 at +Z, both facing the centre
            assertEquals("3.5 64.5 0.5 90.0", a.getLocation().getX() + " " + a.getLocation().getY()
                    + " " + a.getLocation().getZ() + " " + a.getLocation().getYaw());
            // B's seat is at +Z, and facing the centre from there means looking toward −Z, which
            // is yaw 180.
            assertEquals(180f, b.getLocation().getYaw(), 0.01);
            // Slots 0, 1 and 8 hold the lobby items for everyone. The settings item in slot 4 goes
            // only to the host, the first player to join.
            assertEquals(GameItems.DEATH_EFFECT, GameItems.type(b.getInventory().getItem(0)));
            assertEquals(GameItems.DEATH_SOUND, GameItems.type(b.getInventory().getItem(1)));
            assertEquals(GameItems.LEAVE, GameItems.type(b.getInventory().getItem(8)));
            assertEquals(GameItems.SETTINGS, GameItems.type(a.getInventory().getItem(4)));
            assertNull(b.getInventory().getItem(4));
            assertTrue(t.got("A", "Вы ведущий"));
            assertTrue(t.got("A", "B садится за стол (2/4)."));
            TextDisplay holo = (TextDisplay) a.getWorld().getEntities().stream()
                    .filter(e -> e instanceof TextDisplay).findFirst().orElseThrow();
            // The hologram shows the count against the seats, the minimum to start, and a numbered
            // list of players with a star on the host.
            assertEquals("МАФИЯ\nЖдём игроков: 2/4 (мин. 3)\n──────────\n1. A ★\n2. B", text(holo.text()));
        }
    }

    @Test
    void joinRefusals() throws Exception {
        try (Table t = new Table(dir)) {
            t.arena(3);
            t.join("A", "B", "C", "D");
            // The arena has three seats, so the fourth player is refused.
            assertTrue(t.got("D", "Все места за столом заняты."));
            // a participant's button click is an item click, so ask the manager directly
            t.plugin().games().tryJoin(t.player("A"), t.plugin().arenas().get("table"));
            assertTrue(t.got("A", "Вы уже в игре."));
            // A full table starts after the short countdown, so 11 seconds are enough to reach
            // PLAYING.
            t.seconds(11);
            assertEquals(PLAYING, t.game().state());
            t.run("D click 3 64 3");
            assertTrue(t.got("D", "Игра уже идёт — дождитесь следующей."));
            // Disabling stops the running game, so a later click meets a disabled arena rather
            // than a running game.
            t.run("Admin /mafia arena disable", "D click 3 64 3");
            assertTrue(t.got("D", "Эта арена выключена."));
            assertNull(t.participant("D"));
            assertTrue(t.got("A", "Игра остановлена администратором."));
            // Stopping the game puts the players back into their own game mode.
            assertEquals(GameMode.SURVIVAL, t.player("A").getGameMode());
            // D never joined, so no data file exists for D.
            assertFalse(Files.exists(dir.resolve("plugins/MafiX/data/" + t.player("D").getUniqueId() + ".yml")));
        }
    }

    @Test
    void lobbyMenus() throws Exception {
        try (Table t = new Table(dir)) {
            t.arena(6);
            t.join("A", "B");
            Player a = t.player("A");
            Participant pa = t.participant("A");
            // Slot 0 opens the death-effect menu, whose entries sit in slots 2, 4 and 6. Clicking
            // slot 4 picks BURN and previews its sound.
            t.run("A use 0", "A menu 4");
            assertTrue(t.got("A", "меню: Эффект смерти | 2: Вознесение | 4: Сгорание | 6: Удар молнии"));
            assertEquals(DeathEffect.BURN, pa.deathEffect());
            assertTrue(t.got("A", "Эффект смерти: Сгорание"));
            assertTrue(t.got("A", "звук: minecraft:entity.blaze.shoot"));
            assertEquals("Сгорание [Выбрано.]", slot(a, 4));
            assertEquals("Вознесение [Нажмите, чтобы выбрать.]", slot(a, 2));

            t.run("A use 1", "A menu 2");
            assertTrue(t.got("A", "меню: Звук смерти | 0: Иссушитель | 1: Дракон | 2: Гаст | 3: Проклятие стража"));
            assertEquals("minecraft:entity.ghast.death", pa.deathSound());
            assertTrue(t.got("A", "звук: minecraft:entity.ghast.death"));

            // B is not the host and has no settings item, so using slot 4 opens nothing.
            t.run("B use 4");
            assertFalse(t.got("B", "меню: Настройки"));
            // mafia: +1 up to 6/3 = 2
            t.run("A use 4", "A menu 10", "A menu 10", "A menu 12", "A menu 14 right", "A menu 16",
                    "A menu 28", "A menu 19", "A menu 23", "A menu 23");
            GameSettings s = t.game().settings();
            assertEquals(2, s.mafiaCount());
            assertEquals(135, s.discussion());
            assertEquals(25, s.voteTime());
            assertTrue(s.revealRole());
            assertEquals("voice1", s.voice());
            assertEquals(Set.of(Role.DON), s.extras());
            assertTrue(slot(a, 10).startsWith("Мафия: 2"));
            // A right click lowers the mafia count by one.
            t.run("A menu 10 right");
            assertEquals(1, s.mafiaCount());
            // back past "random" to the last voice
            t.run("A menu 28 right", "A menu 28 right");
            assertEquals("voice2", s.voice());

            // The start button in slot 31 refuses two players against a minimum of 3. After C
            // joins, the menu is reopened through the item and the start goes through.
            t.run("A menu 31");
            assertTrue(t.got("A", "Для старта нужно хотя бы 3 игроков."));
            t.join("C");
            t.run("A use 4", "A menu 31");
            assertEquals(PLAYING, t.game().state());
        }
    }

    @Test
    void countdown() throws Exception {
        try (Table t = new Table(dir)) {
            t.arena(4);
            t.join("A", "B", "C");
            // With three players the minimum is reached and the full one-minute countdown begins.
            t.seconds(1);
            assertEquals(COUNTDOWN, t.game().state());
            assertTrue(t.got("A", "Игра начнётся через 1:00."));
            // A leave that drops the count below the minimum sends the game back to WAITING.
            t.run("C /mafia leave");
            t.seconds(1);
            assertEquals(WAITING, t.game().state());
            assertTrue(t.got("A", "Игроков меньше 3 — отсчёт остановлен."));
            // Filling all four seats cuts the countdown to 0:10. One second, then eight more, then
            // one more: the game starts on the tenth second.
            t.join("C", "D");
            t.seconds(1);
            assertTrue(t.got("A", "Стол заполнен! Старт через 0:10."));
            t.seconds(8);
            assertEquals(COUNTDOWN, t.game().state());
            t.seconds(1);
            assertEquals(PLAYING, t.game().state());
        }
    }

    @Test
    void startWaitsForPacks() throws Exception {
        int port;
        // Binding port 0 lets the system pick a free port. The socket is closed before the
        // plugin's pack host binds that port.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        try (Table t = new Table(dir, "resource-pack.mode", "builtin",
                "resource-pack.host.bind", "127.0.0.1", "resource-pack.host.port", port)) {
            t.arena(3);
            t.join("A", "B", "C");
            // Each joining player is sent a pack address on the chosen port.
            assertTrue(t.got("C", "пак: http://localhost:" + port + "/MafiX-pack-"));
            t.run("A pack loaded", "B pack loaded", "A use 4", "A menu 31");
            // C has not loaded the pack yet, so the host's start is held.
            assertTrue(t.got("B", "Игра начнётся, как только все загрузят ресурспак."));
            t.seconds(3);
            // Three seconds later the game is still held while C is missing.
            assertEquals(COUNTDOWN, t.game().state());
            assertTrue(t.got("C", "действие: Ждём, пока все загрузят ресурспак..."));
            t.run("C pack loaded");
            // Once C loads the pack, the game starts on the next second.
            t.seconds(1);
            assertEquals(PLAYING, t.game().state());
        }
    }
}
