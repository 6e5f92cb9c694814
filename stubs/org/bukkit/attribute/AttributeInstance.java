// Stand-in for the Paper server API, written from what MafiX calls; not the real server.
package org.bukkit.attribute;

public final class AttributeInstance {

    private double base;

    public AttributeInstance(double base) { this.base = base; }

    public double getBaseValue() { return base; }
    public void setBaseValue(double v) { base = v; }
    public double getValue() { return base; }
}
