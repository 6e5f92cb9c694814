// Stand-in for the Paper server API, written from what MafiX calls; not the real server.
package org.bukkit.event.inventory;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.inventory.InventoryView;

/** What a player does in an open view: a click or a drag. */
public abstract class InventoryInteractEvent extends Event {

    private final InventoryView view;
    private final Player who;

    protected InventoryInteractEvent(InventoryView view, Player who) {
        this.view = view;
        this.who = who;
    }

    public InventoryView getView() { return view; }
    public Player getWhoClicked() { return who; }
}
