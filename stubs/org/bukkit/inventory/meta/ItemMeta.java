// Stand-in for the Paper server API, written from what this plug-in calls.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import net.kyori.adventure.text.Component;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.persistence.PersistentDataContainer;

public class ItemMeta implements Cloneable {
    private Component displayName;
    private List<Component> lore;
    private PersistentDataContainer pdc = new PersistentDataContainer();
    private Boolean glint;
    private EnumSet<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);

    /**
     * A public class built with new here, whereas in Paper ItemMeta is an interface whose
     * instances come from the server's item factory or from an ItemStack.
     */
    public ItemMeta() {}

    public void displayName(Component name) { displayName = name; }
    public Component displayName() { return displayName; }
    public boolean hasDisplayName() { return displayName != null; }

    /** null removes the lore. */
    public void lore(List<Component> lore) { this.lore = lore == null ? null : new ArrayList<>(lore); }
    public List<Component> lore() { return lore == null ? null : new ArrayList<>(lore); }
    public boolean hasLore() { return lore != null; }

    public PersistentDataContainer getPersistentDataContainer() { return pdc; }

    /** null goes back to the default glint. */
    public void setEnchantmentGlintOverride(Boolean glint) { this.glint = glint; }
    public Boolean getEnchantmentGlintOverride() { return glint; }

    public void addItemFlags(ItemFlag... flags) { this.flags.addAll(List.of(flags)); }
    public Set<ItemFlag> getItemFlags() { return EnumSet.copyOf(flags); }

    /** A deep copy. */
    @Override
    public ItemMeta clone() {
        try {
            ItemMeta m = (ItemMeta) super.clone();
            m.lore = lore();
            m.pdc = new PersistentDataContainer();
            pdc.copyTo(m.pdc, true);
            m.flags = EnumSet.copyOf(flags);
            return m;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
