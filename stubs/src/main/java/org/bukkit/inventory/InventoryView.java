// Stand-in for the Paper API: an open window: the top inventory above the player's own, and the cursor.
package org.bukkit.inventory;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;

public class InventoryView {

    public static final int OUTSIDE = -999;

    private final Inventory top;
    private final Inventory bottom;
    private final Player player;
    private final String title;
    private ItemStack cursor;

    public InventoryView(Inventory top, Inventory bottom, Player player, String title) {
        this.top = top;
        this.bottom = bottom;
        this.player = player;
        this.title = title;
    }

    public Inventory getTopInventory() {
        return top;
    }

    public Inventory getBottomInventory() {
        return bottom;
    }

    public Player getPlayer() {
        return player;
    }

    public InventoryType getType() {
        return top.getType();
    }

    public String getTitle() {
        return title;
    }

    public ItemStack getCursor() {
        return cursor == null ? new ItemStack(org.bukkit.Material.AIR) : cursor.clone();
    }

    public void setCursor(ItemStack item) {
        this.cursor = item == null || item.getType().isAir() ? null : item.clone();
    }

    /** Slots of the whole view: the top inventory's first, then the player's. */
    public int countSlots() {
        return top.getSize() + bottom.getSize();
    }

    /** The inventory a raw slot of the view belongs to; null outside the window. */
    public Inventory getInventory(int rawSlot) {
        if (rawSlot == OUTSIDE || rawSlot < 0 || rawSlot >= countSlots()) {
            return null;
        }
        return rawSlot < top.getSize() ? top : bottom;
    }

    /** The index inside its own inventory of a raw slot of the view. */
    public int convertSlot(int rawSlot) {
        return rawSlot < top.getSize() ? rawSlot : rawSlot - top.getSize();
    }

    public ItemStack getItem(int rawSlot) {
        Inventory inventory = getInventory(rawSlot);
        return inventory == null ? null : inventory.getItem(convertSlot(rawSlot));
    }

    public void setItem(int rawSlot, ItemStack item) {
        Inventory inventory = getInventory(rawSlot);
        if (inventory != null) {
            inventory.setItem(convertSlot(rawSlot), item);
        }
    }

    public void close() {
        player.closeInventory();
    }
}
