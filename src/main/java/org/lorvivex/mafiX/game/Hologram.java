/*
 * Manages at most one text display entity used as a floating label. spawn() always removes the
 * previous entity before creating a new, centred, non-persistent one tagged as "hologram".
 * update() only writes text while that entity is still valid.
 */
package org.lorvivex.mafiX.game;

import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.JoinConfiguration;

import org.lorvivex.mafiX.MafiX;
import org.bukkit.Location;
import org.bukkit.entity.Display;
import org.bukkit.entity.TextDisplay;
import org.bukkit.persistence.PersistentDataType;

/** Один TextDisplay, используемый как голограмма. При повторном spawn старый удаляется. */
public final class Hologram {

    private TextDisplay display;

    public void spawn(Location loc) {
        // Removes any existing display first, so repeated spawns never leave an orphan.
        remove();
        // A null location or world leaves no display, and update() then does nothing.
        if (loc == null || loc.getWorld() == null) return;
        display = loc.getWorld().spawn(loc, TextDisplay.class, d -> {
            d.setPersistent(false); // не сохраняется вместе с чанком
            d.setBillboard(Display.Billboard.CENTER);
            d.setAlignment(TextDisplay.TextAlignment.CENTER);
            d.setSeeThrough(false);
            d.setDefaultBackground(false);
            d.setLineWidth(250);
            d.setViewRange(1.5f);
            // Tags the entity under the plugin's entity key with "hologram".
            d.getPersistentDataContainer().set(MafiX.get().keys().entity,
                    PersistentDataType.STRING, "hologram");
        });
    }

    public boolean exists() {
        // isValid() turns false once the entity is removed or unloaded, even while the reference
        // is held.
        return display != null && display.isValid();
    }

    public void update(List<Component> lines) {
        if (!exists()) return;
        // The lines are joined into a single text with newlines.
        display.text(Component.join(JoinConfiguration.newlines(), lines));
    }

    public void remove() {
        if (display != null) display.remove();
        // Cleared after removal, so exists() is false and a repeat call does nothing.
        display = null;
    }
}
