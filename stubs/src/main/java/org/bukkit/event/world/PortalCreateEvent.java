// Stand-in for the Paper API: a portal (or the End's entry platform) is about to be built.
package org.bukkit.event.world;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.World;
import org.bukkit.block.BlockState;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class PortalCreateEvent extends WorldEvent implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();

    /** Why the portal is built. */
    public enum CreateReason {
        FIRE,
        NETHER_PAIR,
        END_PLATFORM
    }

    private final List<BlockState> blocks;
    private final CreateReason reason;
    private boolean cancelled;

    public PortalCreateEvent(List<BlockState> blocks, World world, CreateReason reason) {
        super(world);
        this.blocks = new ArrayList<>(blocks);
        this.reason = reason;
    }

    /** The states the portal will set; listeners may remove some. */
    public List<BlockState> getBlocks() {
        return blocks;
    }

    public CreateReason getReason() {
        return reason;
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
