// Stand-in for the Paper server API, written from what MafiX calls; not the real server.
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

public class ItemDisplay extends Display {

    public enum ItemDisplayTransform { NONE, HEAD, GUI, GROUND, FIXED }

    private ItemStack item;

    public ItemStack getItemStack() { return item; }
    public void setItemStack(ItemStack i) { item = i == null ? null : i.clone(); }
    public void setItemDisplayTransform(ItemDisplayTransform t) { }
}
