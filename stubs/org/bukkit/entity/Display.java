// Stand-in for the Paper server API, written from what MafiX calls; not the real server.
package org.bukkit.entity;

/** A display entity; its look settings show nothing here. */
public class Display extends Entity {

    public enum Billboard { FIXED, VERTICAL, HORIZONTAL, CENTER }

    public void setBillboard(Billboard b) { }
    public void setViewRange(float range) { }
}
