// Stand-in for the Paper API: a piston retracts; getBlocks holds the blocks it moves.
package org.bukkit.event.block;

import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.event.HandlerList;

public class BlockPistonRetractEvent extends BlockPistonEvent {

    private static final HandlerList HANDLERS = new HandlerList();

    public BlockPistonRetractEvent(Block piston, List<Block> blocks, BlockFace direction) {
        super(piston, blocks, direction);
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
