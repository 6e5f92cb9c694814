// Stand-in for the Simple Voice Chat API, written from what MafiX calls; not the real voice chat.
package de.maxhenkel.voicechat.api;

/** What the voice chat offers its plug-ins; MafiX asks nothing of it. */
public interface VoicechatApi { }
