/*
 * Checks the game rules one at a time on small tables of players A, B, C and so on: who wins, how
 * roles are dealt when players are short, how a vote session counts and closes, how a night's
 * kill, visit and heal resolve, how settings clamp their values, how narrator voices cycle and how
 * narrator lines fall back in the config. Each test opens a table in a @TempDir folder with the
 * GameFlowTest helpers and closes it by try-with-resources. checkWin and voteSession reuse one
 * table for several cases, so what one case leaves behind can reach the next.
 */
package org.lorvivex.mafiX.game;

import static org.junit.jupiter.api.Assertions.*;
import static org.lorvivex.mafiX.game.GameFlowTest.*;
import static org.lorvivex.mafiX.game.Role.*;
import static org.lorvivex.mafiX.game.VoteSession.Kind.*;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lorvivex.mafiX.Table;
import org.lorvivex.mafiX.config.PluginConfig;
import org.lorvivex.mafiX.gui.Menus;

class RulesTest {

    /** Sets roles of A.. and kills the named players, then asks checkWin. */
    private static Role.Team win(Table t, List<Role> roles, String... dead) {
        // Everyone is revived first because checkWin calls this on one table many times; without
        // it the dead of an earlier case would stay dead.
        for (Participant p : t.game().participants()) p.alive(true);
        roles(t, roles.toArray(Role[]::new));
        for (String n : dead) t.participant(n).alive(false);
        return t.game().checkWin();
    }

    @Test
    void checkWin(@TempDir Path dir) throws Exception {
        try (Table t = lobby(dir, 4)) {
            List<Role> basic = List.of(MAFIA, CIVILIAN, CIVILIAN, CIVILIAN);
            // Nobody dead: one mafia against three civilians has no winner yet, so null.
            assertNull(win(t, basic));
            // A holds the only mafia role, so killing A gives the civilians the win.
            assertEquals(Role.Team.CIVILIANS, win(t, basic, "A"));
            // B and C dead leaves mafia A against civilian D, one to one, which already counts as
            // a mafia win.
            assertEquals(Role.Team.MAFIA, win(t, basic, "B", "C"));
            // Don and mafia both count for the mafia team: two against two with nobody dead is a
            // win.
            assertEquals(Role.Team.MAFIA, win(t, List.of(MAFIA, DON, CIVILIAN, CIVILIAN)));
            List<Role> maniac = List.of(MAFIA, MANIAC, CIVILIAN, CIVILIAN);
            assertNull(win(t, maniac, "A")); // maniac with two others
            assertNull(win(t, maniac, "C")); // mafia can't win while the maniac lives
            // Mafia A against maniac B alone ends as a SOLO win for the maniac.
            assertEquals(Role.Team.SOLO, win(t, maniac, "C", "D"));
        }
    }

    @Test
    void dealing(@TempDir Path dir) throws Exception {
        try (Table t = lobby(dir, 4)) {
            GameSettings s = t.game().settings();
            // Three mafia and every extra role are asked for on only four players, so the dealer
            // has to cut the list.
            s.mafiaCount(3);
            for (Role r : Role.EXTRAS) s.toggleExtra(r);
            until(t, () -> t.game().state() == GameState.PLAYING);
            List<Role> dealt = new ArrayList<>();
            for (int i = 0; i < 4; i++) dealt.add(t.participant(P[i]).role());
            // Sorting with null uses the enum's natural order, so the expected list follows the
            // order Role declares its constants, not seat order.
            dealt.sort(null);
            // one mafia slot, taken by the don; bomb and putana trimmed from the end
            assertEquals(List.of(DON, COMMISSAR, DOCTOR, MANIAC), dealt);
            assertTrue(t.got("A", "Мафии будет меньше: 1."));
            assertTrue(t.got("A", "Не хватило игроков на роли: Бомба, Путана."));
        }
        // A subfolder keeps this table's files apart from the first table, which used dir itself.
        try (Table t = lobby(dir.resolve("6"), 6)) {
            t.game().settings().mafiaCount(2);
            t.game().settings().toggleExtra(DOCTOR);
            until(t, () -> t.game().state() == GameState.PLAYING);
            List<Role> dealt = new ArrayList<>();
            for (int i = 0; i < 6; i++) dealt.add(t.participant(P[i]).role());
            dealt.sort(null);
            // Two mafia and a doctor on six players leave three CIVILIAN seats, and no shortage
            // message is sent.
            assertEquals(List.of(CIVILIAN, CIVILIAN, CIVILIAN, MAFIA, MAFIA, DOCTOR), dealt);
            assertFalse(t.got("A", "Мафии будет меньше") || t.got("A", "Не хватило"));
        }
    }

    @Test
    void voteSession(@TempDir Path dir) throws Exception {
        try (Table t = lobby(dir, 4)) {
            Game g = t.game();
            Participant a = t.participant("A"), b = t.participant("B"), c = t.participant("C"), d = t.participant("D");
            List<Participant> all = List.of(a, b, c, d);
            List<VoteSession> done = new ArrayList<>();
            VoteSession day = new VoteSession(g, DAY, "vote.title.day", all, all, (v, x) -> true,
                    () -> List.of(), true, done::add);
            // Candidate numbers are 1-based in the list all, so 1 is A himself and this vote is
            // refused with vote.self, while 4 is D.
            assertEquals("vote.self", day.vote(a, 1));
            assertNull(day.vote(a, 2));
            assertNull(day.vote(a, 3)); // replaces the vote for B
            assertEquals(0, day.count(b));
            assertNull(day.vote(b, 4));
            assertNull(day.result()); // 1 : 1
            assertNull(day.vote(c, 4));
            // C also voting for D gives D two votes against C's one, so D leads.
            assertEquals(d, day.result());
            // The finish callback has not run because D has not voted yet.
            assertTrue(done.isEmpty());
            day.removeVoter(d.id()); // the rest have voted
            // Removing the last voter who had not voted completes the session, so the callback ran
            // exactly once, with it.
            assertEquals(List.of(day), done);
            assertEquals("vote.closed", day.vote(d, 1));

            // A is the sole voter here; A may pick himself, and the session finishes as soon as
            // that one vote is in.
            VoteSession heal = new VoteSession(g, HEAL, "vote.title.doctor", List.of(a), all, (v, x) -> true,
                    () -> List.of(), false, done::add);
            assertEquals("vote.not-voter", heal.vote(b, 1));
            assertNull(heal.vote(a, 1));
            assertEquals(a, heal.result());
            assertTrue(heal.finished());
        }
    }

    @Test
    void nightResolution(@TempDir Path dir) throws Exception {
        try (Table t = game(dir, 6)) {
            roles(t, MAFIA, PUTANA, DOCTOR, CIVILIAN, CIVILIAN, CIVILIAN);
            // night 2: the putana blocks the mafia; the doctor heals himself
            vote(t, MAFIA_KILL, "A", "D");
            vote(t, VISIT, "B", "A");
            vote(t, HEAL, "C", "C");
            until(t, () -> t.game().phase() == Phase.DISCUSSION);
            assertTrue(t.got("A", "У вас была путана — ваш ход не засчитан."));
            // The blocked kill leaves all six alive.
            assertEquals(6, t.game().alive().size());
            // night 3: no self-heal again; the doctor saves the victim
            vote(t, MAFIA_KILL, "A", "D");
            vote(t, VISIT, "B", "E");
            vote(t, HEAL, "C", "C");
            // A second self-heal in a row is refused, so the doctor instead heals seat 4, D, the
            // mafia's target.
            assertTrue(t.got("C", "За этого игрока голосовать нельзя."));
            t.run("C /mafia vote 4");
            until(t, () -> t.game().phase() == Phase.DISCUSSION);
            assertEquals(6, t.game().alive().size());
            // night 4: self-heal allowed again; the putana dies with the mafia's victim
            vote(t, MAFIA_KILL, "A", "E");
            vote(t, VISIT, "B", "E");
            vote(t, HEAL, "C", "C");
            until(t, () -> t.game().phase() == Phase.DISCUSSION);
            // E, shot by the mafia and not healed, dies, and B dies too because the putana visited
            // E that night; victims are listed as seat number and name.
            assertTrue(t.got("D", "Этой ночью погибли: 5. E, 2. B"));
            // Two accepted self-heals, on nights 2 and 4, give two such lines; the attempt on
            // night 3 was refused.
            assertEquals(2, count(t, "C", "чат: [Мафия] Вы лечите: 3. C"));
            assertEquals(List.of("A", "C", "D", "F"), t.game().alive().stream().map(Participant::name).toList());
        }
    }

    @Test
    void settingsAndVoices(@TempDir Path dir) throws Exception {
        try (Table t = table(dir)) {
            // A fresh settings object built from the plugin config, apart from any game.
            GameSettings s = new GameSettings(t.plugin().cfg());
            s.discussion(5);
            s.voteTime(500);
            s.mafiaCount(0);
            // Out-of-range values are clamped: discussion 5 rises to 30, vote time 500 falls to
            // 120, mafia count 0 rises to 1.
            assertEquals(List.of(30, 120, 1), List.of(s.discussion(), s.voteTime(), s.mafiaCount()));
            s.discussion(1000);
            s.voteTime(1);
            s.mafiaCount(4);
            // The other ends: discussion 1000 falls to 600 and vote time 1 rises to 10.
            assertEquals(List.of(600, 10), List.of(s.discussion(), s.voteTime()));
            // With four mafia requested, effectiveMafia gives 3 for nine players, 1 for two and 2
            // for seven.
            assertEquals(List.of(3, 1, 2), List.of(s.effectiveMafia(9), s.effectiveMafia(2), s.effectiveMafia(7)));

            // Forward the voices cycle null, voice1, voice2, null; backward they run the other
            // way; an unknown name moves forward as null does.
            assertEquals("voice1", Menus.cycleVoice(null, true));
            assertEquals("voice2", Menus.cycleVoice("voice1", true));
            assertNull(Menus.cycleVoice("voice2", true));
            assertEquals("voice2", Menus.cycleVoice(null, false));
            assertNull(Menus.cycleVoice("voice1", false));
            assertEquals("voice1", Menus.cycleVoice("gone", true));
        }
    }

    @Test
    void narratorConfig(@TempDir Path dir) throws Exception {
        // Overrides given as key, value pairs: x1 has common and voice2 values, x2 only voice2
        // values, x3 only a sound.
        try (Table t = table(dir, "narrator.x1.duration", 7, "narrator.x1.text", "common",
                "narrator.x1.voice2.duration", 9, "narrator.x1.voice2.text", "own",
                "narrator.x2.voice2.duration", 0, "narrator.x2.voice2.text", "only",
                "narrator.x3.sound", "a:b",
                "narrator-variants.day", List.of("night", "missing"), "narrator-variants.rules", List.of("missing"))) {
            PluginConfig cfg = t.plugin().cfg();
            PluginConfig.NarratorLine x1 = cfg.narrator("x1"), x2 = cfg.narrator("x2"), x3 = cfg.narrator("x3");
            // x1 uses its voice2 duration 9 for voice2 and the common 7 for voice1; x2, x3 and an
            // unknown id give 1, 3 and 2.
            assertEquals(List.of(9, 7, 1, 3, 2), List.of(x1.duration("voice2"), x1.duration("voice1"),
                    x2.duration("voice1"), x3.duration("voice1"), cfg.narrator("nope").duration("voice1")));
            // Text falls back from the voice's own entry to the common one and then to another
            // voice's, as x2 shows for voice1; with no text at all it is empty.
            assertEquals(List.of("own", "common", "only", "", ""), List.of(x1.text("voice2"), x1.text("voice1"),
                    x2.text("voice1"), x3.text("voice1"), cfg.narrator("nope").text("voice1")));
            // With no sound set, the key is built as mafia:narrator.<voice>.<line id> with hyphens
            // turned into underscores.
            assertEquals("mafia:narrator.voice2.night_results", cfg.narrator("night-results").sound("voice2"));
            assertEquals("a:b", x3.sound("voice1"));

            // victims has no override in this test and gives three numbered ids.
            assertEquals(List.of("victims-1", "victims-2", "victims-3"), cfg.narratorVariants("victims"));
            // Listed variants that name no narrator line are dropped; when none remain, as for
            // rules, the id itself is the only variant.
            assertEquals(List.of("night"), cfg.narratorVariants("day"));
            assertEquals(List.of("rules"), cfg.narratorVariants("rules"));
        }
    }
}
