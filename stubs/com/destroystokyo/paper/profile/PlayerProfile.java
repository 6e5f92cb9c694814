// Stand-in for the Paper server API, written from what MafiX calls; not the real server.
package com.destroystokyo.paper.profile;

import java.util.UUID;

/** A player's name and id, as a skull shows them. */
public final class PlayerProfile {

    private final UUID id;
    private final String name;

    public PlayerProfile(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    public UUID getId() { return id; }
    public String getName() { return name; }
}
