package org.lorvivex.mafiX.arena;

import java.util.ArrayList;
import java.util.List;

import org.lorvivex.mafiX.util.Util;
import org.bukkit.Location;

/**
 * Арена. Хранит геометрию стола:
 *
 * <ul>
 *   <li>{@code hologram} — точка голограммы; служит запасным центром стола,
 *       пока стульев меньше двух.</li>
 *   <li>{@code button} — кнопка арены.</li>
 *   <li>{@code seats} — сами стулья: блок-основание + угол взгляда к центру стола.</li>
 * </ul>
 */
public final class Arena {

    private final String name;
    private boolean enabled;
    private int minPlayers;

    private Location hologram;
    private Location button;
    private final List<Seat> seats = new ArrayList<>();

    public Arena(String name, int minPlayers) {
        this.name = name;
        this.minPlayers = minPlayers;
    }

    public String name() { return name; }

    public boolean enabled() { return enabled; }
    public void enabled(boolean e) { this.enabled = e; }

    public int minPlayers() { return minPlayers; }
    public void minPlayers(int n) { this.minPlayers = n; }

    /** Сколько игроков влезет за стол: по числу стульев. */
    public int maxPlayers() { return seats.size(); }

    /**
     * Copies on the way in and out, so callers cannot move the stored points.
     */
    public Location hologram() { return hologram == null ? null : hologram.clone(); }
    public Location button() { return button == null ? null : button.clone(); }
    public void button(Location l) { this.button = l == null ? null : l.clone(); }

    /**
     * Live list, not a copy: adding here skips recalcYaws, which lets loading keep the saved
     * angles.
     */
    public List<Seat> seats() { return seats; }

    // При recalc сразу пересчитываем углы стульев.
    public void hologram(Location l, boolean recalc) {
        this.hologram = l == null ? null : l.clone();
        if (recalc) recalcYaws();
    }

    /** Добавить стул на этом блоке и пересчитать углы. */
    public void addSeat(Location block) {
        // No duplicate check: the same block can be added twice, and seatIndexOf and removeSeat
        // act on the first match. Yaw stays 0 while no center exists.
        seats.add(new Seat(block, 0));
        recalcYaws();
    }

    /** Снести стул на этом блоке. Возвращает его номер (с 1) или -1. */
    public int removeSeat(Location block) {
        int idx = seatIndexOf(block);
        if (idx < 0) return -1;
        seats.remove(idx);
        recalcYaws();
        // One-based; later seats shift down by one number.
        return idx + 1;
    }

    /** Индекс стула под блоком, или -1. */
    public int seatIndexOf(Location block) {
        for (int i = 0; i < seats.size(); i++) {
            if (Util.sameBlock(seats.get(i).block(), block)) return i;
        }
        return -1;
    }

    /**
     * Центр стола: среднее центров всех стульев, если их хотя бы два.
     * Иначе — голограмма как запасной ориентир (может быть null).
     */
    public Location tableCenter() {
        // With one seat the average is that seat itself, so no angle could be aimed. Example:
        // seats at x=0 and x=4 give centers 0.5 and 4.5, so the table center is x=2.5.
        if (seats.size() >= 2) {
            double x = 0, y = 0, z = 0;
            for (Seat s : seats) {
                Location c = s.center();
                x += c.getX();
                y += c.getY();
                z += c.getZ();
            }
            int n = seats.size();
            // The world is taken from the first seat only.
            return new Location(seats.getFirst().block().getWorld(), x / n, y / n, z / n);
        }
        return hologram();
    }

    /** Пересчитать направление взгляда у всех стульев под новый центр стола. */
    public void recalcYaws() {
        Location center = tableCenter();
        if (center == null) return;
        for (Seat s : seats) {
            Location c = s.center();
            // Yaw is horizontal, so only X/Z matter; a seat on the center keeps its old angle.
            if (Math.abs(c.getX() - center.getX()) < 0.01
                    && Math.abs(c.getZ() - center.getZ()) < 0.01) continue; // сам в центре
            s.yaw(Util.yawTowards(c, center));
        }
    }

    /** Всё ли на месте, чтобы матч вообще мог пойти. Возвращает список того, чего не хватает. */
    public List<String> problems() {
        List<String> issues = new ArrayList<>();
        if (hologram == null) issues.add("не задана голограмма (/mafia arena sethologram)");
        if (button == null) issues.add("не задана кнопка (/mafia arena setbutton)");
        // At least one seat is required even when minPlayers is 0 or negative.
        if (seats.size() < Math.max(1, minPlayers)) {
            issues.add("стульев " + seats.size() + ", а минимум игроков " + minPlayers
                    + " (/mafia arena addseat)");
        }
        return issues;
    }
}
