// Stand-in for the Paper server API, written from what this plug-in calls.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.FireworkEffect;

public class FireworkMeta extends ItemMeta {
    private List<FireworkEffect> effects = new ArrayList<>();

    public FireworkMeta() {}

    public void addEffect(FireworkEffect effect) {
        if (effect == null) throw new IllegalArgumentException("effect is null");
        effects.add(effect);
    }

    public List<FireworkEffect> getEffects() { return new ArrayList<>(effects); }

    /** Flight power, 0 to 255; rockets do not fly here. */
    public void setPower(int power) {
        if (power < 0 || power > 255) throw new IllegalArgumentException("power " + power);
    }

    @Override
    public FireworkMeta clone() {
        FireworkMeta m = (FireworkMeta) super.clone();
        m.effects = getEffects();
        return m;
    }
}
