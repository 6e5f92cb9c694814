package org.lorvivex.mafiX;

import org.bukkit.NamespacedKey;
import org.bukkit.plugin.Plugin;

/** Общие {@link NamespacedKey}, используемые во всём плагине (PDC). */
public final class Keys {

    public final NamespacedKey item;
    public final NamespacedKey entity;

    /**
     * Namespaced by this plugin, so these tags stay apart from same-named keys elsewhere.
     */
    public Keys(Plugin plugin) {
        item = new NamespacedKey(plugin, "item");
        entity = new NamespacedKey(plugin, "entity");
    }
}
