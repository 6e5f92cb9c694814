// Stand-in for the Paper server API, written from what MafiX calls; not the real server.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.util.TriState;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.event.entity.EntityDismountEvent;
import org.bukkit.persistence.PersistentDataContainer;

/** Any entity: place, data container, riders and vehicle, life state. */
public class Entity {

    private final UUID id;
    private Location location;
    private final PersistentDataContainer pdc = new PersistentDataContainer();
    private final List<Entity> passengers = new ArrayList<>();
    private Entity vehicle;
    private boolean removed;
    private int fireTicks;

    public Entity() {
        this(UUID.randomUUID());
    }

    protected Entity(UUID id) {
        this.id = id;
    }

    public UUID getUniqueId() { return id; }
    public Location getLocation() { return location == null ? null : location.clone(); }
    public World getWorld() { return location == null ? null : location.getWorld(); }
    public PersistentDataContainer getPersistentDataContainer() { return pdc; }

    /** Riders move with their vehicle. */
    public boolean teleport(Location l) {
        // Teleport always succeeds here and carries riders along, even after remove(). Paper
        // returns false for a removed entity, and for one with riders unless it is told to keep
        // them.
        location = l.clone();
        for (Entity p : passengers) p.teleport(l);
        return true;
    }

    public boolean isValid() { return !removed; }

    public void remove() {
        eject();
        if (vehicle != null) vehicle.removePassenger(this);
        removed = true;
        if (getWorld() != null) getWorld().forget(this);
    }

    public boolean addPassenger(Entity e) {
        if (removed || e.vehicle == this) return false;
        if (e.vehicle != null) e.vehicle.removePassenger(e);
        passengers.add(e);
        e.vehicle = this;
        e.location = location.clone();
        return true;
    }

    public boolean removePassenger(Entity e) {
        if (!passengers.remove(e)) return false;
        e.vehicle = null;
        return true;
    }

    public List<Entity> getPassengers() { return List.copyOf(passengers); }

    public boolean eject() {
        boolean any = !passengers.isEmpty();
        for (Entity e : getPassengers()) removePassenger(e);
        return any;
    }

    public Entity getVehicle() { return vehicle; }

    /** Fires EntityDismountEvent; a cancelled event keeps the rider seated. */
    public boolean leaveVehicle() {
        if (vehicle == null) return false;
        EntityDismountEvent ev = new EntityDismountEvent(this);
        Bukkit.getPluginManager().callEvent(ev);
        return !ev.isCancelled() && vehicle.removePassenger(this);
    }

    public void setPersistent(boolean v) { }
    public int getFireTicks() { return fireTicks; }
    public void setFireTicks(int t) { fireTicks = t; }
    public void setVisualFire(TriState v) { }
    public void setFallDistance(float d) { }
    public void setGravity(boolean g) { }
    public void setInvulnerable(boolean v) { }

    public void setRotation(float yaw, float pitch) {
        location.setYaw(yaw);
        location.setPitch(pitch);
    }
}
