/*
 * Drives the plug-in through whole lifecycles on a Table in a temporary folder: start-up and
 * shutdown, protection of seated participants from world interaction, and the reload command. The
 * static helpers are also used by ServicesTest. freePort picks a port, builtin turns that port
 * into config overrides that make the plug-in host the pack itself, refused checks that nothing
 * listens there any more, and edit rewrites one key of a YAML file on disk. startAndStop opens two
 * Tables on the same folder, so what the first one saves is what the second one loads.
 */
package org.lorvivex.mafiX;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lorvivex.mafiX.game.GameState;

class PluginTest {

    /**
     * The notice a seated participant gets when a command is refused during a game; it is matched
     * as a substring through Table.got.
     */
    static final String BLOCKED = "Во время игры доступны только команды /mafia";

    static int freePort() throws IOException {
        // Binding port 0 lets the OS choose a free port, and closing the socket before returning
        // leaves the port open for the plug-in to bind.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    static Object[] builtin(int port) {
        // The pairs are in the flat key, value layout that Table's constructor walks two at a
        // time; builtin mode with a loopback bind makes the plug-in serve the pack on the given
        // port.
        return new Object[]{"resource-pack.mode", "builtin", "resource-pack.host.bind", "127.0.0.1",
                "resource-pack.host.port", port};
    }

    static void refused(int port) {
        // Passes only when the connection fails, which shows that the built-in host has released
        // the port after a stop or reload.
        assertThrows(IOException.class, () -> new Socket("127.0.0.1", port).close());
    }

    static void edit(Path file, String key, Object value) throws Exception {
        // Changes one key in a file on disk while the server runs, so the new value is seen only
        // by a later reload or restart.
        YamlConfiguration c = YamlConfiguration.loadConfiguration(file.toFile());
        c.set(key, value);
        c.save(file.toFile());
    }

    @Test
    void startAndStop(@TempDir Path dir) throws Exception {
        Path data = dir.resolve("plugins/MafiX");
        // The first run writes the default files and saves a three-seat arena, and the second run
        // on the same folder must find it.
        try (Table t = new Table(dir)) {
            assertTrue(Files.isRegularFile(data.resolve("messages.yml")));
            assertTrue(t.server.log.contains("[MafiX] MafiX включён. Арен: 0"));
            t.arena(3);
        }
        int port = freePort();
        try (Table t = new Table(dir, builtin(port))) {
            // arenas.yml is loaded back
            assertTrue(t.server.log.contains("[MafiX] MafiX включён. Арен: 1"));
            // The command with no arguments answers with the usage text.
            t.run("join X", "X /mafix");
            assertTrue(t.got("X", "Использование:"));
            t.join("A", "B", "C");
            // A joiner takes part only after reporting the pack loaded; three players meet the
            // arena minimum of min(3, 3), and twelve seconds lets the game reach PLAYING.
            t.run("A pack loaded", "B pack loaded", "C pack loaded");
            t.seconds(12);
            assertEquals(GameState.PLAYING, t.game().state());
            // close is called early so the effects of shutdown can be checked while the Table is
            // still in scope; try-with-resources calls it again on exit.
            t.close();
            assertTrue(t.got("A", "Игра остановлена: плагин перезагружается."));
            assertNull(t.player("A").getVehicle());
            refused(port);
        }
    }

    @Test
    void protectsParticipantsOnly(@TempDir Path dir) throws Exception {
        try (Table t = new Table(dir)) {
            t.arena(3);
            t.join("A", "B");
            // A is still seated and gets blocked, Admin never joined, and B leaves before running
            // the same command, so only A may see the notice.
            t.run("A /spawn", "Admin /spawn", "B /mafix leave", "B /spawn");
            assertTrue(t.got("A", BLOCKED));
            assertFalse(t.got("Admin", BLOCKED) || t.got("B", BLOCKED));
            List<String> out = new ArrayList<>();
            // From here every server output line goes into out; lines accumulate across the loop
            // and are told apart by their player-name prefix.
            t.server.out = out::add;
            // A sits at the table; Admin never joined, B has left
            for (String n : List.of("A", "Admin", "B")) {
                Player p = t.player(n);
                boolean in = n.equals("A");
                t.run("give " + n + " STONE 3");
                // Inventory snapshot taken after the stones are given, compared later for the
                // participant.
                byte[] items = ItemStack.serializeItemsAsBytes(p.getInventory().getContents());
                // Eleven actions, matching the count asserted below; a participant touches B and
                // an outsider touches A, so each touch targets somebody other than the actor.
                for (String a : List.of("hurt", "hunger", "drop", "place 1 64 1", "break 1 64 1", "swap",
                        "pickup DIAMOND", "menu 5", "drag 6", "touch " + (in ? "B" : "A"), "sneak")) t.run(n + " " + a);
                assertEquals(11, out.stream().filter(l -> l.startsWith(n + " [сервер] ")
                        && l.endsWith(in ? "отменено плагином" : "выполнено")).count(), n);
                // Health 20 plus food 20 gives 40 when hurt and hunger are cancelled; outsiders
                // lose two points in total, giving 38.
                assertEquals(in ? 40 : 38, p.getHealth() + p.getFoodLevel(), n);
                if (in) {
                    assertNotNull(p.getVehicle());
                    assertArrayEquals(items, ItemStack.serializeItemsAsBytes(p.getInventory().getContents()));
                } else { // stones: one dropped, one placed, one swapped; the diamond clicked and dragged to 1
                    // Slot 40 of a player inventory is the off-hand, where the swap left a single
                    // stone.
                    assertEquals(1, p.getInventory().getItem(40).getAmount(), n);
                    assertEquals(Material.DIAMOND, p.getInventory().getItem(1).getType(), n);
                }
            }
        }
    }

    @Test
    void reloadRereadsFiles(@TempDir Path dir) throws Exception {
        // Starts in builtin mode so the reload can be shown to close the host when the mode
        // changes to url.
        int port = freePort();
        Path data = dir.resolve("plugins/MafiX");
        try (Table t = new Table(dir, builtin(port))) {
            t.arena(3);
            edit(data.resolve("messages.yml"), "command.reloaded", "Перечитано!");
            edit(data.resolve("config.yml"), "resource-pack.mode", "url");
            edit(data.resolve("config.yml"), "resource-pack.url", "https://example.org/m.zip");
            // Reload rereads both files: the reply uses the edited message, and the port check and
            // pack offer reflect the edited config.
            t.run("Admin /mafia reload");
            assertTrue(t.got("Admin", "Перечитано!"));
            refused(port);
            t.join("A");
            assertTrue(t.got("A").contains("пак: https://example.org/m.zip"));
        }
    }
}
