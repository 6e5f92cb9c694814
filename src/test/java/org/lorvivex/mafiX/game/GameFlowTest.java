/*
 * Plays whole games tick by tick on a Table to check each stage: dealing and the role reveal,
 * night wake-ups and actions, morning death reports and ghosts, free and turn-based discussion,
 * the day vote with the last word and the bomb, the three endings with cleanup, and narrator and
 * music playback. lobby seats players from P in join order, and game waits for PLAYING. roles then
 * overwrites the dealt roles seat by seat, so each test fixes who acts. vote waits until a session
 * of the wanted kind is open to the voter before sending the command. Assertions read each
 * player's received lines, whose prefixes name the channel: title, chat, sound, action or stop.
 */
package org.lorvivex.mafiX.game;

import static org.bukkit.potion.PotionEffectType.BLINDNESS;
import static org.bukkit.potion.PotionEffectType.DARKNESS;
import static org.junit.jupiter.api.Assertions.*;
import static org.lorvivex.mafiX.game.Role.*;
import static org.lorvivex.mafiX.game.VoteSession.Kind.*;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lorvivex.mafiX.Table;

class GameFlowTest {

    /**
     * Join order is seat order, so a name's index here plus one is the seat number used in votes
     * and in labels such as 5. E.
     */
    static final String[] P = {"A", "B", "C", "D", "E", "F", "G"};

    /** A table with the tension clip off and no chat clearing. */
    static Table table(Path dir, Object... cfg) throws Exception {
        // copyOf pads the array with nulls, and the arraycopy fills the four new slots; with a
        // two-element cfg the result has six entries and indices 2 to 5 hold the defaults. Table
        // applies pairs in order, so these appended keys override a caller's own value for the
        // same keys.
        Object[] c = Arrays.copyOf(cfg, cfg.length + 4);
        System.arraycopy(new Object[] {"narrator-continue-chance", 0.0, "chat.clear-lines", 0}, 0, c, cfg.length, 4);
        return new Table(dir, c);
    }

    /** n players A.. seated in that order, lobby only. */
    static Table lobby(Path dir, int n, Object... cfg) throws Exception {
        Table t = table(dir, cfg);
        // arena(n) sets the minimum to min(n, 3), so the lobby starts once all n have joined.
        t.arena(n);
        t.join(Arrays.copyOf(P, n));
        return t;
    }

    /** n players A.. in a started game (roles dealt, before the first night). */
    static Table game(Path dir, int n, Object... cfg) throws Exception {
        Table t = lobby(dir, n, cfg);
        until(t, () -> t.game().state() == GameState.PLAYING);
        return t;
    }

    static void roles(Table t, Role... r) {
        // Only the first r.length seats are changed; later seats keep their dealt role.
        for (int i = 0; i < r.length; i++) t.participant(P[i]).role(r[i]);
    }

    static void until(Table t, BooleanSupplier c) {
        // Advances the scheduler one tick at a time, up to 40000 ticks, and stops as soon as the
        // condition holds.
        for (int i = 0; i < 40000 && !c.getAsBoolean(); i++) t.server.getScheduler().tick(1);
        assertTrue(c.getAsBoolean(), "timed out");
    }

    /** Waits for a vote of this kind open to the voter, then votes for the target. */
    static void vote(Table t, VoteSession.Kind k, String voter, String target) {
        UUID id = t.player(voter).getUniqueId();
        until(t, () -> {
            VoteSession v = t.game().vote();
            // Finished sessions are skipped, so a closed session of the same kind from an earlier
            // night or day is never voted into.
            return v != null && v.kind() == k && !v.finished() && v.isVoter(id);
        });
        // Votes go by seat number, as players type them.
        t.run(voter + " /mafia vote " + t.participant(target).number());
    }

    static long count(Table t, String name, String text) {
        // Unlike Table.got, which matches anywhere in a line, this counts only lines that begin
        // with the text, so the channel prefix must be included.
        return t.got(name).stream().filter(l -> l.startsWith(text)).count();
    }

    @Test
    void start(@TempDir Path dir) throws Exception {
        try (Table t = game(dir, 5)) {
            assertTrue(t.got("A", "Игра началась! Игроков: 5."));
            List<Role> dealt = Arrays.stream(P, 0, 5).map(n -> t.participant(n).role()).toList();
            // With five players the deal holds one mafia and four civilians.
            assertEquals(1, Collections.frequency(dealt, MAFIA));
            assertEquals(4, Collections.frequency(dealt, CIVILIAN));
            until(t, () -> t.game().phase() == Phase.RULES);
            Role r = t.participant("A").role();
            // flicker frames show pool roles, the last one the own role with its description
            assertTrue(count(t, "A", "титул: Мафия / ") + count(t, "A", "титул: Мирный житель / ") > 10);
            assertTrue(t.got("A", "титул: " + r.displayName() + " / " + r.description()));
            // The role card is a written book placed in hotbar slot 0.
            ItemStack card = t.player("A").getInventory().getItem(0);
            assertEquals(Material.WRITTEN_BOOK, card.getType());
            assertEquals(GameItems.ROLE_CARD, GameItems.type(card));
            assertTrue(t.got("A", "Ваша роль: " + r.displayName()));
            // The narrator sound key is built from the game's chosen voice.
            assertTrue(t.got("B", "звук: mafia:narrator." + t.game().voice() + ".rules"));
            until(t, () -> t.game().phase() == Phase.NIGHT);
            assertTrue(t.got("B", "действие: Добро пожаловать в город. Среди вас скрывается мафия."));
        }
    }

    @Test
    void night(@TempDir Path dir) throws Exception {
        try (Table t = game(dir, 7)) {
            // Seats A to G get these roles in order, so A and B are the mafia family, C the maniac
            // and G a plain civilian.
            roles(t, MAFIA, DON, MANIAC, PUTANA, DOCTOR, COMMISSAR, CIVILIAN);
            until(t, () -> t.game().isAwake(t.participant("A")));
            Player a = t.player("A"), g = t.player("G");
            // Sleeping G is blinded and cannot see awake players or the non-participant Admin,
            // while awake A is not blinded and sees B.
            assertTrue(g.hasPotionEffect(BLINDNESS) && g.hasPotionEffect(DARKNESS));
            assertFalse(g.canSee(a) || g.canSee(t.player("Admin")));
            assertFalse(a.hasPotionEffect(BLINDNESS));
            assertTrue(a.canSee(t.player("B")));
            assertTrue(t.got("B", "Первая ночь: познакомьтесь"));
            assertTrue(t.got("A", "Ваша семья: 1. A, 2. B (Дон мафии)"));
            // The maniac is not shown the mafia family.
            assertFalse(t.got("C", "Ваша семья"));
            // night 1 wakes nobody else
            until(t, () -> t.game().phase() == Phase.MORNING);
            assertEquals(7, t.game().alive().size());
            assertFalse(t.got("F", "Проверка комиссара"));

            vote(t, MAFIA_KILL, "A", "G");
            // B, the don, also votes in the mafia kill; 7 is G's seat.
            t.run("B /mafia vote 7");
            vote(t, DON_CHECK, "B", "F");
            vote(t, MANIAC_KILL, "C", "E");
            vote(t, VISIT, "D", "C");
            vote(t, HEAL, "E", "A");
            vote(t, COMMISSAR_CHECK, "F", "B");
            until(t, () -> t.game().phase() == Phase.DISCUSSION);
            assertTrue(t.got("B", "6. F — комиссар!"));
            assertTrue(t.got("C", "У вас была путана — ваш ход не засчитан."));
            assertTrue(t.got("E", "Вы лечите: 1. A"));
            assertTrue(t.got("F", "2. B — мафия!"));
            // G dies to the mafia, while E survives because the putana's visit cancelled the
            // maniac's move.
            assertEquals(List.of("A", "B", "C", "D", "E", "F"), t.game().alive().stream().map(Participant::name).toList());

            // night 3: the dead observe
            vote(t, MAFIA_KILL, "A", "F");
            // Dead G is shown the open mafia vote list, but the observer line appears only after
            // B's vote completes the mafia choice.
            assertTrue(t.got("G", "Жертва мафии")); // the vote list too
            assertFalse(t.got("G", "[наблюдение] Мафия выбрала"));
            t.run("B /mafia vote 6");
            assertTrue(t.got("G", "[наблюдение] Мафия выбрала: 6. F"));
            vote(t, DON_CHECK, "B", "E");
            assertTrue(t.got("G", "[наблюдение] Дон проверяет: 5. E"));
            // The dead see the living, but no living player receives observer lines.
            assertTrue(g.canSee(a));
            assertFalse(t.got("A", "[наблюдение]"));
        }
    }

    @Test
    void morning(@TempDir Path dir) throws Exception {
        // Role reveal on death is switched on, so the morning report names E's role.
        try (Table t = game(dir, 5, "game.reveal-role-on-death", true)) {
            roles(t, MAFIA, CIVILIAN, CIVILIAN, CIVILIAN, CIVILIAN);
            vote(t, MAFIA_KILL, "A", "E");
            until(t, () -> t.game().phase() == Phase.DISCUSSION);
            assertTrue(t.got("B", "титул: Этой ночью погиб / 5. E"));
            assertTrue(t.got("B", "] Этой ночью погиб: 5. E"));
            assertTrue(t.got("B", "] 5. E был(а): Мирный житель"));
            assertTrue(t.got("B", "звук: minecraft:entity.wither.death"));
            Participant e = t.participant("E");
            // Seats.point gives E's seat, and the ghost entities must stand there in x and z;
            // height is not checked.
            Location seat = Seats.point(t.game(), e);
            List<Entity> ghost = e.ghost();
            // The ghost is two entities: an item display and a text display labelled with a cross
            // and E's number and name.
            assertEquals(2, ghost.size());
            assertInstanceOf(ItemDisplay.class, ghost.get(0));
            assertEquals("✖ 5. E", plain(((TextDisplay) ghost.get(1)).text()));
            for (Entity x : ghost) {
                assertTrue(x.isValid() && t.server.getWorlds().get(0).getEntities().contains(x));
                assertEquals(seat.getX(), x.getLocation().getX(), 1e-9);
                assertEquals(seat.getZ(), x.getLocation().getZ(), 1e-9);
                assertTrue(t.player("B").canSee(x));
            }
            // The living no longer see dead E, while E still sees them.
            assertFalse(t.player("B").canSee(t.player("E")));
            assertTrue(t.player("E").canSee(t.player("B")));
        }
    }

    static String plain(Component c) {
        // Plain-text serialization drops formatting so the label can be compared as a string.
        return PlainTextComponentSerializer.plainText().serialize(c);
    }

    @Test
    void discussion(@TempDir Path dir) throws Exception {
        try (Table t = game(dir.resolve("free"), 5)) {
            roles(t, MAFIA, CIVILIAN, CIVILIAN, CIVILIAN, CIVILIAN);
            until(t, () -> t.game().phase() == Phase.NIGHT);
            t.run("B say psst");
            assertTrue(t.got("B", "Сейчас чат закрыт"));
            // Night chat is refused and not delivered to other players.
            assertFalse(t.got("C", "psst"));
            until(t, () -> t.got("A", "Обсуждение! Говорить могут все живые — 2:00."));
            t.run("B say hello");
            // Discussion chat reaches participants only, so Admin, who is not seated, never sees
            // it.
            assertTrue(t.got("C", "чат: <B> hello"));
            assertFalse(t.got("Admin", "hello"));
            vote(t, MAFIA_KILL, "A", "E");
            // The first kill vote comes on night 2, because night 1 wakes nobody else; E is dead
            // by the following discussion.
            until(t, () -> t.game().night() == 2 && t.game().phase() == Phase.DISCUSSION);
            t.run("E say boo");
            assertTrue(t.got("E", "Выбывшие игроки не могут писать в чат."));
            assertFalse(t.got("B", "boo"));
        }
        try (Table t = game(dir.resolve("turns"), 5, "game.discussion-mode", "turns")) {
            until(t, () -> t.got("A", "Говорит 1. A"));
            // Skipping out of turn is refused and leaves the turn with A; only the current
            // speaker's skip moves it to B.
            t.run("B /mafia skip");
            assertTrue(t.got("B", "Сейчас не ваш ход."));
            assertFalse(t.got("A", "Говорит 2. B"));
            t.run("A /mafia skip");
            assertTrue(t.got("A", "Говорит 2. B"));
        }
    }

    @Test
    void dayVote(@TempDir Path dir) throws Exception {
        try (Table t = game(dir, 5)) {
            roles(t, MAFIA, Role.BOMB, CIVILIAN, CIVILIAN, CIVILIAN);
            // A, C, D and E vote for B and B votes for A, giving B four votes.
            vote(t, DAY, "A", "B");
            t.run("C /mafia vote 2", "D /mafia vote 2", "E /mafia vote 2", "B /mafia vote 1");
            assertTrue(t.got("C", "Казнить решили 2. B (голосов: 4)."));
            until(t, () -> t.got("C", "Последнее слово: 2. B"));
            // During the last word only the condemned may chat, so C's message is not delivered.
            t.run("B say farewell", "C say no");
            assertTrue(t.got("D", "<B> farewell"));
            assertFalse(t.got("D", "<C> no"));
            // B's skip ends the last word at once and the game moves to execution.
            t.run("B /mafia skip");
            assertEquals(Phase.EXECUTION, t.game().phase());
            until(t, () -> t.got("C", "титул: Казнь / 2. B"));
            // Bomb B takes A with it, leaving three civilians and no mafia, so the civilians win.
            vote(t, VoteSession.Kind.BOMB, "B", "A");
            assertTrue(t.got("C", "2. B взрывается и забирает с собой 1. A!"));
            until(t, () -> t.game().state() == GameState.FINAL);
            assertFalse(t.participant("A").alive() || t.participant("B").alive());
            assertTrue(t.got("C", "титул: Победа мирных!"));
        }
    }

    @Test
    void end(@TempDir Path dir) throws Exception {
        // mafia's victim, maniac's victim, title, winners; roles A mafia, B maniac, C civilian
        String[][] cases = {{"B", "A", "Победа мирных!", "мирные жители"},
                {"B", "C", "Победа мафии!", "мафия"}, {"C", "A", "Победа маньяка!", "маньяк"}};
        for (String[] c : cases) {
            try (Table t = game(dir.resolve(c[3]), 3)) {
                roles(t, MAFIA, MANIAC, CIVILIAN);
                vote(t, MAFIA_KILL, "A", c[0]);
                vote(t, MANIAC_KILL, "B", c[1]);
                until(t, () -> t.game().state() == GameState.FINAL);
                for (String n : List.of("A", "B", "C")) {
                    assertTrue(t.got(n, "титул: " + c[2] + " / Игра окончена"), n);
                    // The summary line lists seats in order, so it begins with A's mafia entry.
                    assertTrue(t.got(n, "чат: Итоги игры. Победили: " + c[3] + "\n1. A — Мафия — "), n);
                }
                // The game is removed once it ends; then each player's state is restored: survival
                // mode, no seat, no effects, an empty slot 0 and x 4, where join teleported them.
                until(t, () -> t.game() == null);
                for (String n : List.of("A", "B", "C")) {
                    Player p = t.player(n);
                    assertNull(t.plugin().games().participant(p.getUniqueId()));
                    assertEquals(GameMode.SURVIVAL, p.getGameMode());
                    assertNull(p.getVehicle());
                    assertTrue(p.getActivePotionEffects().isEmpty());
                    assertNull(p.getInventory().getItem(0));
                    assertEquals(4, p.getLocation().getX());
                }
                // Clicking the arena button again opens a new game that waits for players.
                t.run("A click 3 64 3");
                assertEquals(GameState.WAITING, t.game().state());
            }
        }
    }

    @Test
    void narratorAndMusic(@TempDir Path dir) throws Exception {
        // Overrides a voice2 rules line and two test narrator lines of 2 and 4 seconds, plus a
        // playlist of two 2-second tracks.
        try (Table t = table(dir, "narrator.rules.voice2.text", "Слово второго голоса.", "narrator.old.duration", 2,
                "narrator.new.duration", 4, "narrator.new.text", "Новая реплика.",
                "music.playlist", List.of(Map.of("sound", "t:one", "duration", 2), Map.of("sound", "t:two", "duration", 2)))) {
            t.arena(4);
            t.join("A", "B", "C", "D");
            // The voice is chosen before the rules start, so the rules use voice2's sound and text
            // instead of the default greeting.
            t.game().settings().voice("voice2");
            until(t, () -> t.game().phase() == Phase.RULES);
            roles(t, CIVILIAN, MAFIA, CIVILIAN, CIVILIAN);
            t.seconds(1);
            assertTrue(t.got("B", "звук: mafia:narrator.voice2.rules"));
            assertTrue(t.got("B", "действие: Слово второго голоса."));
            assertFalse(t.got("B", "Добро пожаловать"));
            // The two 2-second tracks loop, so each is heard at least three times by now.
            assertTrue(count(t, "A", "звук: t:one") >= 3 && count(t, "A", "звук: t:two") >= 3);
            List<String> got = t.got("A");
            // Only lines received after A leaves are searched for the stop notices.
            int from = got.size();
            t.run("A /mafia leave");
            for (String s : List.of("mafia:narrator.voice2.rules", "t:one", "t:two"))
                assertTrue(got.subList(from, got.size()).contains("стоп: " + s), s);
            long heard = count(t, "A", "звук:"), other = count(t, "B", "звук: t:");
            // After ten more seconds A has heard nothing new while B's music keeps playing.
            t.seconds(10);
            assertEquals(heard, count(t, "A", "звук:"));
            assertTrue(count(t, "B", "звук: t:") > other);
            // a line dropped by clear() leaves the next one alone
            Narrator n = new Narrator(t.game());
            boolean[] ran = new boolean[2];
            n.say("old", () -> ran[0] = true);
            t.seconds(1);
            // Clearing at 1 s drops the 2-second old line, whose callback would otherwise run at 2
            // s; it is still false when checked at 3.5 s.
            n.clear();
            n.say("new", () -> ran[1] = true);
            t.seconds(1.5);
            long shown = count(t, "B", "действие: Новая реплика.");
            t.seconds(1);
            assertFalse(ran[0]);
            // The new line is shown again while it lasts, so the count grows.
            assertTrue(count(t, "B", "действие: Новая реплика.") > shown);
            // The new line began at 1 s and lasts 4 s, so its callback has run by the check at 5.5
            // s.
            t.seconds(2);
            assertTrue(ran[1]);
        }
    }
}
