/*
 * Tests arena setup end to end through scripted server lines run by Table, and directly on Arena
 * objects. Some tests open a second Table on the same temp directory to check what the first one
 * saved. The others cover enable refusal, tab completion, seat yaws and the table centre, the
 * problem list, and the error messages of /mafia arena.
 */
package org.lorvivex.mafiX;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lorvivex.mafiX.arena.Arena;

class ArenaTest {

    /**
     * JUnit's temp directory, shared by every Table opened within one test. This lets a later
     * Table load the files an earlier one wrote.
     */
    @TempDir
    Path dir;

    /**
     * Formats each seat as its block coordinates and its yaw with one decimal. Locale.ROOT keeps
     * the decimal point a "." whatever the default locale is.
     */
    private static String seats(Arena a) {
        return a.seats().stream().map(s -> String.format(Locale.ROOT, "%d %d %d %.1f",
                s.block().getBlockX(), s.block().getBlockY(), s.block().getBlockZ(), s.yaw()))
                .collect(Collectors.joining(", "));
    }

    private static String block(Location l) {
        return l.getBlockX() + " " + l.getBlockY() + " " + l.getBlockZ();
    }

    /**
     * Runs the server's tab completion for the named player. A trailing space in the line makes
     * the last argument empty, so every candidate matches.
     */
    private static List<String> tab(Table t, String name, String line) {
        return t.server.getPluginManager().tabComplete(t.player(name), line);
    }

    @Test
    void setupSavedAndLoaded() throws Exception {
        // seats at +X, +Z, -X, -Z all face the origin
        String expected = "3 64 0 90.0, 0 64 3 180.0, -3 64 0 -90.0, 0 64 -3 0.0";
        try (Table t = new Table(dir)) {
            // The assertions below show that this leaves an enabled arena named table with four
            // seats, a button at 3 64 3 and a hologram at 0 64 0.
            t.arena(4);
            // Arena b is deleted after table was selected, so deleting an arena that is not
            // selected is covered, and minplayers 2 lands on table.
            t.run("Admin /mafia arena create b", "Admin /mafia arena list",
                    "Admin /mafia arena select table", "Admin /mafia arena minplayers 2",
                    "Admin /mafia arena delete b");
            assertTrue(t.got("Admin", "table включена — стульев: 4"));
            assertTrue(t.got("Admin", "b выключена — стульев: 0"));
            assertEquals(expected, seats(t.plugin().arenas().get("table")));
        }
        // A fresh Table reads the saved arenas: b's deletion and table's minimum and seats must
        // have reached the file.
        try (Table t = new Table(dir)) {
            Arena a = t.plugin().arenas().get("table");
            assertNull(t.plugin().arenas().get("b"));
            assertTrue(a.enabled());
            assertEquals(2, a.minPlayers());
            assertEquals(expected, seats(a));
            assertEquals("3 64 3", block(a.button()));
            assertEquals("0 64 0", block(a.hologram()));
        }
    }

    @Test
    void enableRefusedWhileIncomplete() throws Exception {
        try (Table t = new Table(dir)) {
            // A freshly created arena has no hologram, no button and no seats. The message shows
            // its default minimum of 5 players.
            t.run("join Admin", "op Admin", "Admin /mafia arena create x", "Admin /mafia arena enable");
            assertTrue(t.got("Admin", "Арену x нельзя включить: не задана голограмма (/mafia arena sethologram);"
                    + " не задана кнопка (/mafia arena setbutton); стульев 0, а минимум игроков 5"));
            assertFalse(t.plugin().arenas().get("x").enabled());
        }
        // The file is edited directly to force an incomplete arena to enabled, which no command
        // allows.
        File f = dir.resolve("plugins/MafiX/arenas.yml").toFile();
        YamlConfiguration y = YamlConfiguration.loadConfiguration(f);
        y.set("arenas.x.enabled", true);
        y.save(f);
        try (Table t = new Table(dir)) {
            // Loading checks the arena again, turns it off and logs why, instead of trusting the
            // saved flag.
            assertFalse(t.plugin().arenas().get("x").enabled());
            assertTrue(t.server.log.stream().anyMatch(l -> l.contains("Арена x выключена")));
        }
    }

    @Test
    void tabCompletion() throws Exception {
        try (Table t = new Table(dir)) {
            t.arena(3);
            t.run("join P", "Admin /mafia arena create Other");
            assertEquals(List.of("vote", "skip", "leave"), tab(t, "P", "/mafia "));
            // P lacks mafia.admin, so nothing is suggested after arena.
            assertEquals(List.of(), tab(t, "P", "/mafia arena "));
            assertEquals(List.of("vote", "skip", "leave", "arena", "reload"), tab(t, "Admin", "/mafia "));
            assertEquals(List.of("select", "sethologram", "setbutton"), tab(t, "Admin", "/mafia arena SE"));
            // Names come back in arena order, table and then Other, with their case kept.
            assertEquals(List.of("table", "Other"), tab(t, "Admin", "/mafia arena delete "));
            assertEquals(List.of("Other"), tab(t, "Admin", "/mafia arena select o"));
            // enable takes no argument, so nothing is offered.
            assertEquals(List.of(), tab(t, "Admin", "/mafia arena enable "));
        }
    }

    @Test
    void tableCenterAndYaws() {
        World w = new World("w");
        Arena a = new Arena("a", 2);
        // Without a hologram or seats there is no centre.
        assertNull(a.tableCenter());
        a.hologram(new Location(w, 10, 64, 10), true);
        a.addSeat(new Location(w, 0, 64, 0));
        // under two seats the hologram is the centre
        assertEquals(10, a.tableCenter().getX());
        assertEquals(-45f, a.seats().get(0).yaw(), 0.01);
        a.addSeat(new Location(w, 2, 64, 0));
        Location c = a.tableCenter();
        // With two seats the centre is the midpoint of the block centres, 0.5 and 2.5 on x, so
        // 1.5, at the seats' height plus 0.5.
        assertEquals("1.5 64.5 0.5", c.getX() + " " + c.getY() + " " + c.getZ());
        assertEquals("0 64 0 -90.0, 2 64 0 90.0", seats(a));
        // the centre moves onto seat 2, which keeps its angle
        a.addSeat(new Location(w, 4.9, 64, 0.2));
        assertEquals("0 64 0 -90.0, 2 64 0 90.0, 4 64 0 90.0", seats(a));
        // Any point inside block 0 64 0 finds the seat there. The result 1 is that seat's number,
        // and a second removal of the same block gives −1.
        assertEquals(1, a.removeSeat(new Location(w, 0.7, 64.3, 0.9)));
        assertEquals(-1, a.removeSeat(new Location(w, 0, 64, 0)));
        // After the removal the seat at 2 64 0 faces the one at 4 64 0 and turns from 90 to −90.
        assertEquals("2 64 0 -90.0, 4 64 0 90.0", seats(a));
    }

    @Test
    void problems() {
        World w = new World("w");
        Arena a = new Arena("a", 0);
        // even at min 0 one seat is needed
        assertEquals(3, a.problems().size());
        a.hologram(new Location(w, 0, 64, 0), false);
        a.button(new Location(w, 3, 64, 3));
        a.addSeat(new Location(w, 1, 64, 0));
        // A hologram, a button and one seat are enough at minimum 0.
        assertEquals(List.of(), a.problems());
        a.minPlayers(2);
        // Raising the minimum above the seat count brings back exactly the seat problem, with a
        // hint to addseat.
        assertEquals(List.of("стульев 1, а минимум игроков 2 (/mafia arena addseat)"), a.problems());
    }

    @Test
    void commandErrors() throws Exception {
        try (Table t = new Table(dir)) {
            t.arena(3);
            // Each bad line should only produce a message: the last lines aim at 1 64 1, a block
            // with no seat, and then at 40 64 40, out of reach.
            t.run("join P", "P /mafia arena list", "P /mafia", "Admin /mafia arena foo",
                    "Admin /mafia arena select", "Admin /mafia arena select nope",
                    "Admin /mafia arena minplayers 0", "console /mafia arena addseat",
                    "console /mafia arena minplayers 2", "Admin look 1 64 1",
                    "Admin /mafia arena removeseat", "Admin look 40 64 40", "Admin /mafia arena addseat");
            assertTrue(t.got("P", "Недостаточно прав."));
            assertTrue(t.got("P", "Использование: /mafia vote <номер> | skip | leave | arena | reload"));
            assertTrue(t.got("Admin", "Использование: /mafia arena create | select | delete | list"));
            assertTrue(t.got("Admin", "Использование: /mafia arena select <название>"));
            assertTrue(t.got("Admin", "Арены nope нет."));
            assertTrue(t.got("Admin", "Использование: /mafia arena minplayers <число от 1>"));
            // Messages to the console end up in the server log with the console prefix.
            assertTrue(t.server.log.contains("[консоль] [Мафия] Эта команда доступна только игроку."));
            assertTrue(t.server.log.stream().anyMatch(l -> l.contains("Арена не выбрана")));
            assertTrue(t.got("Admin", "На этом блоке нет стула."));
            assertTrue(t.got("Admin", "Посмотрите на блок не дальше 5 блоков."));
            Arena a = t.plugin().arenas().get("table");
            // None of the bad commands changed the arena: it still has three seats and a minimum
            // of 3.
            assertEquals(3, a.seats().size());
            assertEquals(3, a.minPlayers());
        }
    }
}
