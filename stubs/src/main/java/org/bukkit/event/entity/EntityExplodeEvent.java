// Stand-in for the Paper API: an entity explodes; blockList holds the blocks it will destroy.
package org.bukkit.event.entity;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class EntityExplodeEvent extends EntityEvent implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();

    private final Location location;
    private final List<Block> blocks;
    private boolean cancelled;

    public EntityExplodeEvent(Entity what, Location location, List<Block> blocks) {
        super(what);
        this.location = location;
        this.blocks = new ArrayList<>(blocks);
    }

    public Location getLocation() {
        return location;
    }

    /** The live, mutable list: blocks removed from it are spared. */
    public List<Block> blockList() {
        return blocks;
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
