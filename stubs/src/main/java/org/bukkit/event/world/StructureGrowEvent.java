// Stand-in for the Paper API: a sapling or fungus grows into a structure (tree, huge mushroom).
package org.bukkit.event.world;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.block.BlockState;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class StructureGrowEvent extends WorldEvent implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();

    private final Location location;
    private final List<BlockState> blocks;
    private boolean cancelled;

    public StructureGrowEvent(Location location, List<BlockState> blocks) {
        super(location.getWorld());
        this.location = location;
        this.blocks = new ArrayList<>(blocks);
    }

    /** Where the sapling or fungus stood. */
    public Location getLocation() {
        return location;
    }

    /** The states the structure will set; listeners may remove some. */
    public List<BlockState> getBlocks() {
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
