// Stand-in for the Paper server API, written from what MafiX calls; not the real server.
package org.bukkit.command;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Bukkit;

/** The console: allowed everything; what it is told goes to the log. */
public final class ConsoleCommandSender implements CommandSender {

    @Override
    public boolean hasPermission(String perm) { return true; }

    @Override
    public void sendMessage(Component message) {
        Bukkit.getServer().log("[консоль] " + PlainTextComponentSerializer.plainText().serialize(message));
    }
}
