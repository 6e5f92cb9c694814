// Stand-in for the Simple Voice Chat API, written from what MafiX calls; not the real voice chat.
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.VoicechatConnection;

/** One microphone packet from a player; a cancelled packet is dropped. */
public class MicrophonePacketEvent {

    private final VoicechatConnection sender;
    private boolean cancelled;

    public MicrophonePacketEvent(VoicechatConnection sender) { this.sender = sender; }

    public VoicechatConnection getSenderConnection() { return sender; }
    public void cancel() { cancelled = true; }
    public boolean isCancelled() { return cancelled; }
}
