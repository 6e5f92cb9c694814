// Stand-in for the Paper server API, written from what MafiX calls; not the real server.
package org.bukkit;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.bukkit.entity.Entity;

/** A world holds the entities spawned into it; particles and lightning only show, so do nothing here. */
public final class World {

    private final String name;
    private final List<Entity> entities = new ArrayList<>();

    public World(String name) {
        this.name = name;
    }

    public String getName() { return name; }

    /** Live entities, players included. */
    public List<Entity> getEntities() {
        List<Entity> list = new ArrayList<>(entities);
        for (var p : Bukkit.getOnlinePlayers()) if (p.getWorld() == this) list.add(p);
        return list;
    }

    public <T extends Entity> T spawn(Location loc, Class<T> type, Consumer<? super T> init) {
        T e;
        try {
            e = type.getConstructor().newInstance();
        } catch (ReflectiveOperationException ex) {
            throw new IllegalArgumentException("Нельзя создать " + type.getSimpleName(), ex);
        }
        e.teleport(loc);
        if (init != null) init.accept(e);
        entities.add(e);
        return e;
    }

    /** Called by Entity.remove(). */
    public void forget(Entity e) { entities.remove(e); }

    public void spawnParticle(Particle particle, Location l, int count, double dx, double dy, double dz, double speed) { }

    public void strikeLightningEffect(Location l) { }
}
