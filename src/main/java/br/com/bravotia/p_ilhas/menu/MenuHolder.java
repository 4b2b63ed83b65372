/*
 * Holds the state of one open menu: which menu it is, the viewing player, the page, a context map,
 * and the action strings bound to each slot. As an InventoryHolder it can be read back from a
 * Bukkit inventory, so a click can be traced to this state. getInventory returns null, so the
 * holder keeps no reference to its inventory.
 */
package br.com.bravotia.p_ilhas.menu;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public class MenuHolder implements InventoryHolder {

    private final String menuId;
    private final UUID player;
    private final int page;
    private final Map<String, String> context;
    /**
     * Filled slot by slot through setActions; actions(slot) returns null for any slot that was
     * never set.
     */
    private final Map<Integer, List<String>> actionsBySlot = new HashMap<>();

    public MenuHolder(String menuId, UUID player, int page, Map<String, String> context) {
        this.menuId = menuId;
        this.player = player;
        this.page = page;
        // The map is copied, so later changes by the caller do not reach this holder, and a null
        // context becomes an empty map.
        this.context = context == null ? new HashMap<>() : new HashMap<>(context);
    }

    public String menuId() {
        return menuId;
    }

    public UUID player() {
        return player;
    }

    public int page() {
        return page;
    }

    public Map<String, String> context() {
        return context;
    }

    public void setActions(int slot, List<String> actions) {
        actionsBySlot.put(slot, actions);
    }

    public List<String> actions(int slot) {
        return actionsBySlot.get(slot);
    }

    @Override
    public Inventory getInventory() {
        return null;
    }
}
