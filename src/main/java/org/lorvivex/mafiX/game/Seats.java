package org.lorvivex.mafiX.game;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.lorvivex.mafiX.MafiX;
import org.lorvivex.mafiX.arena.Seat;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * Physical seat management: mounting the player on a seat entity at the seat point, and the
 * ghost body shown at the seat. All our helper entities are tagged in PDC and
 * non-persistent (never saved to chunks).
 */
public final class Seats {

    private Seats() {}

    /**
     * Non-persistent, so the entity is never saved with the chunk. The PDC value ("seat" or
     * "ghost") marks it as one of ours.
     */
    private static void tag(Entity e, String type) {
        e.setPersistent(false);
        e.getPersistentDataContainer().set(MafiX.get().keys().entity, PersistentDataType.STRING, type);
    }

    /** The standing point for a seat, raised by the configured seat height. */
    public static Location point(Game game, Participant pa) {
        Seat seat = game.arena().seats().get(pa.seat());
        return seat.seatPoint(MafiX.get().cfg().seatHeight());
    }

    /**
     * Puts the player on their seat: spawns the seat entity if missing and mounts the player on it.
     * An existing valid seat entity is reused.
     */
    public static void sit(Game game, Participant pa, Player p) {
        Location pt = point(game, pa);

        Entity seat = pa.seatEntity();
        // Respawns when the stored entity is gone or was removed, for example by a chunk unload.
        if (seat == null || !seat.isValid()) {
            seat = pt.getWorld().spawn(pt, ItemDisplay.class, d -> {
                tag(d, "seat");
                d.setGravity(false);
                d.setInvulnerable(true);
            });
            pa.seatEntity(seat);
        }

        // Marks the following eject, teleport and mount as intentional. The flag is cleared once
        // the player sits.
        pa.allowDismount(true);
        // The player leaves any current vehicle before the teleport, which would not move a
        // mounted player.
        if (p.getVehicle() != null) p.leaveVehicle();
        Location tp = pt.clone();
        tp.setYaw(pt.getYaw());
        // Level pitch so the seated player looks straight ahead along the seat's yaw.
        tp.setPitch(0f);
        p.teleport(tp);
        seat.addPassenger(p);
        pa.allowDismount(false);
    }

    /** Dismounts the player and allows the intentional ejection. */
    public static void unseat(Participant pa, Player p) {
        // Left true, so the player stays free to get off until the next sit().
        pa.allowDismount(true);
        if (p != null && p.getVehicle() != null) p.leaveVehicle();
    }

    /** Full cleanup: unmount, remove the seat entity. */
    public static void removeSeat(Participant pa) {
        // Set before eject() so the ejection counts as intentional.
        pa.allowDismount(true);
        Entity e = pa.seatEntity();
        if (e != null) {
            e.eject();
            e.remove();
        }
        pa.seatEntity(null);
    }

    /** Spawns a ghost (the player's head + red cross label) at their seat point. */
    public static void spawnGhost(Game game, Participant pa) {
        // Clears any earlier ghost so repeated calls do not stack bodies.
        removeGhost(pa);
        Location pt = point(game, pa);

        Player online = pa.player();
        ItemStack head = new ItemStack(Material.PLAYER_HEAD);
        // An offline player gets a plain head without their skin.
        if (online != null) {
            head.editMeta(SkullMeta.class, m -> m.setPlayerProfile(online.getPlayerProfile()));
        }
        // The head sits 1.05 above the seat point, and the label higher at 1.9.
        Location headLoc = pt.clone().add(0, 1.05, 0);
        ItemDisplay headDisplay = pt.getWorld().spawn(headLoc, ItemDisplay.class, d -> {
            tag(d, "ghost");
            d.setItemStack(head);
            d.setItemDisplayTransform(ItemDisplay.ItemDisplayTransform.HEAD);
            d.setRotation(pt.getYaw(), 0f);
        });

        TextDisplay label = pt.getWorld().spawn(pt.clone().add(0, 1.9, 0), TextDisplay.class, d -> {
            tag(d, "ghost");
            d.setBillboard(Display.Billboard.CENTER);
            d.text(Component.text("✖ ", NamedTextColor.RED)
                    .append(Component.text(pa.label(), NamedTextColor.GRAY)));
        });

        // Recorded so removeGhost and Visibility.apply can reach these entities.
        pa.ghost().add(headDisplay);
        pa.ghost().add(label);
    }

    public static void removeGhost(Participant pa) {
        for (Entity e : pa.ghost()) e.remove();
        pa.ghost().clear();
    }
}
