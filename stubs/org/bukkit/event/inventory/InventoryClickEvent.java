// Stand-in for the Paper server API, written from what MafiX calls; not the real server.
package org.bukkit.event.inventory;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

/** A click on a raw slot of a view: slots of the top inventory first, then the bottom one. */
public class InventoryClickEvent extends InventoryInteractEvent {

    private final int rawSlot;
    private final boolean left;

    public InventoryClickEvent(InventoryView view, Player who, int rawSlot, boolean left) {
        super(view, who);
        this.rawSlot = rawSlot;
        this.left = left;
    }

    public int getRawSlot() { return rawSlot; }
    public boolean isLeftClick() { return left; }

    public Inventory getClickedInventory() { return getView().getInventory(rawSlot); }
}
