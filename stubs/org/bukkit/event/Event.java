// Stand-in for the Paper server API, written from what MafiX calls; not the real server.
package org.bukkit.event;

/** An event; any event here can be cancelled, and those the game cancels are. */
public abstract class Event {

    private boolean cancelled;

    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean c) { cancelled = c; }
}
