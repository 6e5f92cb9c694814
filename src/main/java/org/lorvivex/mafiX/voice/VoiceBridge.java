/*
 * Stores the muted player UUIDs shared by game code and the voice hook, plus a connected flag. The
 * concurrent set and volatile flag let other threads see changes without locking.
 */
package org.lorvivex.mafiX.voice;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Реестр «кто замьючен в голосовом чате» и признак подключения к голосовому чату. */
public final class VoiceBridge {

    private final Set<UUID> muted = ConcurrentHashMap.newKeySet();
    /**
     * Goes only from false to true; nothing resets it.
     */
    private volatile boolean connected;

    public void setMuted(UUID player, boolean mute) {
        if (mute) {
            muted.add(player);
        } else {
            muted.remove(player);
        }
    }

    public boolean isMuted(UUID player) {
        return muted.contains(player);
    }

    /**
     * Same effect as setMuted(player, false); an absent player is a no-op.
     */
    public void release(UUID player) {
        muted.remove(player);
    }

    public void markConnected() {
        this.connected = true;
    }

    public boolean connected() {
        return connected;
    }
}
