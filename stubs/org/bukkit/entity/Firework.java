// Stand-in for the Paper server API, written from what MafiX calls; not the real server.
package org.bukkit.entity;

import org.bukkit.inventory.meta.FireworkMeta;

/** A rocket; detonating removes it. */
public class Firework extends Entity {

    private FireworkMeta meta = new FireworkMeta();

    public FireworkMeta getFireworkMeta() { return meta; }
    public void setFireworkMeta(FireworkMeta m) { meta = m; }
    public void detonate() { remove(); }
}
