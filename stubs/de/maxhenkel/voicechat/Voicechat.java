// Stand-in for the Simple Voice Chat plug-in, written from what MafiX calls; not the real voice chat.
package de.maxhenkel.voicechat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import de.maxhenkel.voicechat.api.BukkitVoicechatService;
import de.maxhenkel.voicechat.api.VoicechatApi;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.events.EventRegistration;
import de.maxhenkel.voicechat.api.events.MicrophonePacketEvent;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The plug-in named voicechat: provides BukkitVoicechatService and passes each microphone
 * packet through the handlers that registered plug-ins gave it.
 */
public final class Voicechat extends JavaPlugin implements BukkitVoicechatService, VoicechatApi {

    private final List<Consumer<MicrophonePacketEvent>> microphone = new ArrayList<>();

    @Override
    public void onEnable() {
        Bukkit.getServer().getServicesManager().register(BukkitVoicechatService.class, this, this, ServicePriority.Normal);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void registerPlugin(VoicechatPlugin plugin) {
        plugin.initialize(this);
        plugin.registerEvents(new EventRegistration() {
            @Override
            public <T> void registerEvent(Class<T> type, Consumer<T> handler) {
                if (type == MicrophonePacketEvent.class) microphone.add((Consumer<MicrophonePacketEvent>) handler);
            }
        });
        getLogger().info("Голосовой плагин " + plugin.getPluginId() + " зарегистрирован");
    }

    /** Sends one microphone packet from the player; true when it passed. */
    public boolean talk(Player p) {
        MicrophonePacketEvent e = new MicrophonePacketEvent(() -> p::getUniqueId);
        for (Consumer<MicrophonePacketEvent> h : microphone) h.accept(e);
        return !e.isCancelled();
    }
}
