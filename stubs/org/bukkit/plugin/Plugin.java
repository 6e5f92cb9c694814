// Stand-in for the Paper server API, written from what MafiX calls; not the real server.
package org.bukkit.plugin;

import java.util.logging.Logger;

public interface Plugin {

    String getName();
    Logger getLogger();
    boolean isEnabled();
    void onEnable();
    void onDisable();
}
