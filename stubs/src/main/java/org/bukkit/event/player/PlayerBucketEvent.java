// Stand-in for the Paper API: base of the bucket events; the clicked block and face, the bucket used.
package org.bukkit.event.player;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.ItemStack;

public abstract class PlayerBucketEvent extends PlayerEvent implements Cancellable {

    private final Block blockClicked;
    private final BlockFace blockFace;
    private final Material bucket;
    private final ItemStack itemStack;
    private boolean cancelled;

    /** itemStack is the item the player holds afterwards (a filled or emptied bucket). */
    public PlayerBucketEvent(Player who, Block blockClicked, BlockFace blockFace, Material bucket, ItemStack itemStack) {
        super(who);
        this.blockClicked = blockClicked;
        this.blockFace = blockFace;
        this.bucket = bucket;
        this.itemStack = itemStack;
    }

    public Block getBlockClicked() {
        return blockClicked;
    }

    public BlockFace getBlockFace() {
        return blockFace;
    }

    /** The bucket material in the player's hand when the event fired. */
    public Material getBucket() {
        return bucket;
    }

    public ItemStack getItemStack() {
        return itemStack;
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
