// Stand-in for the Paper server API, written from what this plug-in calls.
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;

public class InventoryView {
    private final Inventory top;
    private final Inventory bottom;
    private final Component title;

    public InventoryView(Inventory top, Inventory bottom, Component title) {
        this.top = top;
        this.bottom = bottom;
        this.title = title;
    }

    public Inventory getTopInventory() { return top; }
    public Inventory getBottomInventory() { return bottom; }
    public Component title() { return title; }
}
