// Stand-in for the Paper API: an entity breaks a hanging entity.
package org.bukkit.event.hanging;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/**
 * In Bukkit this extends HangingBreakEvent with a RemoveCause, but this stub extends HangingEvent
 * without one.
 */
public class HangingBreakByEntityEvent extends HangingEvent implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();

    private final Entity remover;
    private boolean cancelled;

    public HangingBreakByEntityEvent(Entity hanging, Entity remover) {
        super(hanging);
        this.remover = remover;
    }

    public Entity getRemover() {
        return remover;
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
