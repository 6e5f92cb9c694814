/*
 * Keeps all arenas in memory and persists them to arenas.yml under an arenas section, with one
 * subsection per arena holding its flags, hologram and button locations and a seat list. load
 * rebuilds the map from the file and switches off any arena whose setup is incomplete. save
 * rewrites the whole file from memory, and create and delete call it immediately. Lookups ignore
 * case because the map is keyed by lowercased name. Admin selections store only a name and resolve
 * through the map on each call.
 */
package org.lorvivex.mafiX.arena;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.lorvivex.mafiX.MafiX;
import org.lorvivex.mafiX.util.Util;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/** Загрузка и сохранение арен. Один файл — arenas.yml. */
public final class ArenaManager {

    private final MafiX plugin;
    private final File file;

    /**
     * Keyed by lowercased name, while each Arena keeps its original spelling. Insertion order
     * follows the file and decides which arena byButton finds first.
     */
    private final Map<String, Arena> arenas = new LinkedHashMap<>();
    /**
     * Holds names, not Arena objects, so a selection resolves to null once its arena is gone.
     */
    private final Map<UUID, String> selected = new HashMap<>();

    public ArenaManager(MafiX plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "arenas.yml");
    }

    public void load() {
        arenas.clear();
        YamlConfiguration y = YamlConfiguration.loadConfiguration(file);
        ConfigurationSection root = y.getConfigurationSection("arenas");
        // A missing or empty file has no arenas section, so the map stays empty.
        if (root == null) return;
        for (String name : root.getKeys(false)) {
            ConfigurationSection s = root.getConfigurationSection(name);
            if (s == null) continue;
            Arena a = new Arena(name, s.getInt("min-players", plugin.cfg().defaultMinPlayers()));
            a.button(Util.readLocation(s, "button"));
            a.hologram(Util.readLocation(s, "hologram"), false); // углы стульев берём из файла

            for (Map<?, ?> m : s.getMapList("seats")) {
                World w = Bukkit.getWorld(String.valueOf(m.get("world")));
                if (w == null) {
                    plugin.getLogger().warning("Арена " + name + ": мир стула " + m.get("world")
                            + " не загружен, стул пропущен");
                    continue;
                }
                Location block = new Location(w,
                        num(m.get("x")), num(m.get("y")), num(m.get("z")));
                // Seats go straight into the list and bypass addSeat, so the yaws stored in the
                // file are kept instead of being recalculated.
                a.seats().add(new Seat(block, (float) num(m.get("yaw"))));
            }
            boolean enabled = s.getBoolean("enabled", false);
            // For example, enabled true with min-players 4 but only 3 seats loads as disabled. The
            // file still says true until the next save.
            if (enabled && !a.problems().isEmpty()) {
                plugin.getLogger().warning("Арена " + name + " выключена: "
                        + String.join("; ", a.problems()));
                enabled = false;
            }
            a.enabled(enabled);
            // Names that differ only in case collide here, and the later one replaces the earlier
            // one.
            arenas.put(name.toLowerCase(), a);
        }
    }

    private static double num(Object o) {
        // Missing or non-numeric values read as 0, for example an x given as a quoted string.
        return o instanceof Number n ? n.doubleValue() : 0;
    }

    public void save() {
        YamlConfiguration y = new YamlConfiguration();
        ConfigurationSection root = y.createSection("arenas");
        for (Arena a : arenas.values()) {
            ConfigurationSection s = root.createSection(a.name());
            s.set("enabled", a.enabled());
            s.set("min-players", a.minPlayers());
            Util.writeLocation(s, "hologram", a.hologram());
            Util.writeLocation(s, "button", a.button());
            List<Map<String, Object>> seats = new ArrayList<>();
            for (Seat seat : a.seats()) {
                Location b = seat.block();
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("world", b.getWorld().getName());
                m.put("x", b.getBlockX());
                m.put("y", b.getBlockY());
                m.put("z", b.getBlockZ());
                // Written as a double, and num reads any Number back.
                m.put("yaw", (double) seat.yaw());
                seats.add(m);
            }
            s.set("seats", seats);
        }
        try {
            plugin.getDataFolder().mkdirs();
            // A failed write is only logged, and the in-memory arenas stay as they are.
            y.save(file);
        } catch (IOException e) {
            plugin.getLogger().severe("Не удалось сохранить arenas.yml: " + e.getMessage());
        }
    }

    public Arena get(String name) {
        return name == null ? null : arenas.get(name.toLowerCase());
    }

    public Collection<Arena> all() {
        return Collections.unmodifiableCollection(arenas.values());
    }

    public Arena create(String name) {
        Arena a = new Arena(name, plugin.cfg().defaultMinPlayers());
        // An existing arena whose name matches ignoring case is replaced, together with its seats.
        arenas.put(name.toLowerCase(), a);
        save();
        return a;
    }

    public void delete(Arena a) {
        arenas.remove(a.name().toLowerCase());
        // Drops every admin's selection that pointed to this arena.
        selected.values().removeIf(n -> n.equalsIgnoreCase(a.name()));
        save();
    }

    /** Арена, у которой кнопка на этом блоке, или null. */
    public Arena byButton(Location block) {
        for (Arena a : arenas.values()) {
            if (Util.sameBlock(a.button(), block)) return a;
        }
        return null;
    }

    public void select(UUID admin, Arena a) {
        selected.put(admin, a.name());
    }

    /** Выбранная админом арена или null. */
    public Arena selected(UUID admin) {
        return get(selected.get(admin));
    }
}
