// Stand-in for the Paper API: the extra data of an item stack (name, lore, enchantments, flags ...).
package org.bukkit.inventory.meta;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataHolder;

/**
 * This stub uses Java serialization, whereas the API's ItemMeta is ConfigurationSerializable with
 * a serialize() map form, which this stub lacks.
 */
public class ItemMeta implements Cloneable, Serializable, PersistentDataHolder {

    private static final long serialVersionUID = 1L;

    private String displayName;
    private List<String> lore;
    private EnumSet<ItemFlag> itemFlags = EnumSet.noneOf(ItemFlag.class);
    private LinkedHashMap<Enchantment, Integer> enchants = new LinkedHashMap<>();
    private Integer customModelData;
    private boolean unbreakable;
    private Boolean enchantmentGlintOverride;
    private PersistentDataContainer persistentData = new PersistentDataContainer();

    public boolean hasDisplayName() {
        return displayName != null;
    }

    public String getDisplayName() {
        return displayName == null ? "" : displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public boolean hasLore() {
        return lore != null && !lore.isEmpty();
    }

    public List<String> getLore() {
        return lore == null ? null : new ArrayList<>(lore);
    }

    public void setLore(List<String> lore) {
        this.lore = lore == null || lore.isEmpty() ? null : new ArrayList<>(lore);
    }

    public void addItemFlags(ItemFlag... flags) {
        Collections.addAll(itemFlags, flags);
    }

    public boolean hasItemFlag(ItemFlag flag) {
        return itemFlags.contains(flag);
    }

    public Set<ItemFlag> getItemFlags() {
        return EnumSet.copyOf(itemFlags);
    }

    public boolean hasEnchants() {
        return !enchants.isEmpty();
    }

    public boolean hasEnchant(Enchantment enchantment) {
        return enchants.containsKey(enchantment);
    }

    public int getEnchantLevel(Enchantment enchantment) {
        return enchants.getOrDefault(enchantment, 0);
    }

    public Map<Enchantment, Integer> getEnchants() {
        return new LinkedHashMap<>(enchants);
    }

    /** Adds the enchantment; a level outside 1..max is kept only when the restriction is ignored. */
    public boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
        if (!ignoreLevelRestriction && (level < enchantment.getStartLevel() || level > enchantment.getMaxLevel())) {
            return false;
        }
        Integer previous = enchants.put(enchantment, level);
        return previous == null || previous != level;
    }

    public boolean removeEnchant(Enchantment enchantment) {
        return enchants.remove(enchantment) != null;
    }

    public boolean hasCustomModelData() {
        return customModelData != null;
    }

    public int getCustomModelData() {
        if (customModelData == null) {
            throw new IllegalStateException("The item has no custom model data");
        }
        return customModelData;
    }

    public void setCustomModelData(Integer customModelData) {
        this.customModelData = customModelData;
    }

    public boolean isUnbreakable() {
        return unbreakable;
    }

    public void setUnbreakable(boolean unbreakable) {
        this.unbreakable = unbreakable;
    }

    public boolean hasEnchantmentGlintOverride() {
        return enchantmentGlintOverride != null;
    }

    public Boolean getEnchantmentGlintOverride() {
        return enchantmentGlintOverride;
    }

    public void setEnchantmentGlintOverride(Boolean override) {
        this.enchantmentGlintOverride = override;
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return persistentData;
    }

    /** True when nothing is set, so an item with this meta is a plain item. */
    public boolean isEmpty() {
        return displayName == null && lore == null && itemFlags.isEmpty() && enchants.isEmpty() && customModelData == null
                && !unbreakable && enchantmentGlintOverride == null && persistentData.isEmpty();
    }

    @Override
    @SuppressWarnings("unchecked")
    public ItemMeta clone() {
        try {
            ItemMeta copy = (ItemMeta) super.clone();
            copy.lore = lore == null ? null : new ArrayList<>(lore);
            copy.itemFlags = EnumSet.copyOf(itemFlags);
            copy.enchants = (LinkedHashMap<Enchantment, Integer>) enchants.clone();
            copy.persistentData = persistentData.copy();
            return copy;
        } catch (CloneNotSupportedException exception) {
            throw new AssertionError(exception);
        }
    }

    @Override
    public boolean equals(Object other) {
        if (other == null || other.getClass() != getClass()) {
            return false;
        }
        ItemMeta that = (ItemMeta) other;
        return Objects.equals(displayName, that.displayName) && Objects.equals(lore, that.lore) && itemFlags.equals(that.itemFlags)
                && enchants.equals(that.enchants) && Objects.equals(customModelData, that.customModelData) && unbreakable == that.unbreakable
                && Objects.equals(enchantmentGlintOverride, that.enchantmentGlintOverride) && persistentData.equals(that.persistentData);
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayName, lore, itemFlags, enchants, customModelData, unbreakable, enchantmentGlintOverride, persistentData);
    }
}
