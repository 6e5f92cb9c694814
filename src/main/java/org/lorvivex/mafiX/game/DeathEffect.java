package org.lorvivex.mafiX.game;

import java.util.Locale;

import org.lorvivex.mafiX.MafiX;
import org.bukkit.Material;

/**
 * Death effects a player can pick in the lobby. Names come from the language file
 * ({@code death-effects.<name>}).
 */
public enum DeathEffect {

    LEVITATION(Material.FEATHER),
    BURN(Material.BLAZE_POWDER),
    LIGHTNING(Material.LIGHTNING_ROD);

    private final Material icon;

    DeathEffect(Material icon) {
        this.icon = icon;
    }

    public Material icon() { return icon; }

    /** Looked up from the language file on every call, like {@link Role#displayName()}. */
    public String displayName() {
        return MafiX.get().lang().raw("death-effects." + name().toLowerCase(Locale.ROOT));
    }
}
