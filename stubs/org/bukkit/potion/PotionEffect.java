// Stand-in for the Paper server API, written from what MafiX calls; not the real server.
package org.bukkit.potion;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.configuration.serialization.ConfigurationSerializable;

/** An effect on a player; saved to and read back from YAML. */
public final class PotionEffect implements ConfigurationSerializable {

    private final PotionEffectType type;
    private final int duration, amplifier;
    private final boolean ambient, particles, icon;

    public PotionEffect(PotionEffectType type, int duration, int amplifier) {
        this(type, duration, amplifier, false, true, true);
    }

    public PotionEffect(PotionEffectType type, int duration, int amplifier, boolean ambient,
                        boolean particles, boolean icon) {
        this.type = type;
        this.duration = duration;
        this.amplifier = amplifier;
        this.ambient = ambient;
        this.particles = particles;
        this.icon = icon;
    }

    public PotionEffectType getType() { return type; }

    @Override
    public Map<String, Object> serialize() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("effect", type.name());
        m.put("duration", duration);
        m.put("amplifier", amplifier);
        m.put("ambient", ambient);
        m.put("has-particles", particles);
        m.put("has-icon", icon);
        return m;
    }

    public static PotionEffect deserialize(Map<String, Object> m) {
        // A missing has-particles or has-icon key reads as false here, while Bukkit's
        // deserialization treats both as true.
        return new PotionEffect(PotionEffectType.valueOf((String) m.get("effect")),
                ((Number) m.get("duration")).intValue(), ((Number) m.get("amplifier")).intValue(),
                Boolean.TRUE.equals(m.get("ambient")), Boolean.TRUE.equals(m.get("has-particles")),
                Boolean.TRUE.equals(m.get("has-icon")));
    }

    @Override
    public String toString() { return type + ":" + duration + "t*" + amplifier; }
}
