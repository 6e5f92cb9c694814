// Stand-in for the Paper server API, written from what MafiX calls; not the real server.
package org.bukkit.potion;

public enum PotionEffectType { BLINDNESS, DARKNESS, LEVITATION, INVISIBILITY, SPEED }
