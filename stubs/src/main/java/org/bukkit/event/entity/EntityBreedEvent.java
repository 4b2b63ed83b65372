// Stand-in for the Paper API: two animals breed; the event's entity is the child.
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class EntityBreedEvent extends EntityEvent implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();

    private final LivingEntity breeder;
    private boolean cancelled;

    /** breeder is whoever made the parents breed (a player, usually), or null. */
    public EntityBreedEvent(LivingEntity child, LivingEntity breeder) {
        super(child);
        this.breeder = breeder;
    }

    @Override
    public LivingEntity getEntity() {
        return (LivingEntity) entity;
    }

    public LivingEntity getBreeder() {
        return breeder;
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
