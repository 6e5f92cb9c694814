package org.lorvivex.mafiX;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.FoodLevelChangeEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lorvivex.mafiX.game.GameState;

class PluginTest {

    static final String BLOCKED = "Во время игры доступны только команды /mafia";

    static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    static Object[] builtin(int port) {
        return new Object[]{"resource-pack.mode", "builtin", "resource-pack.host.bind", "127.0.0.1",
                "resource-pack.host.port", port};
    }

    static void refused(int port) {
        assertThrows(IOException.class, () -> new Socket("127.0.0.1", port).close());
    }

    static void edit(Path file, String key, Object value) throws Exception {
        YamlConfiguration c = YamlConfiguration.loadConfiguration(file.toFile());
        c.set(key, value);
        c.save(file.toFile());
    }

    @Test
    void startAndStop(@TempDir Path dir) throws Exception {
        Path data = dir.resolve("plugins/MafiX");
        try (Table t = new Table(dir)) {
            assertTrue(Files.isRegularFile(data.resolve("messages.yml")));
            assertTrue(t.server.log.contains("[MafiX] MafiX включён. Арен: 0"));
            t.arena(3);
        }
        int port = freePort();
        try (Table t = new Table(dir, builtin(port))) {
            // arenas.yml is loaded back
            assertTrue(t.server.log.contains("[MafiX] MafiX включён. Арен: 1"));
            t.run("join X", "X /mafix");
            assertTrue(t.got("X", "Использование:"));
            t.join("A", "B", "C");
            t.run("A pack loaded", "B pack loaded", "C pack loaded");
            t.seconds(12);
            assertEquals(GameState.PLAYING, t.game().state());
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
            t.join("A");
            Player a = t.player("A"), o = t.player("Admin");
            Block b = new Block(a.getWorld(), 1, 64, 1);
            for (Player p : List.of(a, o)) {
                List<Event> events = List.of(new EntityDamageEvent(p), new FoodLevelChangeEvent(p),
                        new PlayerDropItemEvent(p), new InventoryClickEvent(p.getOpenInventory(), p, 0, true),
                        new BlockBreakEvent(b, p), new BlockPlaceEvent(b, p),
                        new PlayerInteractEntityEvent(p, p == a ? o : a));
                for (Event e : events) {
                    t.server.getPluginManager().callEvent(e);
                    assertEquals(p == a, e.isCancelled(), p.getName() + " " + e.getClass().getSimpleName());
                }
            }
            assertNotNull(a.getVehicle());
            assertFalse(a.leaveVehicle());
            assertNotNull(a.getVehicle());
            t.run("A /spawn", "Admin /spawn");
            assertTrue(t.got("A", BLOCKED));
            assertFalse(t.got("Admin", BLOCKED));
            t.run("A /mafix leave");
            assertNull(t.participant("A"));
            assertEquals(1, t.got("A").stream().filter(l -> l.contains(BLOCKED)).count());
        }
    }

    @Test
    void reloadRereadsFiles(@TempDir Path dir) throws Exception {
        int port = freePort();
        Path data = dir.resolve("plugins/MafiX");
        try (Table t = new Table(dir, builtin(port))) {
            t.arena(3);
            edit(data.resolve("messages.yml"), "command.reloaded", "Перечитано!");
            edit(data.resolve("config.yml"), "resource-pack.mode", "url");
            edit(data.resolve("config.yml"), "resource-pack.url", "https://example.org/m.zip");
            t.run("Admin /mafia reload");
            assertTrue(t.got("Admin", "Перечитано!"));
            refused(port);
            t.join("A");
            assertTrue(t.got("A").contains("пак: https://example.org/m.zip"));
        }
    }
}
