// Stand-in for the Paper server API, written from what MafiX calls; not the real server.
package org.bukkit.plugin;

import java.util.HashMap;
import java.util.Map;

/** Services that plug-ins provide to each other, one provider a service. */
public final class ServicesManager {

    private final Map<Class<?>, Object> providers = new HashMap<>();

    public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        providers.put(service, provider);
    }

    public <T> T load(Class<T> service) { return service.cast(providers.get(service)); }
}
