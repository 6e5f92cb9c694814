// Stand-in for the Paper server API, written from what MafiX calls; not the real server.
package org.bukkit.event.block;

public enum Action { RIGHT_CLICK_BLOCK, RIGHT_CLICK_AIR }
