// Stand-in for the Paper API: a player empties a bucket against a block.
package org.bukkit.event.player;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;

public class PlayerBucketEmptyEvent extends PlayerBucketEvent {

    private static final HandlerList HANDLERS = new HandlerList();

    /**
     * Unlike Paper, this stub holds no target block or hand, so getBlock and getHand are absent.
     */
    public PlayerBucketEmptyEvent(Player who, Block blockClicked, BlockFace blockFace, Material bucket, ItemStack itemStack) {
        super(who, blockClicked, blockFace, bucket, itemStack);
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
