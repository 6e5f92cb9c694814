package org.lorvivex.mafiX.game;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Random;

import net.kyori.adventure.sound.Sound;
import net.kyori.adventure.text.Component;

import org.lorvivex.mafiX.MafiX;
import org.lorvivex.mafiX.config.Lang;
import org.lorvivex.mafiX.config.PluginConfig;
import org.lorvivex.mafiX.util.Util;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

/**
 * Sequential narrator voice: one line plays, and after its duration the next queued line starts.
 * Voice spots may be followed by the "continue" tension clip before their follow-up runs.
 */
public final class Narrator {

    /**
     * Holds the narrator key after resolution, the follow-up to run when the line ends, and the
     * placeholder values handed to Lang.parse.
     */
    private record Entry(String key, Runnable then, Object[] kv) {}

    private static final Random RANDOM = new Random();

    private final Game game;
    private final Deque<Entry> queue = new ArrayDeque<>();
    private boolean busy;
    /**
     * clear() bumps this. A scheduled end-of-line callback compares its captured value so a
     * dropped line neither touches a newer one nor restarts the chain.
     */
    private int generation;
    private String currentSound;
    private BukkitTask subtitleTask;

    public Narrator(Game game) {
        this.game = game;
    }

    /** Play a narrator spot; {@code then} runs once the whole line (and any tension clip) is done. */
    public void say(String key, Runnable then, Object... kv) {
        queue.add(new Entry(MafiX.get().cfg().resolveNarratorKey(key), then, kv));
        // Only starts playback when idle. Otherwise the running spot pulls this entry when it
        // finishes.
        if (!busy) next();
    }

    /** Key of the tension clip that may play between spots. */
    public static final String CONTINUE = "continue";

    /** Spots that must never be followed by a tension clip (meta lines, the finale). */
    private static boolean allowsContinue(String key) {
        return !key.equals(CONTINUE) && !key.equals("rules") && !key.equals("end")
                && !key.startsWith("win-");
    }

    private void next() {
        Entry e = queue.poll();
        if (e == null) {
            busy = false;
            return;
        }
        busy = true;

        PluginConfig.NarratorLine line = MafiX.get().cfg().narrator(e.key);
        List<Player> audience = game.onlinePlayers();
        String voice = game.voice();
        currentSound = line.sound(voice);
        Util.play(audience, currentSound, Sound.Source.VOICE, 1f, 1f);
        int duration = line.duration(voice);

        List<Component> parts = split(line.text(voice), e.kv);
        if (!parts.isEmpty()) {
            // Ticks per subtitle chunk. For example, 6 s with 3 chunks gives 120 / 3 = 40 ticks
            // each. The floor of 1 keeps the division below safe when the duration is 0.
            int perPart = Math.max(1, duration * 20 / parts.size());
            int[] tick = {0};
            subtitleTask = game.repeat(0L, 10L, () -> {
                // The task fires every 10 ticks, so tick*10 is the elapsed ticks. The index is
                // clamped so the last chunk stays up if the task outlives the line.
                int idx = Math.min(parts.size() - 1, tick[0] * 10 / perPart);
                Component c = parts.get(idx);
                for (Player p : game.onlinePlayers()) p.sendActionBar(c);
                tick[0]++;
            });
        }

        int gen = generation;
        game.later(duration * 20L, () -> {
            // The line was dropped by clear(): its follow-up does not run.
            if (gen != generation) return;
            if (subtitleTask != null) subtitleTask.cancel();
            subtitleTask = null;
            currentSound = null;
            // Tension-clip spots never chain another clip, so the continue path cannot loop.
            if (!allowsContinue(e.key) || RANDOM.nextDouble() >= MafiX.get().cfg().narratorContinueChance()) {
                if (e.then != null) e.then.run();
                // Skipped when clear() ran inside the follow-up.
                if (gen == generation) next();
                return;
            }
            // Tension clip plays next; the original follow-up runs after it.
            queue.addFirst(new Entry(CONTINUE, e.then, new Object[0]));
            next();
        });
    }

    /** Splits text into subtitle chunks at sentence ends, about 90 characters each. */
    private static List<Component> split(String text, Object[] kv) {
        List<Component> out = new ArrayList<>();
        if (text == null || text.isBlank()) return out;
        if (text.length() <= 70) {
            out.add(Lang.parse("<white>" + text, kv));
            return out;
        }
        StringBuilder cur = new StringBuilder();
        // The lookbehind keeps the ending punctuation on its sentence and splits on the whitespace
        // after it.
        for (String sentence : text.split("(?<=[.!?…])\\s+")) {
            // Flushes before a sentence would push the chunk past 90 characters. A single sentence
            // longer than 90 still becomes one chunk of its own.
            if (cur.length() > 0 && cur.length() + sentence.length() > 90) {
                out.add(Lang.parse("<white>" + cur.toString().trim(), kv));
                cur.setLength(0);
            }
            cur.append(sentence).append(' ');
        }
        if (cur.length() > 0) out.add(Lang.parse("<white>" + cur.toString().trim(), kv));
        return out;
    }

    /** Stops voice and drops the queue. */
    public void clear() {
        // Invalidates any pending end-of-line callback before the queue and busy flag are reset.
        generation++;
        queue.clear();
        busy = false;
        if (subtitleTask != null) subtitleTask.cancel();
        subtitleTask = null;
        if (currentSound != null) {
            for (Player p : game.onlinePlayers()) Util.stop(p, currentSound);
        }
        currentSound = null;
    }

    public void stopFor(Player p) {
        if (currentSound != null) Util.stop(p, currentSound);
    }
}
