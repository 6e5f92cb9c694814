package org.lorvivex.mafiX.util;

import java.util.Collection;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.sound.Sound;
import net.kyori.adventure.sound.SoundStop;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/** Мелкие общие помощники: координаты, звуки, формат времени. */
public final class Util {

    private Util() {}

    /** Один и тот же блок (мир и целые координаты); null — false. */
    public static boolean sameBlock(Location a, Location b) {
        if (a == null || b == null || a.getWorld() == null || b.getWorld() == null) return false;
        return a.getWorld().getName().equals(b.getWorld().getName())
                && a.getBlockX() == b.getBlockX()
                && a.getBlockY() == b.getBlockY()
                && a.getBlockZ() == b.getBlockZ();
    }

    /** Yaw взгляда из from на to: 0 — на +Z, 90 — на −X. */
    public static float yawTowards(Location from, Location to) {
        // atan2(-dx, dz), with -dx written as from - to so that straight +Z gives 0, not -0.
        double negDx = from.getX() - to.getX();
        double dz = to.getZ() - from.getZ();
        return (float) Math.toDegrees(Math.atan2(negDx, dz));
    }

    /** Точка из подсекции key; нет секции или мира — null. */
    public static Location readLocation(ConfigurationSection s, String key) {
        ConfigurationSection l = s == null ? null : s.getConfigurationSection(key);
        if (l == null) return null;
        String name = l.getString("world");
        World w = name == null ? null : Bukkit.getWorld(name);
        if (w == null) return null;
        return new Location(w, l.getDouble("x"), l.getDouble("y"), l.getDouble("z"),
                (float) l.getDouble("yaw"), (float) l.getDouble("pitch"));
    }

    /** Записать точку подсекцией key; null — убрать ключ. */
    public static void writeLocation(ConfigurationSection s, String key, Location loc) {
        if (loc == null || loc.getWorld() == null) {
            s.set(key, null);
            return;
        }
        ConfigurationSection l = s.createSection(key);
        l.set("world", loc.getWorld().getName());
        l.set("x", loc.getX());
        l.set("y", loc.getY());
        l.set("z", loc.getZ());
        l.set("yaw", (double) loc.getYaw());
        l.set("pitch", (double) loc.getPitch());
    }

    /** Проиграть звук игроку; пустой ключ — ничего. */
    public static void play(Player p, String key, Sound.Source source, float volume, float pitch) {
        if (key == null || key.isBlank()) return;
        p.playSound(Sound.sound(Key.key(key), source, volume, pitch));
    }

    /** Проиграть звук каждому из игроков. */
    public static void play(Collection<Player> players, String key, Sound.Source source, float volume, float pitch) {
        if (key == null || key.isBlank()) return;
        Sound sound = Sound.sound(Key.key(key), source, volume, pitch);
        for (Player p : players) p.playSound(sound);
    }

    /** Остановить звук у игрока; пустой ключ — ничего. */
    public static void stop(Player p, String key) {
        if (key == null || key.isBlank()) return;
        p.stopSound(SoundStop.named(Key.key(key)));
    }

    /** Секунды в виде m:ss (75 → 1:15). */
    public static String time(int seconds) {
        int s = Math.max(0, seconds);
        return (s / 60) + ":" + String.format("%02d", s % 60);
    }
}
