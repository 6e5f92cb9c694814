/*
 * Cancels Simple Voice Chat microphone packets from players muted in the shared VoiceBridge.
 * register looks up the voice chat service, hands it a hook instance and only then marks the
 * bridge connected. The voice chat library later calls registerEvents, which routes every
 * microphone packet to onMicrophone, where the bridge is checked.
 */
package org.lorvivex.mafiX.voice;

import de.maxhenkel.voicechat.api.BukkitVoicechatService;
import de.maxhenkel.voicechat.api.VoicechatApi;
import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.events.EventRegistration;
import de.maxhenkel.voicechat.api.events.MicrophonePacketEvent;

import org.lorvivex.mafiX.MafiX;

/**
 * Интеграция с Simple Voice Chat (de.maxhenkel.voicechat): отбрасывает пакеты
 * микрофона игроков, замьюченных в {@link VoiceBridge}.
 */
public final class SvcVoiceHook implements VoicechatPlugin {

    private final VoiceBridge bridge;

    private SvcVoiceHook(VoiceBridge bridge) {
        this.bridge = bridge;
    }

    /** Регистрирует SVC-плагин; вызывать только когда SVC установлен. */
    public static void register(MafiX plugin, VoiceBridge bridge) {
        BukkitVoicechatService service = plugin.getServer().getServicesManager()
                .load(BukkitVoicechatService.class);
        // With no service found, the method returns before markConnected, so the bridge keeps
        // reporting that it is not connected.
        if (service == null) {
            plugin.getLogger().warning("Simple Voice Chat установлен, но сервис BukkitVoicechatService недоступен.");
            return;
        }
        service.registerPlugin(new SvcVoiceHook(bridge));
        bridge.markConnected();
        plugin.getLogger().info("Simple Voice Chat подключён: микрофоны управляются игрой.");
    }

    @Override
    public String getPluginId() {
        return "mafix";
    }

    @Override
    public void initialize(VoicechatApi api) {
        // Достаточно регистрации события в registerEvents().
    }

    @Override
    public void registerEvents(EventRegistration registration) {
        registration.registerEvent(MicrophonePacketEvent.class, this::onMicrophone);
    }

    private void onMicrophone(MicrophonePacketEvent event) {
        VoicechatConnection sender = event.getSenderConnection();
        // Packets without a sender connection are let through unchanged.
        if (sender == null) {
            return;
        }
        // The mute set is read on each packet, so a setMuted call affects the very next packet
        // with no re-registration.
        if (bridge.isMuted(sender.getPlayer().getUuid())) {
            event.cancel();
        }
    }
}
