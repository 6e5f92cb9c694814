// Stand-in for the Paper server API, written from what MafiX calls; not the real server.
package org.bukkit.event.player;

import java.util.UUID;

import org.bukkit.entity.Player;

/** The client's answer to a resource pack offer. */
public class PlayerResourcePackStatusEvent extends PlayerEvent {

    public enum Status { SUCCESSFULLY_LOADED, DECLINED, FAILED_DOWNLOAD, INVALID_URL, FAILED_RELOAD, DISCARDED }

    private final UUID id;
    private final Status status;

    public PlayerResourcePackStatusEvent(Player player, UUID id, Status status) {
        super(player);
        this.id = id;
        this.status = status;
    }

    public UUID getID() { return id; }
    public Status getStatus() { return status; }
}
