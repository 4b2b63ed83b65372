// Stand-in for the Paper API: service providers registered by plug-ins, looked up by service class.
package org.bukkit.plugin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServicesManager {

    private final Map<Class<?>, List<RegisteredServiceProvider<?>>> providers = new HashMap<>();

    /** Registers a provider; for each service the providers are kept highest priority first. */
    public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        synchronized (providers) {
            List<RegisteredServiceProvider<?>> registered = providers.computeIfAbsent(service, key -> new ArrayList<>());
            registered.add(new RegisteredServiceProvider<>(provider, priority, plugin));
            registered.sort(Comparator.comparing((RegisteredServiceProvider<?> entry) -> entry.getPriority()).reversed());
        }
    }

    public void unregisterAll(Plugin plugin) {
        synchronized (providers) {
            providers.values().forEach(registered -> registered.removeIf(entry -> entry.getPlugin() == plugin));
            providers.values().removeIf(List::isEmpty);
        }
    }

    @SuppressWarnings("unchecked")
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        synchronized (providers) {
            List<RegisteredServiceProvider<?>> registered = providers.get(service);
            return registered == null || registered.isEmpty() ? null : (RegisteredServiceProvider<T>) registered.get(0);
        }
    }

    /** The provider of the highest priority registration, or null. */
    public <T> T load(Class<T> service) {
        RegisteredServiceProvider<T> registration = getRegistration(service);
        return registration == null ? null : registration.getProvider();
    }
}
