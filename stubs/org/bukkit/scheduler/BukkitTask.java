// Stand-in for the Paper server API, written from what MafiX calls; not the real server.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/** One scheduled task. */
public final class BukkitTask {

    final int id;
    final Plugin owner;
    final Runnable run;
    final long period;
    long next;
    private boolean cancelled;

    BukkitTask(int id, Plugin owner, Runnable run, long next, long period) {
        this.id = id;
        this.owner = owner;
        this.run = run;
        this.next = next;
        this.period = period;
    }

    public boolean isCancelled() { return cancelled; }
    public void cancel() { cancelled = true; }
}
