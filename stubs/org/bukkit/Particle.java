// Stand-in for the Paper server API, written from what MafiX calls; not the real server.
package org.bukkit;

public enum Particle { SOUL, SOUL_FIRE_FLAME, FLAME, LARGE_SMOKE, CAMPFIRE_COSY_SMOKE, END_ROD, FIREWORK }
