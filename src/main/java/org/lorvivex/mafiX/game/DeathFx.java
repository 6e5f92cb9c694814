/*
 * Plays a participant's death animation and runs a callback once it ends. play() sends the death
 * sound to every online player in the game. For an offline participant it only waits the
 * configured time. Otherwise it branches on the participant's chosen effect: levitation and burn
 * start a repeating particle task and, after the configured seconds, a delayed step that cancels
 * it, undoes the effect and runs the callback. Lightning fires once and only waits. preview()
 * shows a short version to one player, leaving the game untouched.
 */
package org.lorvivex.mafiX.game;

import net.kyori.adventure.sound.Sound;
import net.kyori.adventure.util.TriState;

import org.lorvivex.mafiX.MafiX;
import org.lorvivex.mafiX.util.Util;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitTask;

/** Эффекты смерти. */
public final class DeathFx {

    private DeathFx() {
    }

    /**
     * Проигрывает анимацию смерти над {@code pa}. Звук смерти слышат все игроки в игре;
     * партиклы и левитация следуют за игроком. После проигрывания вызывается {@code after}.
     */
    public static void play(Game game, Participant pa, Runnable after) {
        Player p = pa.player();
        // Effect length in seconds. Every delay below multiplies it by 20 to get server ticks.
        int seconds = MafiX.get().cfg().deathEffectTime();
        // One block above the participant's seat point. Only the lightning branch uses it.
        Location base = Seats.point(game, pa).add(0, 1, 0);
        // Played before the null check, so the sound is heard even when the participant is
        // offline.
        Util.play(game.onlinePlayers(), pa.deathSound(), Sound.Source.PLAYER, 1f, 1f);

        if (p == null) {
            // Keeps the same timing as a visible effect, so the caller's next step is not run
            // early.
            game.later(seconds * 20L, after);
            return;
        }

        switch (pa.deathEffect()) {
            case LEVITATION -> {
                // На время левитации игрока снимают с места; после эффекта, если он онлайн,
                // сажают обратно.
                Seats.unseat(pa, p);
                // Lasts 10 ticks longer than the delayed cleanup, so it cannot run out first; the
                // cleanup removes it. Amplifier 1 is the second effect level. The flags hide
                // ambient particles, effect particles and the icon.
                p.addPotionEffect(new PotionEffect(PotionEffectType.LEVITATION,
                        seconds * 20 + 10, 1, false, false, false));
                // Every 2 ticks, particles are spawned at the player's current location, so they
                // follow the rising player.
                BukkitTask task = game.repeat(0L, 2L, () -> {
                    Location l = p.getLocation().add(0, 1, 0);
                    l.getWorld().spawnParticle(Particle.SOUL, l, 6, 0.3, 0.5, 0.3, 0.02);
                    l.getWorld().spawnParticle(Particle.SOUL_FIRE_FLAME, l, 2, 0.2, 0.3, 0.2, 0.01);
                });
                game.later(seconds * 20L, () -> {
                    task.cancel();
                    p.removePotionEffect(PotionEffectType.LEVITATION);
                    p.getWorld().spawnParticle(Particle.SOUL, p.getLocation().add(0, 1, 0),
                            30, 0.4, 0.6, 0.4, 0.05);
                    // Clears fall distance built up while floating, so the drop after levitation
                    // ends does not count as a fall.
                    p.setFallDistance(0);
                    // Reseating is skipped for a player who left during the effect. after still
                    // runs either way.
                    if (p.isOnline()) Seats.sit(game, pa, p);
                    after.run();
                });
            }
            case BURN -> {
                // Fire is only shown, not applied. Cleanup resets it to the default and zeroes
                // fire ticks.
                p.setVisualFire(TriState.TRUE);
                BukkitTask task = game.repeat(0L, 3L, () -> {
                    Location l = p.getLocation().add(0, 1, 0);
                    l.getWorld().spawnParticle(Particle.FLAME, l, 8, 0.3, 0.6, 0.3, 0.02);
                    l.getWorld().spawnParticle(Particle.LARGE_SMOKE, l, 4, 0.3, 0.6, 0.3, 0.02);
                });
                game.later(seconds * 20L, () -> {
                    task.cancel();
                    p.setVisualFire(TriState.NOT_SET);
                    p.setFireTicks(0);
                    p.getWorld().spawnParticle(Particle.CAMPFIRE_COSY_SMOKE,
                            p.getLocation().add(0, 1.2, 0), 15, 0.3, 0.5, 0.3, 0.02);
                    after.run();
                });
            }
            case LIGHTNING -> {
                // Visual-only lightning at the player, with particles at the seat point.
                base.getWorld().strikeLightningEffect(p.getLocation());
                base.getWorld().spawnParticle(Particle.END_ROD, base, 60, 0.4, 1.0, 0.4, 0.15);
                base.getWorld().spawnParticle(Particle.FIREWORK, base, 40, 0.3, 0.8, 0.3, 0.10);
                game.later(seconds * 20L, after);
            }
            default -> {
            }
        }
    }

    /** Короткое проигрывание для игрока (без влияния на игру). */
    public static void preview(Player p, DeathEffect effect) {
        // Uses the player's own spawnParticle, so only that player sees the particles.
        Location l = p.getLocation().add(0, 1, 0);
        switch (effect) {
            case LEVITATION -> {
                p.spawnParticle(Particle.SOUL, l, 25, 0.4, 0.8, 0.4, 0.03);
                Util.play(p, "minecraft:particle.soul_escape", Sound.Source.PLAYER, 1f, 1f);
            }
            case BURN -> {
                p.spawnParticle(Particle.FLAME, l, 25, 0.3, 0.6, 0.3, 0.02);
                p.spawnParticle(Particle.LARGE_SMOKE, l, 10, 0.3, 0.6, 0.3, 0.02);
                Util.play(p, "minecraft:entity.blaze.shoot", Sound.Source.PLAYER, 1f, 1f);
            }
            case LIGHTNING -> {
                p.spawnParticle(Particle.END_ROD, l, 40, 0.3, 1.0, 0.3, 0.10);
                Util.play(p, "minecraft:entity.lightning_bolt.thunder",
                        Sound.Source.PLAYER, 0.6f, 1f);
            }
            default -> {
            }
        }
    }
}
