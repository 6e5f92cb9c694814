/*
 * Holds one arena's game options, seeded from the plugin config and changed by the host in the
 * lobby. Setters clamp their inputs to fixed ranges, while constructor values from the config are
 * taken unclamped. The effective mafia count depends on the player count and is computed on
 * request, not stored.
 */
package org.lorvivex.mafiX.game;

import java.util.EnumSet;
import java.util.Set;

import org.lorvivex.mafiX.config.PluginConfig;

/** Настройки одной игры: накапливаются хостом в лобби для конкретной арены. */
public final class GameSettings {

    private int mafiaCount;
    /**
     * EnumSet of the extra roles switched on. It starts empty.
     */
    private final Set<Role> extras = EnumSet.noneOf(Role.class);
    private int discussion;
    private int voteTime;
    private boolean revealRole;
    /** Выбранный голос или null. */
    private String voice;

    public GameSettings(PluginConfig cfg) {
        this.mafiaCount = cfg.defaultMafia();
        this.discussion = cfg.discussion();
        this.voteTime = cfg.voteTime();
        this.revealRole = cfg.revealRoleOnDeath();
    }

    /** Максимум mafiaCount = floor(N/3), но не меньше 1. */
    public static int maxMafia(int players) {
        // Integer division: 7 players give 2 and 2 players give 0, which is raised to 1.
        return Math.max(1, players / 3);
    }

    public int mafiaCount() {
        return mafiaCount;
    }

    public int effectiveMafia(int players) {
        // The stored count limited by the player count: 3 requested with 7 players gives min(3, 2)
        // = 2.
        return Math.max(1, Math.min(mafiaCount, maxMafia(players)));
    }

    public void mafiaCount(int v) {
        // Only a lower bound is applied. The upper bound comes from effectiveMafia.
        this.mafiaCount = Math.max(1, v);
    }

    public boolean extra(Role r) {
        return extras.contains(r);
    }

    public void toggleExtra(Role r) {
        // Removes the role if present, otherwise adds it.
        if (!extras.remove(r)) extras.add(r);
    }

    public Set<Role> extras() {
        // The live set is returned, so changes by the caller alter these settings.
        return extras;
    }

    public int discussion() {
        return discussion;
    }

    public void discussion(int v) {
        // Clamped to 30 through 600 seconds.
        this.discussion = Math.max(30, Math.min(600, v));
    }

    public int voteTime() {
        return voteTime;
    }

    public void voteTime(int v) {
        // Clamped to 10 through 120 seconds.
        this.voteTime = Math.max(10, Math.min(120, v));
    }

    public String voice() {
        return voice;
    }

    public void voice(String v) {
        this.voice = v;
    }

    public boolean revealRole() {
        return revealRole;
    }

    public void revealRole(boolean v) {
        this.revealRole = v;
    }
}
