// Stand-in for the Paper server API, written from what this plug-in calls.
package org.bukkit;

import java.util.ArrayList;
import java.util.List;

public final class FireworkEffect {
    public enum Type { BALL, BALL_LARGE, STAR, BURST, CREEPER }

    private final Type type;
    private final List<Color> colors;
    private final List<Color> fades;
    private final boolean flicker;
    private final boolean trail;

    private FireworkEffect(Builder b) {
        type = b.type;
        colors = List.copyOf(b.colors);
        fades = List.copyOf(b.fades);
        flicker = b.flicker;
        trail = b.trail;
    }

    public static Builder builder() { return new Builder(); }

    public Type getType() { return type; }
    public List<Color> getColors() { return colors; }
    public List<Color> getFadeColors() { return fades; }
    public boolean hasFlicker() { return flicker; }
    public boolean hasTrail() { return trail; }

    public static final class Builder {
        private Type type = Type.BALL;
        private final List<Color> colors = new ArrayList<>();
        private final List<Color> fades = new ArrayList<>();
        private boolean flicker;
        private boolean trail;

        private Builder() {}

        public Builder with(Type type) {
            if (type == null) throw new IllegalArgumentException("type is null");
            this.type = type;
            return this;
        }

        public Builder withColor(Color... c) { colors.addAll(List.of(c)); return this; }
        public Builder withFade(Color... c) { fades.addAll(List.of(c)); return this; }
        public Builder flicker(boolean flicker) { this.flicker = flicker; return this; }
        public Builder trail(boolean trail) { this.trail = trail; return this; }

        public FireworkEffect build() {
            if (colors.isEmpty()) throw new IllegalStateException("a firework effect needs a colour");
            return new FireworkEffect(this);
        }
    }
}
