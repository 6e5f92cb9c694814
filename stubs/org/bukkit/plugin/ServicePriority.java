// Stand-in for the Paper server API, written from what MafiX calls; not the real server.
package org.bukkit.plugin;

public enum ServicePriority { Normal }
