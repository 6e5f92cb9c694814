// Stand-in for the Paper server API, written from what MafiX calls; not the real server.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

/** A rider getting off; every dismount here can be cancelled. */
public class EntityDismountEvent extends EntityEvent {

    public EntityDismountEvent(Entity rider) { super(rider); }

    public boolean isCancellable() { return true; }
}
