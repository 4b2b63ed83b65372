// Stand-in for the Paper API: whatever owns an inventory (a chest, a player, a plug-in's menu).
package org.bukkit.inventory;

public interface InventoryHolder {

    Inventory getInventory();
}
