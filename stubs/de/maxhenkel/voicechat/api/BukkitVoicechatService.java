// Stand-in for the Simple Voice Chat API, written from what MafiX calls; not the real voice chat.
package de.maxhenkel.voicechat.api;

/** The service a server plug-in gets to hook into the voice chat. */
public interface BukkitVoicechatService {
    void registerPlugin(VoicechatPlugin plugin);
}
