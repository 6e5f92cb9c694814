package org.lorvivex.mafiX.arena;

import org.bukkit.Location;

/**
 * Стул. Хранит блок-основание и угол взгляда (к центру стола).
 */
public final class Seat {

    private final Location block; // целочисленные координаты блока

    private float yaw;

    public Seat(Location block, float yaw) {
        // Floored to block coordinates with yaw and pitch dropped, so any point inside the block
        // gives the same seat.
        this.block = new Location(block.getWorld(),
                block.getBlockX(), block.getBlockY(), block.getBlockZ());
        this.yaw = yaw;
    }

    public Location block() { return block.clone(); }

    /** Центр блока. */
    public Location center() {
        // Example: block (2, 64, -3) gives (2.5, 64.5, -2.5).
        return block.clone().add(0.5, 0.5, 0.5);
    }

    /** Точка посадки: центр блока по X/Z, поднятый на {@code heightOffset}, с углом стула. */
    public Location seatPoint(double heightOffset) {
        // heightOffset is measured from the block's bottom face, not its center.
        Location l = block.clone().add(0.5, heightOffset, 0.5);
        l.setYaw(yaw);
        l.setPitch(0);
        return l;
    }

    public float yaw() { return yaw; }
    public void yaw(float yaw) { this.yaw = yaw; }
}
