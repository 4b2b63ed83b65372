// Stand-in for the Paper API: a player enchants an item at an enchanting table.
package org.bukkit.event.enchantment;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.inventory.InventoryEvent;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/**
 * Unlike Bukkit's event, this stub holds no experience level cost or enchantments to add, so
 * getExpLevelCost and getEnchantsToAdd are absent.
 */
public class EnchantItemEvent extends InventoryEvent implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();

    private final Player enchanter;
    private final Block table;
    private final ItemStack item;
    private boolean cancelled;

    public EnchantItemEvent(Player enchanter, InventoryView view, Block table, ItemStack item) {
        super(view);
        this.enchanter = enchanter;
        this.table = table;
        this.item = item;
    }

    public Player getEnchanter() {
        return enchanter;
    }

    public Block getEnchantBlock() {
        return table;
    }

    public ItemStack getItem() {
        return item;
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
