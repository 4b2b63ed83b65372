// Stand-in for the Paper API: what a living entity holds and wears.
package org.bukkit.inventory;

import java.util.EnumMap;
import java.util.Map;

import org.bukkit.Material;

public class EntityEquipment {

    private final Map<EquipmentSlot, ItemStack> items = new EnumMap<>(EquipmentSlot.class);
    private final PlayerInventory playerInventory;

    /** Equipment kept by the entity itself. */
    public EntityEquipment() {
        this(null);
    }

    /** A player's equipment, which is the player's inventory. */
    public EntityEquipment(PlayerInventory playerInventory) {
        this.playerInventory = playerInventory;
    }

    /** The item in the slot, the slot's own stack as on a real server; an empty slot gives an AIR stack. */
    public ItemStack getItem(EquipmentSlot slot) {
        if (playerInventory != null) {
            return playerInventory.getItem(slot);
        }
        ItemStack item = items.get(slot);
        // For entities other than players this returns the stored stack itself, so edits change
        // the equipment; Paper returns a copy.
        return item == null || item.isEmpty() ? new ItemStack(Material.AIR) : item;
    }

    public void setItem(EquipmentSlot slot, ItemStack item) {
        if (playerInventory != null) {
            playerInventory.setItem(slot, item);
            return;
        }
        if (item == null || item.getType().isAir()) {
            items.remove(slot);
        } else {
            items.put(slot, item.clone());
        }
    }

    public ItemStack getItemInMainHand() {
        return getItem(EquipmentSlot.HAND);
    }

    public void setItemInMainHand(ItemStack item) {
        setItem(EquipmentSlot.HAND, item);
    }

    public ItemStack getItemInOffHand() {
        return getItem(EquipmentSlot.OFF_HAND);
    }

    public void setItemInOffHand(ItemStack item) {
        setItem(EquipmentSlot.OFF_HAND, item);
    }

    public ItemStack getHelmet() {
        return getItem(EquipmentSlot.HEAD);
    }

    public void setHelmet(ItemStack item) {
        setItem(EquipmentSlot.HEAD, item);
    }

    public ItemStack getChestplate() {
        return getItem(EquipmentSlot.CHEST);
    }

    public void setChestplate(ItemStack item) {
        setItem(EquipmentSlot.CHEST, item);
    }

    public ItemStack getLeggings() {
        return getItem(EquipmentSlot.LEGS);
    }

    public void setLeggings(ItemStack item) {
        setItem(EquipmentSlot.LEGS, item);
    }

    public ItemStack getBoots() {
        return getItem(EquipmentSlot.FEET);
    }

    public void setBoots(ItemStack item) {
        setItem(EquipmentSlot.FEET, item);
    }

    /**
     * For a player this empties only the equipment slots; on Paper a player's equipment is the
     * whole player inventory, whose clear empties every slot.
     */
    public void clear() {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            if (playerInventory == null || slot != EquipmentSlot.BODY) {
                setItem(slot, null);
            }
        }
    }
}
