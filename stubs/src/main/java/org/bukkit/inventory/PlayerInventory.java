// Stand-in for the Paper API: a player's inventory: 36 storage slots (0-8 the hotbar), 4 armour slots and the off hand.
package org.bukkit.inventory;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;

public class PlayerInventory extends Inventory {

    private static final int STORAGE = 36;
    private static final int BOOTS = 36;
    private static final int OFF_HAND = 40;

    private int heldItemSlot;

    public PlayerInventory(Player holder) {
        super(holder, InventoryType.PLAYER, 41, "Inventory");
    }

    @Override
    public Player getHolder() {
        return (Player) super.getHolder();
    }

    @Override
    protected int storageSize() {
        return STORAGE;
    }

    @Override
    public ItemStack[] getStorageContents() {
        ItemStack[] all = getContents();
        ItemStack[] storage = new ItemStack[STORAGE];
        System.arraycopy(all, 0, storage, 0, STORAGE);
        return storage;
    }

    @Override
    public void setStorageContents(ItemStack[] items) {
        if (items.length > STORAGE) {
            throw new IllegalArgumentException("Too many storage items: " + items.length);
        }
        for (int i = 0; i < STORAGE; i++) {
            setItem(i, i < items.length ? items[i] : null);
        }
    }

    /** Boots, leggings, chestplate, helmet. */
    public ItemStack[] getArmorContents() {
        ItemStack[] armour = new ItemStack[4];
        for (int i = 0; i < 4; i++) {
            armour[i] = getItem(BOOTS + i);
        }
        return armour;
    }

    public void setArmorContents(ItemStack[] items) {
        if (items.length > 4) {
            throw new IllegalArgumentException("Too many armour items: " + items.length);
        }
        for (int i = 0; i < 4; i++) {
            setItem(BOOTS + i, i < items.length ? items[i] : null);
        }
    }

    public ItemStack getHelmet() {
        return getItem(BOOTS + 3);
    }

    public void setHelmet(ItemStack item) {
        setItem(BOOTS + 3, item);
    }

    public ItemStack getChestplate() {
        return getItem(BOOTS + 2);
    }

    public void setChestplate(ItemStack item) {
        setItem(BOOTS + 2, item);
    }

    public ItemStack getLeggings() {
        return getItem(BOOTS + 1);
    }

    public void setLeggings(ItemStack item) {
        setItem(BOOTS + 1, item);
    }

    public ItemStack getBoots() {
        return getItem(BOOTS);
    }

    public void setBoots(ItemStack item) {
        setItem(BOOTS, item);
    }

    public int getHeldItemSlot() {
        return heldItemSlot;
    }

    /**
     * The held slot is only a field in this stub, whereas the server's player inventory also sends
     * the new selection to the player's client.
     */
    public void setHeldItemSlot(int slot) {
        if (slot < 0 || slot > 8) {
            throw new IllegalArgumentException("Slot is not between 0 and 8 inclusive");
        }
        this.heldItemSlot = slot;
    }

    /** The item in the main hand (the slot's own stack, see getItem); an empty hand gives an AIR stack, never null. */
    public ItemStack getItemInMainHand() {
        ItemStack item = getItem(heldItemSlot);
        return item == null ? new ItemStack(org.bukkit.Material.AIR) : item;
    }

    public void setItemInMainHand(ItemStack item) {
        setItem(heldItemSlot, item);
    }

    public ItemStack getItemInOffHand() {
        ItemStack item = getItem(OFF_HAND);
        return item == null ? new ItemStack(org.bukkit.Material.AIR) : item;
    }

    public void setItemInOffHand(ItemStack item) {
        setItem(OFF_HAND, item);
    }

    public ItemStack getItem(EquipmentSlot slot) {
        return switch (slot) {
            case HAND -> getItemInMainHand();
            case OFF_HAND -> getItemInOffHand();
            case FEET -> orAir(getBoots());
            case LEGS -> orAir(getLeggings());
            case CHEST -> orAir(getChestplate());
            case HEAD -> orAir(getHelmet());
            case BODY -> new ItemStack(org.bukkit.Material.AIR);
        };
    }

    public void setItem(EquipmentSlot slot, ItemStack item) {
        switch (slot) {
            case HAND -> setItemInMainHand(item);
            case OFF_HAND -> setItemInOffHand(item);
            case FEET -> setBoots(item);
            case LEGS -> setLeggings(item);
            case CHEST -> setChestplate(item);
            case HEAD -> setHelmet(item);
            case BODY -> throw new IllegalArgumentException("Players have no body slot");
        }
    }

    private static ItemStack orAir(ItemStack item) {
        return item == null ? new ItemStack(org.bukkit.Material.AIR) : item;
    }
}
