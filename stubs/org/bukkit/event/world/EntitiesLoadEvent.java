// Stand-in for the Paper server API, written from what MafiX calls; not the real server.
package org.bukkit.event.world;

import java.util.List;

import org.bukkit.entity.Entity;
import org.bukkit.event.Event;

/** Entities of a chunk that has just loaded. */
public class EntitiesLoadEvent extends Event {

    private final List<Entity> entities;

    public EntitiesLoadEvent(List<Entity> entities) { this.entities = entities; }

    public List<Entity> getEntities() { return entities; }
}
