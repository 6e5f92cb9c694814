// Stand-in for the Paper server API, written from what MafiX calls; not the real server.
package io.papermc.paper.event.player;

import java.util.Set;

import net.kyori.adventure.audience.Audience;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerEvent;

/** A chat line's audiences, the ones that will see it. */
public class AsyncChatEvent extends PlayerEvent {

    private final Set<Audience> viewers;

    public AsyncChatEvent(Player player, Set<Audience> viewers) {
        super(player);
        this.viewers = viewers;
    }

    public Set<Audience> viewers() { return viewers; }
}
