// Stand-in for the Paper server API, written from what MafiX calls; not the real server.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.World;

/** A block is its position here; the world keeps no blocks. */
public final class Block {

    private final World world;
    private final int x, y, z;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Location getLocation() { return new Location(world, x, y, z); }
}
