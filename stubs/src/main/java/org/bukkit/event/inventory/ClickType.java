// Stand-in for the Paper API: which mouse button or key made an inventory click.
package org.bukkit.event.inventory;

public enum ClickType {
    LEFT(true, false, false, false, false),
    SHIFT_LEFT(true, false, true, false, false),
    RIGHT(false, true, false, false, false),
    SHIFT_RIGHT(false, true, true, false, false),
    WINDOW_BORDER_LEFT(true, false, false, false, false),
    WINDOW_BORDER_RIGHT(false, true, false, false, false),
    MIDDLE(false, false, false, false, true),
    NUMBER_KEY(false, false, false, true, false),
    DOUBLE_CLICK(true, false, false, false, false),
    DROP(false, false, false, true, false),
    CONTROL_DROP(false, false, false, true, false),
    CREATIVE(false, false, false, false, true),
    SWAP_OFFHAND(false, false, false, true, false),
    UNKNOWN(false, false, false, false, false);

    private final boolean left;
    private final boolean right;
    private final boolean shift;
    private final boolean keyboard;
    private final boolean creative;

    ClickType(boolean left, boolean right, boolean shift, boolean keyboard, boolean creative) {
        this.left = left;
        this.right = right;
        this.shift = shift;
        this.keyboard = keyboard;
        this.creative = creative;
    }

    public boolean isLeftClick() {
        return left;
    }

    public boolean isRightClick() {
        return right;
    }

    public boolean isShiftClick() {
        return shift;
    }

    /** A click made with a keyboard key (number, drop, swap) rather than the mouse. */
    public boolean isKeyboardClick() {
        return keyboard;
    }

    /** A click that only does something in creative mode (middle click, creative inventory). */
    public boolean isCreativeAction() {
        return creative;
    }
}
