// Stand-in for the Paper server API, written from what MafiX calls; not the real server.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

public class EntityDamageByEntityEvent extends EntityDamageEvent {

    private final Entity damager;

    public EntityDamageByEntityEvent(Entity damager, Entity damaged) {
        super(damaged);
        this.damager = damager;
    }

    public Entity getDamager() { return damager; }
}
