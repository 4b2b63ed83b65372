// Stand-in for the Paper API: a stack of items of one type, with its meta.
package org.bukkit.inventory;

import java.io.Serializable;
import java.util.Map;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.persistence.PersistentDataContainer;

public class ItemStack implements Cloneable, Serializable {

    private static final long serialVersionUID = 1L;

    private Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = Objects.requireNonNull(type, "type");
        this.amount = amount;
    }

    public ItemStack(ItemStack other) {
        this.type = other.type;
        this.amount = other.amount;
        this.meta = other.meta == null ? null : other.meta.clone();
    }

    /** The meta class an item of this type uses; null for air, which has none. */
    private static ItemMeta newMeta(Material type) {
        // Only three meta classes exist here. Paper gives many kinds of item their own meta class
        // (potions, books, banners, leather armour), so a cast to one of those fails on these
        // stacks.
        if (type.isAir()) {
            return null;
        }
        if (type == Material.PLAYER_HEAD) {
            return new SkullMeta();
        }
        if (type.getMaxDurability() > 0) {
            return new Damageable();
        }
        return new ItemMeta();
    }

    public Material getType() {
        return type;
    }

    /** Changes the type; meta that the new type cannot carry is dropped. */
    public void setType(Material type) {
        this.type = Objects.requireNonNull(type, "type");
        if (meta != null) {
            ItemMeta fresh = newMeta(type);
            if (fresh == null || fresh.getClass() != meta.getClass()) {
                meta = null;
            }
        }
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public ItemStack add(int amount) {
        this.amount += amount;
        return this;
    }

    public ItemStack subtract(int amount) {
        this.amount -= amount;
        return this;
    }

    public int getMaxStackSize() {
        return type.getMaxStackSize();
    }

    /** True for air or an amount of 0 or less. */
    public boolean isEmpty() {
        return type.isAir() || amount <= 0;
    }

    /** A copy of the meta to change and give back with setItemMeta; null for air. */
    public ItemMeta getItemMeta() {
        if (meta != null) {
            return meta.clone();
        }
        return newMeta(type);
    }

    public boolean hasItemMeta() {
        return meta != null && !meta.isEmpty();
    }

    /** Sets the meta (a copy of it); false when the type cannot carry that kind of meta. */
    public boolean setItemMeta(ItemMeta itemMeta) {
        if (itemMeta == null) {
            meta = null;
            return true;
        }
        ItemMeta fresh = newMeta(type);
        if (fresh == null || !fresh.getClass().isInstance(itemMeta)) {
            return false;
        }
        meta = itemMeta.clone();
        return true;
    }

    public PersistentDataContainer getPersistentDataContainer() {
        ItemMeta current = getItemMeta();
        return current == null ? new PersistentDataContainer() : current.getPersistentDataContainer();
    }

    public boolean containsEnchantment(Enchantment enchantment) {
        return meta != null && meta.hasEnchant(enchantment);
    }

    public int getEnchantmentLevel(Enchantment enchantment) {
        return meta == null ? 0 : meta.getEnchantLevel(enchantment);
    }

    public void addUnsafeEnchantment(Enchantment enchantment, int level) {
        ItemMeta current = getItemMeta();
        if (current == null) {
            throw new IllegalArgumentException("Air cannot be enchanted");
        }
        current.addEnchant(enchantment, level, true);
        meta = current;
    }

    /** Same type and meta, whatever the amount. */
    public boolean isSimilar(ItemStack other) {
        if (other == null) {
            return false;
        }
        if (other == this) {
            return true;
        }
        return type == other.type && Objects.equals(comparableMeta(), other.comparableMeta());
    }

    private ItemMeta comparableMeta() {
        return meta == null || meta.isEmpty() ? null : meta;
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            copy.meta = meta == null ? null : meta.clone();
            return copy;
        } catch (CloneNotSupportedException exception) {
            throw new AssertionError(exception);
        }
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ItemStack that && amount == that.amount && isSimilar(that);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, amount, comparableMeta());
    }

    @Override
    public String toString() {
        return "ItemStack{" + type + " x " + amount + (hasItemMeta() ? ", " + meta.getClass().getSimpleName() : "") + "}";
    }
}
