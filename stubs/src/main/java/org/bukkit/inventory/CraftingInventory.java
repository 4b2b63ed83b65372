// Stand-in for the Paper API: a crafting grid: slot 0 is the result, the others the matrix.
package org.bukkit.inventory;

import org.bukkit.event.inventory.InventoryType;

public class CraftingInventory extends Inventory {

    public CraftingInventory(InventoryHolder holder, InventoryType type) {
        super(holder, type);
    }

    public ItemStack[] getMatrix() {
        ItemStack[] matrix = new ItemStack[getSize() - 1];
        for (int i = 1; i < getSize(); i++) {
            matrix[i - 1] = getItem(i);
        }
        return matrix;
    }
}
