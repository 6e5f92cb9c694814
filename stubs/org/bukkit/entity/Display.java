// Stand-in for the Paper server API, written from what MafiX calls; not the real server.
package org.bukkit.entity;

/** A display entity: only its look settings. */
public class Display extends Entity {

    public enum Billboard { FIXED, VERTICAL, HORIZONTAL, CENTER }

    private Billboard billboard = Billboard.FIXED;

    public Billboard getBillboard() { return billboard; }
    public void setBillboard(Billboard b) { billboard = b; }
    public void setViewRange(float range) { }
}
