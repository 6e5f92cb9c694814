// Stand-in for the Simple Voice Chat API, written from what MafiX calls; not the real voice chat.
package de.maxhenkel.voicechat.api;

import de.maxhenkel.voicechat.api.events.EventRegistration;

public interface VoicechatPlugin {
    String getPluginId();
    void initialize(VoicechatApi api);
    void registerEvents(EventRegistration registration);
}
