/*
 * Tags plugin inventories with a menu type and the owning game, so listeners can recognise them by
 * their holder; the inventory is attached after creation through the package-private setter.
 */
package org.lorvivex.mafiX.gui;

import org.lorvivex.mafiX.game.Game;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/**
 * Inventory holder identifying which menu is open.
 */
public final class MenuHolder implements InventoryHolder {

    public enum Type { DEATH_EFFECT, DEATH_SOUND, SETTINGS }

    private final Type type;
    private final Game game;
    private Inventory inventory;

    public MenuHolder(Type type, Game game) {
        this.type = type;
        this.game = game;
    }

    public Type type() { return type; }
    public Game game() { return game; }

    void inventory(Inventory inventory) { this.inventory = inventory; }

    @Override
    public Inventory getInventory() { return inventory; }
}
