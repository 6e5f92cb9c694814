// Stand-in for the Paper server API, written from what this plug-in calls.
package org.bukkit;

public final class Color {
    public static final Color WHITE = fromRGB(0xFFFFFF);
    public static final Color RED = fromRGB(0xFF0000);
    public static final Color ORANGE = fromRGB(0xFFA500);
    public static final Color YELLOW = fromRGB(0xFFFF00);
    public static final Color LIME = fromRGB(0x00FF00);
    public static final Color AQUA = fromRGB(0x00FFFF);
    public static final Color FUCHSIA = fromRGB(0xFF00FF);

    private final int rgb;

    private Color(int rgb) { this.rgb = rgb; }

    public static Color fromRGB(int rgb) {
        if ((rgb & ~0xFFFFFF) != 0) throw new IllegalArgumentException("not an RGB value: " + rgb);
        return new Color(rgb);
    }

    @Override
    public boolean equals(Object o) { return o instanceof Color c && c.rgb == rgb; }

    @Override
    public int hashCode() { return rgb; }

    /**
     * Bukkit's Color prints a different text; this stub gives, for RED, Color[#FF0000].
     */
    @Override
    public String toString() { return String.format("Color[#%06X]", rgb); }
}
