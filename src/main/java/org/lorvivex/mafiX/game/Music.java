package org.lorvivex.mafiX.game;

import java.util.List;

import net.kyori.adventure.sound.Sound;

import org.lorvivex.mafiX.MafiX;
import org.lorvivex.mafiX.config.PluginConfig;
import org.lorvivex.mafiX.util.Util;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

/**
 * Фоновая музыка одной игры (источник RECORD). Работает в двух режимах:
 * циклическое воспроизведение списка треков из {@link PluginConfig#playlist()}
 * (по кругу) и одиночные треки по ключу.
 */
public final class Music {

    private final Game game;
    private String current;
    private BukkitTask next;
    private boolean playlist;
    private int index;

    public Music(Game game) {
        this.game = game;
    }

    /** Запускает циклическое воспроизведение списка треков. Останавливает текущее. */
    public void startPlaylist() {
        // A repeated call while the playlist is running is ignored, so it doesn't restart from the
        // first track.
        if (playlist) return;
        List<PluginConfig.MusicTrack> tracks = MafiX.get().cfg().playlist();
        // An empty playlist leaves whatever is playing untouched.
        if (tracks.isEmpty()) return;
        stop();
        playlist = true;
        index = 0;
        playTrack();
    }

    /** Воспроизводит текущий трек и планирует следующий через его длительность. */
    private void playTrack() {
        List<PluginConfig.MusicTrack> tracks = MafiX.get().cfg().playlist();
        if (!playlist || tracks.isEmpty()) return;
        // The configured list may have shrunk since the last track, so the index wraps to 0.
        if (index >= tracks.size()) index = 0;
        stopCurrent();
        PluginConfig.MusicTrack track = tracks.get(index);
        current = track.sound();
        playToAll();
        // Converts the duration in seconds to ticks, rounded up with a minimum of one second. For
        // example, 93.4 s gives 1868 ticks.
        long ticks = Math.max(20L, (long) Math.ceil(track.duration() * 20.0));
        next = game.later(ticks, () -> {
            // Cleared first so stop() doesn't cancel a task that has already run.
            next = null;
            // Wraps by the current list size. The max(1) guards against an empty list, and
            // playTrack then returns.
            index = (index + 1) % Math.max(1, MafiX.get().cfg().playlist().size());
            playTrack();
        });
    }

    /** Одиночное воспроизведение трека по ключу. */
    public void play(String key) {
        stop();
        PluginConfig.MusicTrack track = MafiX.get().cfg().music(key);
        // stop() has already run, so a blank or missing sound leaves silence.
        if (track.sound() == null || track.sound().isBlank()) return;
        current = track.sound();
        playToAll();
    }

    private void playToAll() {
        if (current == null) return;
        Util.play(game.onlinePlayers(), current, Sound.Source.RECORD,
                MafiX.get().cfg().musicVolume(), 1f);
    }

    public void playFor(Player p) {
        if (current != null) Util.play(p, current, Sound.Source.RECORD,
                MafiX.get().cfg().musicVolume(), 1f);
    }

    private void stopCurrent() {
        if (current != null) {
            for (Player p : game.onlinePlayers()) Util.stop(p, current);
        }
        current = null;
    }

    /** Останавливает воспроизведение и отменяет циклический таймер. */
    public void stop() {
        playlist = false;
        if (next != null) next.cancel();
        next = null;
        stopCurrent();
    }

    /** Останавливает звук для одного игрока без прекращения для остальных. */
    public void stopFor(Player p) {
        if (current != null) Util.stop(p, current);
        // Also stops every playlist track for this player, not only the current one.
        for (PluginConfig.MusicTrack t : MafiX.get().cfg().playlist()) Util.stop(p, t.sound());
    }
}
