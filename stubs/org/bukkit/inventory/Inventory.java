// Stand-in for the Paper server API, written from what this plug-in calls.
package org.bukkit.inventory;

import java.util.Arrays;

import net.kyori.adventure.text.Component;

public class Inventory {
    private final InventoryHolder holder;
    private final ItemStack[] items;
    private final Component title;

    public Inventory(InventoryHolder holder, int size, Component title) {
        if (size < 0) throw new IllegalArgumentException("size < 0");
        this.holder = holder;
        this.items = new ItemStack[size];
        this.title = title;
    }

    public int getSize() { return items.length; }

    /** The stack in the slot (not a copy), or null when empty. */
    public ItemStack getItem(int slot) { return items[slot]; }

    /** Stores a copy; null, air or an amount below 1 empties the slot. */
    public void setItem(int slot, ItemStack item) {
        items[slot] = item == null || item.getType().isAir() || item.getAmount() < 1 ? null : item.clone();
    }

    public void clear() { Arrays.fill(items, null); }

    public ItemStack[] getContents() { return items.clone(); }

    /** Slots past the end of the array are emptied. */
    public void setContents(ItemStack[] contents) {
        if (contents.length > items.length) {
            throw new IllegalArgumentException(contents.length + " items for " + items.length + " slots");
        }
        for (int i = 0; i < items.length; i++) setItem(i, i < contents.length ? contents[i] : null);
    }

    public InventoryHolder getHolder(boolean useSnapshot) { return holder; }

    public Component title() { return title; }
}
