// Stand-in for the Paper server API, written from what this plug-in calls.
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;

/** Slots 0-8 hotbar, 9-35 storage, 36-39 armour, 40 off hand. */
public class PlayerInventory extends Inventory {
    private int held;

    public PlayerInventory(InventoryHolder owner) { super(owner, 41, Component.text("Inventory")); }

    public void setHeldItemSlot(int slot) {
        if (slot < 0 || slot > 8) throw new IllegalArgumentException("hotbar slot " + slot);
        held = slot;
    }

    public int getHeldItemSlot() { return held; }
}
