// Stand-in for the Paper API: a player takes smelted items out of a furnace.
package org.bukkit.event.inventory;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.block.BlockEvent;

/**
 * Unlike the Paper class, which extends BlockExpEvent and carries the experience dropped, this
 * stub holds no experience value.
 */
public class FurnaceExtractEvent extends BlockEvent {

    private static final HandlerList HANDLERS = new HandlerList();

    private final Player player;
    private final Material itemType;
    private final int itemAmount;

    public FurnaceExtractEvent(Player player, Block furnace, Material itemType, int itemAmount) {
        super(furnace);
        this.player = player;
        this.itemType = itemType;
        this.itemAmount = itemAmount;
    }

    public Player getPlayer() {
        return player;
    }

    public Material getItemType() {
        return itemType;
    }

    public int getItemAmount() {
        return itemAmount;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
