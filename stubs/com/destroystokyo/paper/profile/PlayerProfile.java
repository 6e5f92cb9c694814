// Stand-in for the Paper server API, written from what MafiX calls; not the real server.
package com.destroystokyo.paper.profile;

/** A player's name, as a skull shows it. */
public final class PlayerProfile {

    private final String name;

    public PlayerProfile(String name) { this.name = name; }

    public String getName() { return name; }
}
