// Stand-in for the Paper API: a vehicle (boat, minecart) is destroyed.
package org.bukkit.event.vehicle;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class VehicleDestroyEvent extends Event implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();

    private final Entity vehicle;
    private final Entity attacker;
    private boolean cancelled;

    /** attacker is null when nothing attacked it (e.g. it fell apart). */
    public VehicleDestroyEvent(Entity vehicle, Entity attacker) {
        this.vehicle = vehicle;
        this.attacker = attacker;
    }

    public Entity getVehicle() {
        return vehicle;
    }

    public Entity getAttacker() {
        return attacker;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
