// Stand-in for the Paper server API, written from what MafiX calls; not the real server.
package org.bukkit.attribute;

public final class AttributeInstance {

    private double base;

    public AttributeInstance(double base) { this.base = base; }

    public double getValue() { return base; }
}
