/*
 * Checks the services around a game: the pack host and pack offer in each resource-pack mode,
 * muting through the voice chat plug-in as phases change in free and turn-based discussion, and
 * play without voice chat. until advances simulated time one second at a time for at most 300
 * steps. talking asks the voice plug-in which of the five players may talk, keeping seating order.
 * game builds a five-seat table with voice present, one caller-chosen override plus
 * narrator-continue-chance 0, and all five players joined.
 */
package org.lorvivex.mafiX;

import static org.junit.jupiter.api.Assertions.*;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.function.BooleanSupplier;

import de.maxhenkel.voicechat.Voicechat;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lorvivex.mafiX.game.GameState;
import org.lorvivex.mafiX.game.Participant;
import org.lorvivex.mafiX.game.Phase;

class ServicesTest {

    /**
     * Join order, and therefore seat order; talking keeps this order, so whole lists can be
     * compared with assertEquals.
     */
    static final List<String> FIVE = List.of("A", "B", "C", "D", "E");

    static HttpResponse<byte[]> get(String url) throws Exception {
        // The body is read as bytes whatever the status, so 404 replies return normally and can be
        // asserted.
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).build(),
                HttpResponse.BodyHandlers.ofByteArray());
    }

    static void until(Table t, BooleanSupplier c) {
        for (int i = 0; i < 300 && !c.getAsBoolean(); i++) t.seconds(1);
        // Checked once more after the loop so a condition that never held fails as an assertion,
        // not as a silent timeout.
        assertTrue(c.getAsBoolean());
    }

    static boolean talks(Table t, String name) {
        // With voice on, the plugin registered as voicechat is this class; talk reports whether
        // the player is currently allowed to speak.
        return ((Voicechat) t.server.getPluginManager().getPlugin("voicechat")).talk(t.player(name));
    }

    static List<String> talking(Table t) {
        return FIVE.stream().filter(n -> talks(t, n)).toList();
    }

    static Table game(Path dir, String key, Object value) throws Exception {
        // true switches voice chat on, and the key, value pair is laid out flat as Table expects.
        Table t = new Table(dir, true, new Object[]{key, value, "narrator-continue-chance", 0});
        t.arena(5);
        t.join(FIVE.toArray(String[]::new));
        return t;
    }

    /** Until someone may speak in discussion. */
    static void discussion(Table t) {
        until(t, () -> t.game().phase() == Phase.DISCUSSION && !talking(t).isEmpty());
    }

    @Test
    void builtinPack(@TempDir Path dir) throws Exception {
        int port = PluginTest.freePort();
        byte[] zip = Files.readAllBytes(Path.of("target/classes/pack/MafiX-pack.zip"));
        // The served file name carries the lower-case hex SHA-1 of the jar's pack, so the URL
        // changes whenever the pack content does.
        String sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(zip));
        // a stale pack left in the data folder is replaced by the jar's
        Path stale = dir.resolve("plugins/MafiX/pack/MafiX-pack.zip");
        Files.createDirectories(stale.getParent());
        // A three-byte file at the pack's path; the 200 reply below must still carry the jar's
        // bytes.
        Files.write(stale, new byte[]{1, 2, 3});
        try (Table t = new Table(dir, PluginTest.builtin(port))) {
            String base = "http://127.0.0.1:" + port;
            HttpResponse<byte[]> ok = get(base + "/MafiX-pack-" + sha + ".zip");
            assertEquals(200, ok.statusCode());
            assertArrayEquals(zip, ok.body());
            // Only the hashed name is served; the plain file name and the root both answer 404.
            assertEquals(404, get(base + "/MafiX-pack.zip").statusCode());
            assertEquals(404, get(base + "/").statusCode());
            t.arena(3);
            t.join("A", "B");
            // The offer advertises localhost with the same port rather than the bind address.
            assertTrue(t.got("A").contains("пак: http://localhost:" + port + "/MafiX-pack-" + sha + ".zip"));
            // Declining the pack removes A from the game with a notice, while B, who loaded it,
            // stays a participant.
            t.run("A pack declined", "B pack loaded");
            assertNull(t.participant("A"));
            assertTrue(t.got("A", "Без ресурспака играть нельзя"));
            assertNotNull(t.participant("B"));
        }
    }

    @Test
    void urlAndOffModes(@TempDir Path dir) throws Exception {
        String url = "https://example.org/mafia.zip";
        // Each Table gets its own subfolder so the three servers never share data files.
        try (Table t = new Table(dir.resolve("url"), "resource-pack.mode", "url", "resource-pack.url", url)) {
            t.arena(3);
            t.join("A");
            assertTrue(t.got("A").contains("пак: " + url));
        }
        // an unfilled URL counts as no pack
        try (Table t = new Table(dir.resolve("bad"), "resource-pack.mode", "url", "resource-pack.url", "https://...")) {
            t.arena(3);
            t.join("A");
            assertFalse(t.got("A", "пак:"));
        }
        // Table's default sets the mode to off, so no offer line is sent.
        try (Table t = new Table(dir.resolve("off"))) {
            t.arena(3);
            t.join("A");
            assertFalse(t.got("A", "пак:"));
        }
    }

    @Test
    void voiceFollowsPhases(@TempDir Path dir) throws Exception {
        try (Table t = game(dir, "game.discussion", 10)) {
            // Nobody may talk at night; in discussion all five may.
            until(t, () -> t.game().phase() == Phase.NIGHT);
            assertEquals(List.of(), talking(t));
            discussion(t);
            assertEquals(FIVE, talking(t));
            // night 2: the awake mafia vote in silence and kill a civilian
            until(t, () -> t.game().night() == 2 && t.game().vote() != null);
            assertEquals(List.of(), talking(t));
            // The first mafia and the first non-mafia in participant order become killer and
            // victim, whatever roles the deal produced.
            Participant mafia = t.game().participants().stream().filter(p -> p.role().isMafia()).findFirst().get();
            Participant victim = t.game().participants().stream().filter(p -> p != mafia).findFirst().get();
            t.run(mafia.name() + " /mafia vote " + victim.number());
            discussion(t);
            assertFalse(victim.alive());
            // The dead victim stays muted in the next discussion while everyone else, still in
            // seat order, may talk.
            assertEquals(FIVE.stream().filter(n -> !n.equals(victim.name())).toList(), talking(t));
        }
    }

    @Test
    void voiceInTurns(@TempDir Path dir) throws Exception {
        try (Table t = game(dir, "game.discussion-mode", "turns")) {
            // a civilian who leaves at night 1 is out of the muting from then on
            until(t, () -> t.game().phase() == Phase.NIGHT);
            // A civilian other than A is chosen so that A stays in the game to receive the turn
            // notices.
            String gone = t.game().participants().stream().filter(p -> !p.role().isMafia() && !p.name().equals("A")).findFirst().get().name();
            t.run(gone + " /mafia leave");
            // Two may talk at once: the departed player, no longer muted, and the current speaker.
            until(t, () -> talking(t).size() == 2);
            List<String> first = talking(t).stream().filter(n -> !n.equals(gone)).toList();
            assertEquals(1, first.size());
            assertTrue(t.got("A", "Говорит " + t.participant(first.get(0)).label()));
            // Skipping passes the turn, so exactly one other player becomes the speaker.
            t.run(first.get(0) + " /mafia skip");
            List<String> next = talking(t).stream().filter(n -> !n.equals(gone)).toList();
            assertEquals(1, next.size());
            assertNotEquals(first, next);
            until(t, () -> t.game().night() == 2);
            // At night 2 everyone still playing is muted, and only the player who left can talk.
            assertEquals(List.of(gone), talking(t));
            t.run("Admin /mafia arena disable");
            // Disabling the arena lifts the muting for all five.
            assertEquals(FIVE, talking(t));
        }
    }

    @Test
    void noVoiceChat(@TempDir Path dir) throws Exception {
        // Table's two-argument form starts without the voice plug-in; the plug-in logs that it is
        // missing and a three-player game still starts.
        try (Table t = new Table(dir)) {
            assertTrue(t.server.log.contains("[MafiX] Simple Voice Chat не найден — игра пойдёт без голосового чата."));
            t.arena(3);
            t.join("A", "B", "C");
            t.seconds(12);
            assertEquals(GameState.PLAYING, t.game().state());
        }
    }
}
