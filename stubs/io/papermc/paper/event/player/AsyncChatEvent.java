// Stand-in for the Paper server API, written from what MafiX calls; not the real server.
package io.papermc.paper.event.player;

import java.util.Set;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerEvent;

/** A chat line and the audiences that will see it. */
public class AsyncChatEvent extends PlayerEvent {

    private final Set<Audience> viewers;
    private final Component message;

    public AsyncChatEvent(Player player, Set<Audience> viewers, Component message) {
        super(player);
        this.viewers = viewers;
        this.message = message;
    }

    public Set<Audience> viewers() { return viewers; }
    public Component message() { return message; }
}
