package org.lorvivex.mafiX.snapshot;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.lorvivex.mafiX.util.Util;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;

/**
 * Writes a player's state (inventory, experience, health, food, effects, game mode, flight
 * and location) to a YAML file and restores it from there.
 * <p>
 * Attributes, tags and entities (mounts, leads, projectiles) are not saved.
 */
public final class PlayerSnapshot {

    private PlayerSnapshot() {}

    public static void write(Player p, File file) throws IOException {
        YamlConfiguration y = new YamlConfiguration();
        y.set("name", p.getName());
        // Milliseconds since the epoch.
        y.set("time", System.currentTimeMillis());
        // The inventory is stored as a single Base64 string of the serialized items.
        y.set("inventory", Base64.getEncoder()
                .encodeToString(ItemStack.serializeItemsAsBytes(p.getInventory().getContents())));
        y.set("level", p.getLevel());
        // Float values are stored as doubles and cast back to float on restore.
        y.set("exp", (double) p.getExp());
        y.set("total-exp", p.getTotalExperience());
        y.set("health", p.getHealth());
        y.set("food", p.getFoodLevel());
        y.set("saturation", (double) p.getSaturation());
        y.set("exhaustion", (double) p.getExhaustion());
        y.set("fire-ticks", p.getFireTicks());
        // Effects are copied into a plain list; restore keeps only entries that load back as
        // PotionEffect.
        y.set("effects", new ArrayList<>(p.getActivePotionEffects()));
        y.set("gamemode", p.getGameMode().name());
        y.set("allow-flight", p.getAllowFlight());
        y.set("flying", p.isFlying());
        Util.writeLocation(y, "location", p.getLocation());
        File dir = file.getParentFile();
        // A failed mkdirs is not checked here; the save below then throws.
        if (dir != null) dir.mkdirs();
        y.save(file);
    }

    /** @param file the snapshot file to restore from. */
    public static void restore(Player p, File file) throws IOException, InvalidConfigurationException {
        YamlConfiguration y = new YamlConfiguration();
        // A damaged file throws here, before anything is applied, so the store keeps it.
        y.load(file);

        Location loc = Util.readLocation(y, "location");
        if (loc != null) {
            // Dismount first so the teleport does not take the vehicle along.
            if (p.getVehicle() != null) p.leaveVehicle();
            p.teleport(loc);
        }

        // A missing or unknown game mode name falls back to survival.
        String gm = y.getString("gamemode", GameMode.SURVIVAL.name());
        try {
            p.setGameMode(GameMode.valueOf(gm));
        } catch (IllegalArgumentException ignored) {
            p.setGameMode(GameMode.SURVIVAL);
        }
        // Flight permission is set before flying, which depends on it.
        p.setAllowFlight(y.getBoolean("allow-flight", false));
        // Flying can only be restored when flight is allowed.
        if (p.getAllowFlight()) p.setFlying(y.getBoolean("flying", false));

        // Closing the view and clearing the cursor first discards whatever was held there, so it
        // cannot survive the clear below.
        p.closeInventory();
        p.setItemOnCursor(null);

        // The inventory is emptied even when no inventory string is stored.
        p.getInventory().clear();
        String inv = y.getString("inventory");
        if (inv != null && !inv.isEmpty()) {
            ItemStack[] items = ItemStack.deserializeItemsFromBytes(Base64.getDecoder().decode(inv));
            // Fit the stored items to the current inventory size.
            ItemStack[] target = new ItemStack[p.getInventory().getSize()];
            // Extra stored stacks are dropped and missing ones stay empty, e.g. 41 stored items
            // into 40 slots loses the last one.
            System.arraycopy(items, 0, target, 0, Math.min(items.length, target.length));
            p.getInventory().setContents(target);
        }
        // Drop any game items that ended up in the restored inventory.
        Leftovers.stripGameItems(p);
        p.updateInventory();

        p.setLevel(y.getInt("level", 0));
        // Clamped to 0..1, e.g. a stored 1.3 becomes 1.0.
        p.setExp((float) Math.max(0.0, Math.min(1.0, y.getDouble("exp", 0.0))));
        p.setTotalExperience(y.getInt("total-exp", 0));

        // Current effects are removed before the stored ones are added.
        for (PotionEffect e : p.getActivePotionEffects()) p.removePotionEffect(e.getType());
        List<?> effects = y.getList("effects");
        if (effects != null) {
            for (Object o : effects) {
                if (o instanceof PotionEffect e) p.addPotionEffect(e);
            }
        }

        // Clamp health to the current max health.
        AttributeInstance max = p.getAttribute(Attribute.MAX_HEALTH);
        double maxHealth = max != null ? max.getValue() : 20.0;
        double health = y.getDouble("health", maxHealth);
        // Health is kept between 1 and max, e.g. a stored 0 becomes 1 and 30 with max 20 becomes
        // 20.
        p.setHealth(Math.max(1.0, Math.min(maxHealth, health)));

        p.setFoodLevel(y.getInt("food", 20));
        p.setSaturation((float) y.getDouble("saturation", 5.0));
        p.setExhaustion((float) y.getDouble("exhaustion", 0.0));
        // Negative stored fire ticks become 0.
        p.setFireTicks(Math.max(0, y.getInt("fire-ticks", 0)));
    }
}
