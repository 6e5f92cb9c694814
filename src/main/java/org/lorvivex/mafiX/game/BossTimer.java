/*
 * Shows a countdown boss bar to a changing set of viewers and runs a callback when it reaches
 * zero. start() shows the bar to the current viewers and schedules tick() through game.repeat.
 * Each tick lowers remaining, renames the bar, resizes its progress and re-syncs viewers. finish()
 * and cancel() share the done flag, so whichever runs first makes later ticks, refreshes and
 * second calls do nothing.
 */
package org.lorvivex.mafiX.game;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.function.IntFunction;
import java.util.function.Supplier;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

/** Boss-bar таймер, отображаемый для списка зрителей, который автоматически синхронизируется по tick(). */
public final class BossTimer {

    private final Game game;
    /**
     * At least 1 and fixed at construction. It is the denominator for progress.
     */
    private final int total;
    private int remaining;
    private final IntFunction<Component> title;
    private final Supplier<Collection<Player>> viewers;
    private final Runnable onEnd;

    private final BossBar bar;
    /**
     * Players the bar is currently shown to. syncViewers diffs the supplier against this set, so
     * it must stay in step with every showBossBar and hideBossBar call.
     */
    private final Set<Player> shown = new HashSet<>();
    private BukkitTask task;
    private boolean done;

    /**
     * Создаёт таймер (тик каждую секунду).
     *
     * @param title функция: секунды → компонент.
     * @param viewers список тех, кому показывается бар.
     * @param onEnd вызывается по достижении 0.
     */
    public BossTimer(Game game, int seconds, BossBar.Color color,
                     IntFunction<Component> title,
                     Supplier<Collection<Player>> viewers, Runnable onEnd) {
        this.game = game;
        // A seconds value of 0 or below becomes 1. The first tick then drops remaining to 0 and
        // finishes.
        this.total = Math.max(1, seconds);
        this.remaining = total;
        this.title = title;
        this.viewers = viewers;
        this.onEnd = onEnd;
        // The bar starts full, with the title for the whole duration.
        this.bar = BossBar.bossBar(title.apply(remaining), 1f, color, BossBar.Overlay.PROGRESS);
    }

    public BossTimer start() {
        syncViewers();
        // The task is kept so cancel() can stop it. A timer that was never started has a null
        // task.
        task = game.repeat(20L, 20L, this::tick);
        return this;
    }

    private void tick() {
        if (done) return;
        remaining--;
        // With 30 seconds, the tick that moves remaining from 1 to 0 finishes the timer without a
        // refresh, so the title is never rendered for 0.
        if (remaining <= 0) {
            finish();
            return;
        }
        refresh();
    }

    public void refresh() {
        if (done) return;
        bar.name(title.apply(remaining));
        // Clamped to the range 0 to 1. For example, 29 / 30 gives about 0.967 after the first
        // tick.
        bar.progress(Math.max(0f, Math.min(1f, remaining / (float) total)));
        syncViewers();
    }

    private void syncViewers() {
        // A copy of the supplier's collection, so that duplicates collapse and contains() is a
        // hash lookup.
        Set<Player> now = new HashSet<>(viewers.get());
        for (Player p : now) if (shown.add(p)) p.showBossBar(bar);
        // Hides the bar from players no longer supplied and drops them from shown.
        shown.removeIf(p -> {
            if (!now.contains(p)) {
                p.hideBossBar(bar);
                return true;
            }
            return false;
        });
    }

    public int remaining() {
        return remaining;
    }

    public boolean done() {
        return done;
    }

    /** Завершает таймер немедленно и вызывает onEnd. */
    public void finish() {
        if (done) return;
        cancel();
        // onEnd runs after cancel() has set done and hidden the bar, so it sees a finished timer.
        if (onEnd != null) onEnd.run();
    }

    /** Прекращает таймер, без onEnd. */
    public void cancel() {
        if (done) return;
        done = true;
        if (task != null) task.cancel();
        for (Player p : shown) p.hideBossBar(bar);
        shown.clear();
    }

    /** Скрывает таймер для конкретного игрока (например, когда отключается). */
    public void hideFor(Player p) {
        // Only affects players in shown. A later refresh re-shows the bar if the supplier still
        // lists the player.
        if (shown.remove(p)) p.hideBossBar(bar);
    }
}
