// Stand-in for the Paper server API, written from what MafiX calls; not the real server.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

public class EntityDamageEvent extends EntityEvent {

    public EntityDamageEvent(Entity entity) { super(entity); }
}
