// Stand-in for the Paper server API, written from what MafiX calls; not the real server.
package org.bukkit.event;

public interface Listener { }
