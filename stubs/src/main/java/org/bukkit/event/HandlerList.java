// Stand-in for the Paper API: the handlers registered for one event class, kept in priority order.
package org.bukkit.event;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class HandlerList {

    private static final List<HandlerList> ALL = new CopyOnWriteArrayList<>();

    /** One registered handler: the owning plug-in's listener, its priority and the call itself. */
    public record Registration(Object plugin, Listener listener, EventPriority priority, boolean ignoreCancelled, Consumer<Event> call) {
    }

    private final List<Registration> registrations = new CopyOnWriteArrayList<>();

    public HandlerList() {
        ALL.add(this);
    }

    public void register(Registration registration) {
        List<Registration> sorted = new ArrayList<>(registrations);
        sorted.add(registration);
        sorted.sort(Comparator.comparing(Registration::priority));
        registrations.clear();
        registrations.addAll(sorted);
    }

    public List<Registration> getRegistrations() {
        return registrations;
    }

    public void unregister(Listener listener) {
        registrations.removeIf(registration -> registration.listener() == listener);
    }

    public void unregisterPlugin(Object plugin) {
        registrations.removeIf(registration -> registration.plugin() == plugin);
    }

    public static void unregisterAll(Listener listener) {
        for (HandlerList list : ALL) {
            list.unregister(listener);
        }
    }

    public static void unregisterAll(Object plugin) {
        for (HandlerList list : ALL) {
            list.unregisterPlugin(plugin);
        }
    }

    /** Runs the handlers in priority order, skipping those that ignore a cancelled event. */
    public void dispatch(Event event) {
        for (Registration registration : registrations) {
            if (registration.ignoreCancelled() && event instanceof Cancellable cancellable && cancellable.isCancelled()) {
                continue;
            }
            registration.call().accept(event);
        }
    }
}
