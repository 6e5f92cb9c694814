// Stand-in for the Paper server API, written from what MafiX calls; not the real server.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import com.destroystokyo.paper.profile.PlayerProfile;
import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.resource.ResourcePackInfo;
import net.kyori.adventure.resource.ResourcePackRequest;
import net.kyori.adventure.sound.Sound;
import net.kyori.adventure.sound.SoundStop;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.kyori.adventure.title.Title;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * A connected player. What the player receives is kept in {@link #received()} as plain text
 * lines ("чат: ...", "титул: ...", "звук: ...") and printed by the server.
 */
public class Player extends Entity implements CommandSender, InventoryHolder {

    private final String name;
    private boolean online;
    private boolean op;
    private GameMode gameMode = GameMode.SURVIVAL;
    private final PlayerInventory inventory = new PlayerInventory(this);
    private final Inventory crafting = new Inventory(this, 5, Component.text("Крафт"));
    private InventoryView view;
    private ItemStack cursor;
    private final Map<PotionEffectType, PotionEffect> effects = new HashMap<>();
    private final AttributeInstance maxHealth = new AttributeInstance(20);
    private double health = 20;
    private int food = 20, level, totalExp;
    private float saturation = 5, exhaustion, exp;
    private boolean allowFlight, flying;
    private final Set<UUID> hidden = new HashSet<>();
    private Block target;
    private final List<String> received = new ArrayList<>();
    private final Set<BossBar> bars = new HashSet<>();
    private final Map<UUID, String> packs = new HashMap<>();
    private String lastBar = "";

    public Player(String name, World world) {
        super(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)));
        this.name = name;
        teleport(new Location(world, 0.5, 64, 0.5));
    }

    // ---- what the player receives ----

    public List<String> received() { return received; }

    private void receive(String kind, Component c) {
        String text = PlainTextComponentSerializer.plainText().serialize(c);
        received.add(kind + ": " + text);
        // The subtitle task repeats the same action bar every half second; it is printed once.
        if (kind.equals("действие")) {
            if (text.equals(lastBar)) return;
            lastBar = text;
        }
        for (String line : text.split("\n")) {
            if (!line.isBlank()) Bukkit.getServer().print(name + " [" + kind + "] " + line);
        }
    }

    @Override
    public void sendMessage(Component message) { receive("чат", message); }

    @Override
    public void sendActionBar(Component message) { receive("действие", message); }

    @Override
    public void showTitle(Title t) {
        receive("титул", t.title().append(Component.text(" / ")).append(t.subtitle()));
    }

    @Override
    public void clearTitle() { }

    @Override
    public void showBossBar(BossBar bar) {
        if (bars.add(bar)) receive("боссбар", bar.name());
    }

    @Override
    public void hideBossBar(BossBar bar) { bars.remove(bar); }

    @Override
    public void playSound(Sound sound) { receive("звук", Component.text(sound.name().asString())); }

    @Override
    public void stopSound(SoundStop stop) {
        receive("стоп", Component.text(stop.sound() == null ? "*" : stop.sound().asString()));
    }

    @Override
    public void sendResourcePacks(ResourcePackRequest request) {
        for (ResourcePackInfo info : request.packs()) {
            packs.put(info.id(), info.uri().toString());
            receive("пак", Component.text(info.uri().toString()));
        }
    }

    @Override
    public void removeResourcePacks(UUID id, UUID... others) {
        packs.remove(id);
        for (UUID o : others) packs.remove(o);
    }

    /** Offered packs by id, with their URL. */
    public Map<UUID, String> packs() { return packs; }

    public void spawnParticle(Particle particle, Location l, int count, double dx, double dy, double dz, double speed) { }

    // ---- identity and permissions ----

    public String getName() { return name; }
    public boolean isOnline() { return online; }
    public void online(boolean v) { online = v; }
    public void setOp(boolean v) { op = v; }

    @Override
    public boolean hasPermission(String perm) {
        return Bukkit.getPluginManager().permitted(perm, op);
    }

    public PlayerProfile getPlayerProfile() { return new PlayerProfile(name); }
    public void saveData() { }

    // ---- inventory ----

    @Override
    public PlayerInventory getInventory() { return inventory; }
    public ItemStack getItemOnCursor() { return cursor; }
    public void setItemOnCursor(ItemStack i) { cursor = i; }
    public void updateInventory() { }

    public InventoryView getOpenInventory() {
        return view != null ? view : new InventoryView(crafting, inventory);
    }

    /** Only a menu of its own is shown: its title and item names. */
    public InventoryView openInventory(Inventory inv) {
        // No InventoryOpenEvent is fired, so the menu is always shown. Paper fires that event
        // first and returns null when a listener cancels it. closeInventory below likewise fires
        // no InventoryCloseEvent.
        view = new InventoryView(inv, inventory);
        Component line = inv.title();
        for (int i = 0; i < inv.getSize(); i++) {
            ItemStack it = inv.getItem(i);
            if (it != null && it.hasItemMeta() && it.getItemMeta().displayName() != null
                    && !PlainTextComponentSerializer.plainText().serialize(it.getItemMeta().displayName()).isBlank()) {
                line = line.append(Component.text(" | " + i + ": ")).append(it.getItemMeta().displayName());
            }
        }
        receive("меню", line);
        return view;
    }

    public void closeInventory() { view = null; }

    // ---- state ----

    public GameMode getGameMode() { return gameMode; }
    public void setGameMode(GameMode m) { gameMode = m; }
    /**
     * The argument is ignored: every attribute gives the same max-health instance. Paper returns a
     * separate instance per attribute, or null when the entity lacks it.
     */
    public AttributeInstance getAttribute(Attribute a) { return maxHealth; }
    public double getHealth() { return health; }
    /**
     * No range check is made here. Paper throws IllegalArgumentException for health below 0 or
     * above the maximum, and at 0 the player dies.
     */
    public void setHealth(double h) { health = h; }
    public int getFoodLevel() { return food; }
    public void setFoodLevel(int f) { food = f; }
    public float getSaturation() { return saturation; }
    public void setSaturation(float s) { saturation = s; }
    public float getExhaustion() { return exhaustion; }
    public void setExhaustion(float e) { exhaustion = e; }
    public int getLevel() { return level; }
    public void setLevel(int l) { level = l; }
    public float getExp() { return exp; }
    public void setExp(float e) { exp = e; }
    public int getTotalExperience() { return totalExp; }
    public void setTotalExperience(int t) { totalExp = t; }
    public boolean getAllowFlight() { return allowFlight; }
    public void setAllowFlight(boolean v) { allowFlight = v; if (!v) flying = false; }
    public boolean isFlying() { return flying; }
    /**
     * Asking to fly without allowFlight silently leaves flying false. Paper throws
     * IllegalArgumentException in that case.
     */
    public void setFlying(boolean v) { flying = v && allowFlight; }

    public Collection<PotionEffect> getActivePotionEffects() { return List.copyOf(effects.values()); }
    public boolean hasPotionEffect(PotionEffectType t) { return effects.containsKey(t); }
    public boolean addPotionEffect(PotionEffect e) { effects.put(e.getType(), e); return true; }
    public void removePotionEffect(PotionEffectType t) { effects.remove(t); }

    // ---- what the player sees and looks at ----

    public void hidePlayer(Plugin plugin, Player other) { hidden.add(other.getUniqueId()); }
    public void showPlayer(Plugin plugin, Player other) { hidden.remove(other.getUniqueId()); }
    public void hideEntity(Plugin plugin, Entity e) { hidden.add(e.getUniqueId()); }
    public void showEntity(Plugin plugin, Entity e) { hidden.remove(e.getUniqueId()); }
    public boolean canSee(Entity e) { return !hidden.contains(e.getUniqueId()); }

    public void target(Block b) { target = b; }

    /** The looked-at block, when it is no farther than maxDistance. */
    public Block getTargetBlockExact(int maxDistance) {
        if (target == null) return null;
        Location b = target.getLocation().add(0.5, 0.5, 0.5);
        // No ray is traced. The block last set by target() counts if its centre lies within
        // maxDistance + 1 of the player's feet. For example, with a maximum of 5, a block centre
        // 5.8 blocks away still counts.
        return b.getWorld() == getWorld() && b.distance(getLocation()) <= maxDistance + 1 ? target : null;
    }
}
