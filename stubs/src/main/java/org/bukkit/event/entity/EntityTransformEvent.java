// Stand-in for the Paper API: an entity turns into another (villager to witch, zombie drowning, ...).
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class EntityTransformEvent extends EntityEvent implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();

    private final Entity transformed;
    private boolean cancelled;

    /**
     * Unlike Bukkit, this stub takes a single transformed entity and no transform reason.
     */
    public EntityTransformEvent(Entity original, Entity transformed) {
        super(original);
        this.transformed = transformed;
    }

    public Entity getTransformedEntity() {
        return transformed;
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
