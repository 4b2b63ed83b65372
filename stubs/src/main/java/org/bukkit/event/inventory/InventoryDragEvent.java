// Stand-in for the Paper API: a player drags items over several slots of a view.
package org.bukkit.event.inventory;

import java.util.Map;

import org.bukkit.event.HandlerList;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryDragEvent extends InventoryInteractEvent {

    private static final HandlerList HANDLERS = new HandlerList();

    private final Map<Integer, ItemStack> newItems;

    /** newItems maps each raw slot of the drag to the item it will hold. */
    public InventoryDragEvent(InventoryView view, Map<Integer, ItemStack> newItems) {
        super(view);
        this.newItems = Map.copyOf(newItems);
    }

    public Map<Integer, ItemStack> getNewItems() {
        return newItems;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
