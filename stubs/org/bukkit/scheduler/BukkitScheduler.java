// Stand-in for the Paper server API, written from what MafiX calls; not the real server.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;

/** Runs tasks on ticks; time moves only when {@link #tick(long)} is called. */
public final class BukkitScheduler {

    private final List<BukkitTask> tasks = new ArrayList<>();
    private long now;
    private int ids;

    public BukkitTask runTaskLater(Plugin plugin, Runnable r, long delay) {
        return add(plugin, r, delay, -1);
    }

    public BukkitTask runTaskTimer(Plugin plugin, Runnable r, long delay, long period) {
        return add(plugin, r, delay, Math.max(1, period));
    }

    private BukkitTask add(Plugin plugin, Runnable r, long delay, long period) {
        // A delay under one tick runs on the next tick, as on a server.
        BukkitTask t = new BukkitTask(++ids, plugin, r, now + Math.max(1, delay), period);
        tasks.add(t);
        return t;
    }

    public void cancelTasks(Plugin plugin) {
        for (BukkitTask t : tasks) if (t.owner == plugin) t.cancel();
    }

    /** Advances the given number of ticks, running due tasks in order. */
    public void tick(long ticks) {
        for (long i = 0; i < ticks; i++) {
            now++;
            tasks.removeIf(BukkitTask::isCancelled);
            List<BukkitTask> due = new ArrayList<>();
            for (BukkitTask t : tasks) if (t.next <= now) due.add(t);
            due.sort(Comparator.comparingLong((BukkitTask t) -> t.next).thenComparingInt(t -> t.id));
            for (BukkitTask t : due) {
                if (t.isCancelled()) continue;
                if (t.period > 0) t.next = now + t.period;
                else t.cancel();
                try {
                    t.run.run();
                } catch (Throwable e) {
                    t.owner.getLogger().log(Level.WARNING, "Задача " + t.id + " бросила исключение", e);
                }
            }
        }
    }
}
