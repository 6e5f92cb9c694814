/*
 * Holds one player's state for a single game: identity fixed at construction from the Player, plus
 * mutable role, life, death, resource-pack and seat fields, each exposed as a same-named getter
 * and setter pair. player() looks the live Player up by UUID on every call, so it yields null once
 * that player is offline. The seat index is zero-based, while number() and label() show it
 * one-based.
 */
package org.lorvivex.mafiX.game;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

/**
 * One player's seat in the game: identity, role, life state, chosen death effect/sound and the
 * entities currently bound to them (seat + ghost model).
 */
public final class Participant {

    private final UUID id;
    private final String name;
    /**
     * Zero-based index into the arena's seat list, as used by Seats.point; number() adds one, so
     * seat 0 is labelled "1. Steve".
     */
    private final int seat;

    private Role role = Role.CIVILIAN;
    private boolean alive = true;
    private boolean left;

    /**
     * Starts as the first declared DeathEffect constant.
     */
    private DeathEffect deathEffect = DeathEffect.values()[0];
    private String deathSound;
    private Component deathCause;

    private boolean packLoaded;
    private long packSentAt;

    /**
     * Seats.sit sets this true only around leaveVehicle and addPassenger, then false again, while
     * unseat and removeSeat leave it true.
     */
    private boolean allowDismount;
    private Entity seatEntity;
    /**
     * Final and returned as is by ghost(), so Seats.spawnGhost and removeGhost add to and clear
     * this same list.
     */
    private final List<Entity> ghost = new ArrayList<>();

    public Participant(Player player, int seat, String defaultSound) {
        this.id = player.getUniqueId();
        this.name = player.getName();
        this.seat = seat;
        this.deathSound = defaultSound;
    }

    public UUID id() { return id; }
    public String name() { return name; }
    public int seat() { return seat; }
    public int number() { return seat + 1; }

    /** Chat/log label: "1. Steve" — seat-number first, always. */
    public String label() { return number() + ". " + name; }

    /**
     * Returns null both for an unknown UUID and for an offline player, so callers must check.
     */
    public Player player() {
        Player p = Bukkit.getPlayer(id);
        return p != null && p.isOnline() ? p : null;
    }

    public Role role() { return role; }
    public void role(Role r) { this.role = r; }

    public boolean alive() { return alive; }
    public void alive(boolean v) { this.alive = v; }
    public boolean left() { return left; }
    public void left(boolean v) { this.left = v; }

    public DeathEffect deathEffect() { return deathEffect; }
    public void deathEffect(DeathEffect e) { this.deathEffect = e; }
    public String deathSound() { return deathSound; }
    public void deathSound(String s) { this.deathSound = s; }

    public Component deathCause() { return deathCause; }
    public void deathCause(Component c) { this.deathCause = c; }

    public boolean packLoaded() { return packLoaded; }
    public void packLoaded(boolean v) { this.packLoaded = v; }
    public long packSentAt() { return packSentAt; }
    public void packSentAt(long t) { this.packSentAt = t; }

    public boolean allowDismount() { return allowDismount; }
    public void allowDismount(boolean v) { this.allowDismount = v; }

    public Entity seatEntity() { return seatEntity; }
    public void seatEntity(Entity e) { this.seatEntity = e; }
    public List<Entity> ghost() { return ghost; }

    /**
     * A player who left without dying is not active, and neither is a dead player who stayed.
     */
    public boolean active() { return alive && !left; }
}
