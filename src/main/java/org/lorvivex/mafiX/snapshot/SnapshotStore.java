package org.lorvivex.mafiX.snapshot;

import java.io.File;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.lorvivex.mafiX.MafiX;
import org.bukkit.entity.Player;

/**
 * Repository of player snapshots on disk: {@code data/<uuid>.yml}.
 * <p>
 * The file is the source of truth: it is deleted only after a successful restore. If it
 * cannot be applied right now, it stays on disk.
 */
public final class SnapshotStore {

    private final MafiX plugin;
    private final File dir;

    /** Players in the process of quitting: snapshots are not restored for them. */
    private final Set<UUID> quitting = ConcurrentHashMap.newKeySet();

    public SnapshotStore(MafiX plugin) {
        this.plugin = plugin;
        this.dir = new File(plugin.getDataFolder(), "data");
    }

    public File file(UUID id) {
        return new File(dir, id + ".yml");
    }

    public boolean has(UUID id) {
        return file(id).exists();
    }

    public void markQuitting(UUID id, boolean q) {
        // Until the mark is cleared with false, restoreIfPresent keeps leaving this player's
        // snapshot on disk.
        if (q) quitting.add(id);
        else quitting.remove(id);
    }

    /** @return true if a new snapshot of this player was written. */
    public boolean save(Player p) {
        // Never overwrite an existing snapshot.
        if (has(p.getUniqueId())) {
            plugin.getLogger().warning("Снимок " + p.getName()
                    + " уже существует — перезапись запрещена.");
            return false;
        }
        try {
            PlayerSnapshot.write(p, file(p.getUniqueId()));
            return true;
        } catch (Exception e) {
            plugin.getLogger().severe("Не удалось сохранить снимок игрока " + p.getName()
                    + ": " + e.getMessage());
            // Remove a partially written snapshot.
            file(p.getUniqueId()).delete();
            return false;
        }
    }

    /**
     * Restores the player from the file and deletes it. Returns false if there is no file,
     * the snapshot cannot be applied now, or the restore failed.
     */
    public boolean restoreIfPresent(Player p) {
        File f = file(p.getUniqueId());
        if (!f.exists()) return false;
        // The snapshot cannot be applied when the player is offline or quitting;
        // it stays on disk.
        if (!p.isOnline() || quitting.contains(p.getUniqueId())) {
            plugin.getLogger().info("Снимок " + p.getName()
                    + " оставлен на диске — вернётся при следующем входе.");
            return false;
        }
        // The file is deleted only after a successful restore.
        try {
            PlayerSnapshot.restore(p, f);
        } catch (Exception e) {
            plugin.getLogger().severe("Ошибка восстановления игрока " + p.getName()
                    + " (файл снимка сохранён): " + e);
            // Restore may have applied in part; the kept file is applied again on the next
            // attempt.
            return false;
        }
        try {
            // Persist the restored state to the player's data file.
            p.saveData();
        } catch (Exception e) {
            plugin.getLogger().severe("Не удалось сохранить данные игрока " + p.getName()
                    + " после восстановления: " + e);
            // The player is already restored in memory, so this counts as success: the file is
            // deleted below and not applied again over later progress.
        }
        // A file that cannot be deleted is only logged; has() keeps reporting it.
        if (!f.delete()) {
            plugin.getLogger().warning("Не удалось удалить файл снимка " + f.getName());
        }
        return true;
    }
}
