package org.lorvivex.mafiX.game;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.sound.Sound;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.title.Title;

import org.lorvivex.mafiX.MafiX;
import org.lorvivex.mafiX.util.Util;
import org.bukkit.entity.Player;

/**
 * The role roulette: role names flicker across the screen with decelerating ticks, then the personal
 * role with its description stops it — bold, with the stop sound.
 */
public final class Roulette {

    private Roulette() {}

    /** Applies the custom font to a roulette component when one is configured. */
    public static Component styled(Component c) {
        String font = MafiX.get().cfg().font();
        if (font == null || font.isBlank()) return c;
        try { return c.font(Key.key(font)); } catch (Exception e) { return c; }
    }

    /**
     * Runs the roulette, then calls {@code then} 80 ticks after the final reveal.
     *
     * @param pool the roles shown while spinning, colored cycle
     */
    public static void run(Game game, List<Role> pool, Runnable then) {
        // rouletteTime is in seconds; the scheduler works in ticks (20 per second).
        int totalTicks = MafiX.get().cfg().rouletteTime() * 20;

        // Frame offsets from tick 0 to the end with growing gaps: fast flicker, then a slow crawl.
        List<Integer> frames = new ArrayList<>();
        int t = 0;
        double interval = 2;
        // The gap grows 12% per frame and is capped at 12 ticks. For example, the gaps run 2, 2,
        // 3, 3, 3, 4, 4, 4, 5… The gap is always at least 2, so the loop ends. A time of 0 gives
        // no frames.
        while (t < totalTicks) {
            frames.add(t);
            t += (int) Math.round(interval);
            interval = Math.min(12, interval * 1.12);
        }

        String tick = MafiX.get().cfg().sound("roulette-tick", "minecraft:block.note_block.hat");
        String stop = MafiX.get().cfg().sound("roulette-stop", "minecraft:block.note_block.bell");

        // No fade and a one-second stay; each frame is replaced by the next title well before it
        // expires.
        Title.Times fast = Title.Times.times(Duration.ZERO, Duration.ofMillis(1000), Duration.ZERO);
        for (int i = 0; i < frames.size(); i++) {
            int frame = i;
            // Every frame is below totalTicks, so every flicker lands before the reveal at
            // totalTicks + 2.
            game.later(frames.get(i) + 1L, () -> {
                for (Participant pa : game.participants()) {
                    Player p = pa.player();
                    if (p == null || pa.left()) continue;
                    // The seat offset makes neighbours see different roles at the same instant.
                    // The pool must be non-empty because of the modulo.
                    Role shown = pool.get((frame + pa.seat()) % pool.size());
                    Component title = styled(Component.text(shown.displayName(), shown.color()));
                    p.showTitle(Title.title(title, Component.empty(), fast));
                    Util.play(p, tick, Sound.Source.MASTER, 0.7f, 1.2f);
                }
            });
        }

        game.later(totalTicks + 2L, () -> {
            Title.Times times = Title.Times.times(Duration.ZERO, Duration.ofMillis(3500), Duration.ofMillis(700));
            for (Participant pa : game.participants()) {
                Player p = pa.player();
                if (p == null || pa.left()) continue;
                Role r = pa.role();
                Component title = styled(Component.text(r.displayName(), r.color())
                        .decoration(TextDecoration.BOLD, true));
                Component sub = styled(Component.text(r.description(), r.color()));
                p.showTitle(Title.title(title, sub, times));
                Util.play(p, stop, Sound.Source.MASTER, 1f, 1f);
            }
            // Runs even when no participant was online to see the reveal.
            game.later(80L, then);
        });
    }
}
