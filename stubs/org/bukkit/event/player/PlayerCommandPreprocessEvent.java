// Stand-in for the Paper server API, written from what MafiX calls; not the real server.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/** A typed command line, before it runs. */
public class PlayerCommandPreprocessEvent extends PlayerEvent {

    private final String message;

    public PlayerCommandPreprocessEvent(Player player, String message) {
        super(player);
        this.message = message;
    }

    public String getMessage() { return message; }
}
