// Stand-in for the Paper API: a player clicks in an open inventory view.
package org.bukkit.event.inventory;

import org.bukkit.event.HandlerList;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends InventoryInteractEvent {

    private static final HandlerList HANDLERS = new HandlerList();

    private final InventoryType.SlotType slotType;
    private final int rawSlot;
    private final ClickType click;
    private final InventoryAction action;
    private final int hotbarKey;

    /**
     * rawSlot numbers the whole view: the top inventory first, then the bottom (player) one;
     * a click outside the window has a negative raw slot and SlotType.OUTSIDE.
     */
    public InventoryClickEvent(InventoryView view, InventoryType.SlotType type, int rawSlot, ClickType click, InventoryAction action) {
        this(view, type, rawSlot, click, action, -1);
    }

    /** hotbarKey is the number key (0-8) of a NUMBER_KEY click. */
    public InventoryClickEvent(InventoryView view, InventoryType.SlotType type, int rawSlot, ClickType click, InventoryAction action, int hotbarKey) {
        super(view);
        this.slotType = type;
        this.rawSlot = rawSlot;
        this.click = click;
        this.action = action;
        this.hotbarKey = hotbarKey;
    }

    public InventoryType.SlotType getSlotType() {
        return slotType;
    }

    public int getRawSlot() {
        return rawSlot;
    }

    /** The slot index inside the clicked inventory. */
    public int getSlot() {
        return getView().convertSlot(rawSlot);
    }

    /** The inventory that holds the clicked slot, or null for a click outside the window. */
    public Inventory getClickedInventory() {
        return rawSlot < 0 ? null : getView().getInventory(rawSlot);
    }

    public ClickType getClick() {
        return click;
    }

    public InventoryAction getAction() {
        return action;
    }

    /** The number key pressed (0-8), or -1 when the click was not a NUMBER_KEY click. */
    public int getHotbarButton() {
        return hotbarKey;
    }

    public boolean isLeftClick() {
        return click.isLeftClick();
    }

    public boolean isRightClick() {
        return click.isRightClick();
    }

    public boolean isShiftClick() {
        return click.isShiftClick();
    }

    /** The item in the clicked slot, or null for a click outside the window. */
    public ItemStack getCurrentItem() {
        Inventory clicked = getClickedInventory();
        return clicked == null ? null : clicked.getItem(getSlot());
    }

    public void setCurrentItem(ItemStack item) {
        Inventory clicked = getClickedInventory();
        if (clicked != null) {
            clicked.setItem(getSlot(), item);
        }
    }

    /** The item the player holds on the cursor. */
    public ItemStack getCursor() {
        return getView().getCursor();
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
