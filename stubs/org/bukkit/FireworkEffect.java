// Stand-in for the Paper server API, written from what this plug-in calls.
package org.bukkit;

/** A burst's look; it shows nothing here, so only the checks of the builder are kept. */
public final class FireworkEffect {
    public enum Type { BALL, BALL_LARGE, STAR, BURST, CREEPER }

    private FireworkEffect() {}

    public static Builder builder() { return new Builder(); }

    public static final class Builder {
        private boolean coloured;

        private Builder() {}

        public Builder with(Type type) {
            if (type == null) throw new IllegalArgumentException("type is null");
            return this;
        }

        public Builder withColor(Color... c) { coloured |= c.length > 0; return this; }
        public Builder withFade(Color... c) { return this; }
        public Builder flicker(boolean flicker) { return this; }
        public Builder trail(boolean trail) { return this; }

        public FireworkEffect build() {
            if (!coloured) throw new IllegalStateException("a firework effect needs a colour");
            return new FireworkEffect();
        }
    }
}
