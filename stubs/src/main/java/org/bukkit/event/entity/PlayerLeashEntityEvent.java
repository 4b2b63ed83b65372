// Stand-in for the Paper API: a player puts a lead on an entity.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class PlayerLeashEntityEvent extends Event implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();

    private final Entity leashed;
    private final Player player;
    private boolean cancelled;

    /**
     * Unlike Bukkit's event, this stub takes no leash holder and has no getLeashHolder.
     */
    public PlayerLeashEntityEvent(Entity leashed, Player player) {
        this.leashed = leashed;
        this.player = player;
    }

    public Entity getEntity() {
        return leashed;
    }

    public Player getPlayer() {
        return player;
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
