// Stand-in for the Paper server API, written from what MafiX calls; not the real server.
package org.bukkit.event;

/** Handlers run in this order. */
public enum EventPriority { LOWEST, NORMAL, HIGH, HIGHEST, MONITOR }
