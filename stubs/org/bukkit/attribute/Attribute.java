// Stand-in for the Paper server API, written from what MafiX calls; not the real server.
package org.bukkit.attribute;

public enum Attribute { MAX_HEALTH }
