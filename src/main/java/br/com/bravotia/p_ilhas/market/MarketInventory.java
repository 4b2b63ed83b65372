/*
 * Static helpers that count, remove and add items matching a template in an inventory's storage
 * contents. Matching always uses isSimilar, which compares item data but not stack size.
 * removeMatching walks slots in order and writes changes back through setItem. addExact first asks
 * capacityFor whether the full amount fits, then adds it in chunks no larger than the template's
 * maximum stack size.
 */
package br.com.bravotia.p_ilhas.market;

import java.util.Map;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public final class MarketInventory {
    private MarketInventory() {
    }

    public static int countMatching(Inventory inventory, ItemStack template) {
        if (inventory == null || template == null) {
            return 0;
        }
        int total = 0;
        // Sums the amounts of every similar stack; null slots and other items are skipped.
        for (ItemStack item : inventory.getStorageContents()) {
            if (item != null && item.isSimilar(template)) {
                total += item.getAmount();
            }
        }
        return total;
    }

    /**
     * Returns how many items were actually removed, which is less than requested when too few are
     * present. For example, asking for 40 with matching stacks of 32 and 16 clears the first slot,
     * leaves 8 in the second and returns 40.
     */
    public static int removeMatching(Inventory inventory, ItemStack template, int requested) {
        if (inventory == null || template == null || requested <= 0) {
            return 0;
        }
        int remaining = requested;
        ItemStack[] contents = inventory.getStorageContents();
        for (int slot = 0; slot < contents.length && remaining > 0; slot++) {
            ItemStack item = contents[slot];
            if (item == null || !item.isSimilar(template)) {
                continue;
            }
            int take = Math.min(item.getAmount(), remaining);
            if (take >= item.getAmount()) {
                inventory.setItem(slot, null);
            } else {
                // A clone receives the reduced amount and is written back with setItem, so the
                // change takes effect without editing the array element in place.
                ItemStack updated = item.clone();
                updated.setAmount(item.getAmount() - take);
                inventory.setItem(slot, updated);
            }
            remaining -= take;
        }
        return requested - remaining;
    }

    /**
     * Empty or air slots count as one full template stack each, and similar stacks add their free
     * room capped by the template's maximum. With a maximum of 64, one empty slot plus a similar
     * stack of 50 gives 64 + 14 = 78.
     */
    public static int capacityFor(Inventory inventory, ItemStack template) {
        if (inventory == null || template == null) {
            return 0;
        }
        int max = Math.max(1, template.getMaxStackSize());
        int capacity = 0;
        for (ItemStack item : inventory.getStorageContents()) {
            if (item == null || item.getType().isAir()) {
                capacity += max;
                continue;
            }
            if (item.isSimilar(template)) {
                capacity += Math.max(0, Math.min(max, item.getMaxStackSize()) - item.getAmount());
            }
        }
        return capacity;
    }

    public static boolean addExact(Inventory inventory, ItemStack template, int amount) {
        if (inventory == null || template == null || amount <= 0) {
            // A non-positive amount counts as success with nothing added, while a null inventory
            // or template with a positive amount returns false.
            return amount <= 0;
        }
        if (capacityFor(inventory, template) < amount) {
            return false;
        }
        int max = Math.max(1, template.getMaxStackSize());
        int remaining = amount;
        // Each pass adds at most one full stack; if addItem reports leftovers the method returns
        // false, and items added in earlier passes remain in the inventory.
        while (remaining > 0) {
            int toAdd = Math.min(max, remaining);
            ItemStack stack = template.clone();
            stack.setAmount(toAdd);
            Map<Integer, ItemStack> leftovers = inventory.addItem(stack);
            if (!leftovers.isEmpty()) {
                return false;
            }
            remaining -= toAdd;
        }
        return true;
    }
}
