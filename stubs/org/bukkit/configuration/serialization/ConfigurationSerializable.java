// Stand-in for the Paper server API, written from what MafiX calls; not the real server.
package org.bukkit.configuration.serialization;

import java.util.Map;

/**
 * Saved as a map with "==" = class name plus these entries; loaded back through the class's
 * public static deserialize(Map&lt;String, Object&gt;).
 */
public interface ConfigurationSerializable {
    Map<String, Object> serialize();
}
