// Stand-in for the Paper server API, written from what this plug-in calls.
package org.bukkit.inventory.meta;

import com.destroystokyo.paper.profile.PlayerProfile;

public class SkullMeta extends ItemMeta {
    private PlayerProfile profile;

    public SkullMeta() {}

    public void setPlayerProfile(PlayerProfile profile) { this.profile = profile; }
    public PlayerProfile getPlayerProfile() { return profile; }

    @Override
    public SkullMeta clone() { return (SkullMeta) super.clone(); }
}
