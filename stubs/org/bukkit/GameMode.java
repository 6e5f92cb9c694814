// Stand-in for the Paper server API, written from what MafiX calls; not the real server.
package org.bukkit;

public enum GameMode { SURVIVAL, CREATIVE, ADVENTURE }
