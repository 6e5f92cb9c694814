// Stand-in for the Simple Voice Chat API, written from what MafiX calls; not the real voice chat.
package de.maxhenkel.voicechat.api;

import java.util.UUID;

public interface ServerPlayer {
    UUID getUuid();
}
