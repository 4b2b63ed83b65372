// Stand-in for the Paper API: base of the piston events; the piston is the event's block.
package org.bukkit.event.block;

import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.event.Cancellable;

public abstract class BlockPistonEvent extends BlockEvent implements Cancellable {

    private final List<Block> blocks;
    private final BlockFace direction;
    private boolean cancelled;

    public BlockPistonEvent(Block piston, List<Block> blocks, BlockFace direction) {
        super(piston);
        this.blocks = List.copyOf(blocks);
        this.direction = direction;
    }

    /** The blocks the piston moves. */
    public List<Block> getBlocks() {
        return blocks;
    }

    /** The direction the moved blocks travel. */
    public BlockFace getDirection() {
        return direction;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }
}
