// Stand-in for the Paper server API, written from what MafiX calls; not the real server.
package org.bukkit.entity;

import net.kyori.adventure.text.Component;

public class TextDisplay extends Display {

    public enum TextAlignment { CENTER, LEFT, RIGHT }

    private Component text = Component.empty();

    public Component text() { return text; }
    public void text(Component c) { text = c == null ? Component.empty() : c; }
    public void setAlignment(TextAlignment a) { }
    public void setSeeThrough(boolean v) { }
    public void setDefaultBackground(boolean v) { }
    public void setLineWidth(int w) { }
}
