// Stand-in for the Paper server API, written from what MafiX calls; not the real server.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerInteractEntityEvent extends PlayerEvent {

    public PlayerInteractEntityEvent(Player player) { super(player); }
}
