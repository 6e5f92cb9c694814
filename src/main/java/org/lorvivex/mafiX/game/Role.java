/*
 * Fixes each role's team, night action, display color, menu icon and extra flag as enum constants.
 * Display name and description are read from the language file on every call, using the role id as
 * the key segment. EXTRAS holds exactly the six constants whose extra flag is true.
 */
package org.lorvivex.mafiX.game;

import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;

import org.lorvivex.mafiX.MafiX;
import org.bukkit.Material;

/**
 * All roles in the game. Display names and descriptions come from the language file
 * ({@code roles.<id>.*}).
 */
public enum Role {

    /**
     * CIVILIAN and BOMB both have NightAction.NONE, so neither acts at night.
     */
    CIVILIAN("civilian", Team.CIVILIANS, NightAction.NONE, NamedTextColor.GREEN, Material.WHEAT, false),
    MAFIA("mafia", Team.MAFIA, NightAction.MAFIA_KILL, NamedTextColor.RED, Material.IRON_SWORD, false),
    /**
     * DON is on Team.MAFIA, so isMafia() is true even though its action is DON_CHECK rather than
     * MAFIA_KILL.
     */
    DON("don", Team.MAFIA, NightAction.DON_CHECK, NamedTextColor.DARK_RED, Material.NETHERITE_SWORD, true),
    COMMISSAR("commissar", Team.CIVILIANS, NightAction.COMMISSAR_CHECK, NamedTextColor.AQUA, Material.SPYGLASS, true),
    DOCTOR("doctor", Team.CIVILIANS, NightAction.HEAL, NamedTextColor.WHITE, Material.GOLDEN_APPLE, true),
    /**
     * MANIAC is on Team.SOLO, so isMafia() is false for it.
     */
    MANIAC("maniac", Team.SOLO, NightAction.MANIAC_KILL, NamedTextColor.DARK_PURPLE, Material.IRON_AXE, true),
    PUTANA("putana", Team.CIVILIANS, NightAction.VISIT, NamedTextColor.LIGHT_PURPLE, Material.PINK_TULIP, true),
    BOMB("bomb", Team.CIVILIANS, NightAction.NONE, NamedTextColor.GOLD, Material.TNT, true);

    /** The extra (non-basic) roles. */
    public static final List<Role> EXTRAS = List.of(DON, COMMISSAR, DOCTOR, MANIAC, PUTANA, BOMB);

    public enum Team { CIVILIANS, MAFIA, SOLO }

    public enum NightAction { NONE, MAFIA_KILL, DON_CHECK, COMMISSAR_CHECK, HEAL, MANIAC_KILL, VISIT }

    /**
     * Serves as the language key segment and as the value that byId matches against.
     */
    private final String id;
    private final Team team;
    private final NightAction action;
    private final TextColor color;
    private final Material icon;
    private final boolean extra;

    Role(String id, Team team, NightAction action, TextColor color, Material icon, boolean extra) {
        this.id = id;
        this.team = team;
        this.action = action;
        this.color = color;
        this.icon = icon;
        this.extra = extra;
    }

    public String id() { return id; }
    public Team team() { return team; }
    public NightAction action() { return action; }
    public TextColor color() { return color; }
    public Material icon() { return icon; }
    public boolean extra() { return extra; }

    /** Whether the role plays for the mafia team. */
    public boolean isMafia() { return team == Team.MAFIA; }

    /**
     * Builds the key from the id, so DON reads "roles.don.name".
     */
    public String displayName() {
        return MafiX.get().lang().raw("roles." + id + ".name");
    }

    public Component component() {
        return Component.text(displayName(), color);
    }

    public String description() {
        return MafiX.get().lang().raw("roles." + id + ".desc");
    }

    /**
     * Linear, case-insensitive scan: "DON" and "don" both return DON; an unknown or null id
     * matches nothing and returns null.
     */
    public static Role byId(String id) {
        for (Role r : values()) if (r.id.equalsIgnoreCase(id)) return r;
        return null;
    }
}
