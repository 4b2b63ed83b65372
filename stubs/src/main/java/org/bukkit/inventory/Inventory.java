// Stand-in for the Paper API: a numbered set of item slots, owned by a holder.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;

public class Inventory implements Iterable<ItemStack> {

    private final InventoryHolder holder;
    private final InventoryType type;
    private final String title;
    private final ItemStack[] slots;
    private final List<Player> viewers = new java.util.concurrent.CopyOnWriteArrayList<>();
    private int maxStackSize = 99;

    public Inventory(InventoryHolder holder, int size, String title) {
        this(holder, InventoryType.CHEST, size, title);
    }

    public Inventory(InventoryHolder holder, int size, Component title) {
        this(holder, size, title == null ? "" : LegacyComponentSerializer.legacySection().serialize(title));
    }

    public Inventory(InventoryHolder holder, InventoryType type) {
        this(holder, type, type.getDefaultSize(), defaultTitle(type));
    }

    protected Inventory(InventoryHolder holder, InventoryType type, int size, String title) {
        if (type == InventoryType.CHEST && (size < 9 || size > 54 || size % 9 != 0)) {
            throw new IllegalArgumentException("Chest inventory size must be a multiple of 9 between 9 and 54: " + size);
        }
        this.holder = holder;
        this.type = type;
        this.title = title == null ? "" : title;
        this.slots = new ItemStack[size];
    }

    private static String defaultTitle(InventoryType type) {
        // The title is built from the constant's name, so a name like FOO_BAR becomes "Foo bar".
        // In Bukkit, each type carries its own default title, which need not match its name; the
        // workbench's is "Crafting".
        String name = type.name().toLowerCase(java.util.Locale.ROOT).replace('_', ' ');
        return Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }

    public InventoryHolder getHolder() {
        return holder;
    }

    public InventoryType getType() {
        return type;
    }

    /** The title the inventory was created with, colour codes as '§' sequences (stand-in helper). */
    public String getTitle() {
        return title;
    }

    public int getSize() {
        return slots.length;
    }

    public int getMaxStackSize() {
        return maxStackSize;
    }

    public List<Player> getViewers() {
        return new ArrayList<>(viewers);
    }

    /** Stand-in helper: called by the player when the inventory is opened or closed. */
    public void addViewer(Player player) {
        if (!viewers.contains(player)) {
            viewers.add(player);
        }
    }

    public void removeViewer(Player player) {
        viewers.remove(player);
    }

    /**
     * The stack in a slot, or null when empty. As on a real server it is the slot's own stack, so
     * changing its amount or meta changes the inventory; a stack brought to 0 empties the slot.
     */
    public synchronized ItemStack getItem(int index) {
        return slot(index);
    }

    /** The slot's stack, clearing a stack that has become empty through a live change. */
    private ItemStack slot(int index) {
        ItemStack item = slots[index];
        if (item != null && item.isEmpty()) {
            slots[index] = null;
            return null;
        }
        return item;
    }

    public synchronized void setItem(int index, ItemStack item) {
        slots[index] = item == null || item.getType().isAir() || item.getAmount() <= 0 ? null : item.clone();
    }

    /** The slots' own stacks (see getItem), null for empty slots. */
    public synchronized ItemStack[] getContents() {
        ItemStack[] contents = new ItemStack[slots.length];
        for (int i = 0; i < slots.length; i++) {
            contents[i] = slot(i);
        }
        return contents;
    }

    public synchronized void setContents(ItemStack[] items) {
        if (items.length > slots.length) {
            throw new IllegalArgumentException("Too many items: " + items.length + " > " + slots.length);
        }
        for (int i = 0; i < slots.length; i++) {
            setItem(i, i < items.length ? items[i] : null);
        }
    }

    /** The slots that hold ordinary items; all of them, except for a player's armour and off hand. */
    public ItemStack[] getStorageContents() {
        return getContents();
    }

    public void setStorageContents(ItemStack[] items) {
        setContents(items);
    }

    /** How many items of this kind one slot may hold here. */
    private int stackLimit(ItemStack item) {
        return Math.max(1, Math.min(item.getMaxStackSize(), maxStackSize));
    }

    /** Number of storage slots that addItem and removeItem work on. */
    protected int storageSize() {
        return slots.length;
    }

    /**
     * Adds the items, filling similar stacks first and then empty slots; returns what did not fit,
     * by the index of the argument.
     */
    public synchronized HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftovers = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i];
            if (item == null) {
                throw new IllegalArgumentException("Item cannot be null");
            }
            int remaining = item.getAmount();
            int limit = stackLimit(item);
            for (int slot = 0; slot < storageSize() && remaining > 0; slot++) {
                ItemStack current = slot(slot);
                if (current != null && current.isSimilar(item) && current.getAmount() < limit) {
                    int moved = Math.min(remaining, limit - current.getAmount());
                    current.setAmount(current.getAmount() + moved);
                    remaining -= moved;
                }
            }
            for (int slot = 0; slot < storageSize() && remaining > 0; slot++) {
                if (slot(slot) == null) {
                    int moved = Math.min(remaining, limit);
                    ItemStack placed = item.clone();
                    placed.setAmount(moved);
                    slots[slot] = placed;
                    remaining -= moved;
                }
            }
            if (remaining > 0) {
                ItemStack left = item.clone();
                left.setAmount(remaining);
                leftovers.put(i, left);
            }
        }
        return leftovers;
    }

    /** Removes as many similar items as each argument's amount; returns what could not be removed. */
    public synchronized HashMap<Integer, ItemStack> removeItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftovers = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i];
            int remaining = item.getAmount();
            for (int slot = 0; slot < slots.length && remaining > 0; slot++) {
                ItemStack current = slot(slot);
                if (current != null && current.isSimilar(item)) {
                    int taken = Math.min(remaining, current.getAmount());
                    current.setAmount(current.getAmount() - taken);
                    if (current.getAmount() <= 0) {
                        slots[slot] = null;
                    }
                    remaining -= taken;
                }
            }
            if (remaining > 0) {
                ItemStack left = item.clone();
                left.setAmount(remaining);
                leftovers.put(i, left);
            }
        }
        return leftovers;
    }

    public synchronized boolean contains(Material material) {
        return first(material) >= 0;
    }

    public synchronized boolean contains(Material material, int amount) {
        int total = 0;
        for (ItemStack item : getContents()) {
            if (item != null && item.getType() == material) {
                total += item.getAmount();
            }
        }
        return total >= amount;
    }

    /** True when a slot holds an equal stack (same amount too). */
    public synchronized boolean contains(ItemStack item) {
        for (ItemStack current : getContents()) {
            if (current != null && current.equals(item)) {
                return true;
            }
        }
        return false;
    }

    public synchronized HashMap<Integer, ItemStack> all(Material material) {
        HashMap<Integer, ItemStack> result = new HashMap<>();
        for (int slot = 0; slot < slots.length; slot++) {
            ItemStack current = slot(slot);
            if (current != null && current.getType() == material) {
                result.put(slot, current);
            }
        }
        return result;
    }

    public synchronized int first(Material material) {
        for (int slot = 0; slot < slots.length; slot++) {
            ItemStack current = slot(slot);
            if (current != null && current.getType() == material) {
                return slot;
            }
        }
        return -1;
    }

    public synchronized int first(ItemStack item) {
        for (int slot = 0; slot < slots.length; slot++) {
            ItemStack current = slot(slot);
            if (current != null && current.equals(item)) {
                return slot;
            }
        }
        return -1;
    }

    public synchronized boolean isEmpty() {
        for (ItemStack item : getContents()) {
            if (item != null) {
                return false;
            }
        }
        return true;
    }

    public synchronized void remove(Material material) {
        for (int slot = 0; slot < slots.length; slot++) {
            ItemStack current = slot(slot);
            if (current != null && current.getType() == material) {
                slots[slot] = null;
            }
        }
    }

    public synchronized void remove(ItemStack item) {
        for (int slot = 0; slot < slots.length; slot++) {
            ItemStack current = slot(slot);
            if (current != null && current.equals(item)) {
                slots[slot] = null;
            }
        }
    }

    public synchronized void clear(int index) {
        slots[index] = null;
    }

    public synchronized void clear() {
        Arrays.fill(slots, null);
    }

    @Override
    public ListIterator<ItemStack> iterator() {
        // Calling set on this iterator writes only into a snapshot array and leaves the slot
        // unchanged, unlike Bukkit's inventory iterator, whose set puts the item in the slot. The
        // elements are still the slots' own stacks, so changing their amount or meta does reach
        // the inventory.
        return Arrays.asList(getContents()).listIterator();
    }
}
