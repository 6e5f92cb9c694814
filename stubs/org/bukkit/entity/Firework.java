// Stand-in for the Paper server API, written from what MafiX calls; not the real server.
package org.bukkit.entity;

import org.bukkit.Bukkit;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.inventory.meta.FireworkMeta;

/** A rocket; detonating damages the players within five blocks, as a real one does, and removes it. */
public class Firework extends Entity {

    private FireworkMeta meta = new FireworkMeta();

    public FireworkMeta getFireworkMeta() { return meta; }
    public void setFireworkMeta(FireworkMeta m) { meta = m; }

    public void detonate() {
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (p.getWorld() != getWorld() || p.getLocation().distance(getLocation()) > 5) continue;
            boolean cancelled = Bukkit.getPluginManager().callEvent(new EntityDamageByEntityEvent(this, p)).isCancelled();
            if (Bukkit.getServer().report(p, "урон от фейерверка", cancelled)) p.setHealth(Math.max(0, p.getHealth() - 5));
        }
        remove();
    }
}
