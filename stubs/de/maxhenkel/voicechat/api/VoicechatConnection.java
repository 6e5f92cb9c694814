// Stand-in for the Simple Voice Chat API, written from what MafiX calls; not the real voice chat.
package de.maxhenkel.voicechat.api;

/** A player's voice connection. */
public interface VoicechatConnection {
    ServerPlayer getPlayer();
}
