package br.com.bravotia.p_ilhas.util;

import java.net.MalformedURLException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.profile.PlayerProfile;
import org.bukkit.profile.PlayerTextures;

/**
 * Fluent item factory for menus and starter chests. Name and lore translate '&' colour codes
 * themselves. Items without meta (AIR) ignore every meta setting.
 */
public class ItemBuilder {

    private static final Pattern TEXTURE_URL = Pattern.compile("\"url\"\\s*:\\s*\"([^\"]+)\"");

    private final ItemStack item;
    private final ItemMeta meta;

    public ItemBuilder(Material material) {
        this.item = new ItemStack(material);
        this.meta = item.getItemMeta();
    }

    public ItemBuilder name(String name) {
        if (meta != null) meta.setDisplayName(TextUtil.color(name));
        return this;
    }

    public ItemBuilder lore(List<String> lore) {
        if (meta != null) meta.setLore(lore.stream().map(TextUtil::color).toList());
        return this;
    }

    public ItemBuilder amount(int amount) {
        item.setAmount(amount);
        return this;
    }

    /**
     * Shows the enchantment glint without adding or listing an enchantment.
     */
    public ItemBuilder glow(boolean glow) {
        if (meta != null && glow) meta.setEnchantmentGlintOverride(true);
        return this;
    }

    /**
     * Null clears the custom model data.
     */
    public ItemBuilder customModelData(Integer customModelData) {
        if (meta != null) meta.setCustomModelData(customModelData);
        return this;
    }

    public ItemBuilder unbreakable(boolean unbreakable) {
        if (meta != null) meta.setUnbreakable(unbreakable);
        return this;
    }

    /**
     * Names are matched ignoring case and surrounding spaces; unknown names are skipped.
     */
    public ItemBuilder itemFlags(List<String> flags) {
        if (meta == null) return this;
        for (String flag : flags) {
            try { meta.addItemFlags(ItemFlag.valueOf(flag.trim().toUpperCase(Locale.ROOT))); }
            catch (IllegalArgumentException ignored) { }
        }
        return this;
    }

    public ItemBuilder enchants(Map<Enchantment, Integer> enchants) {
        enchants.forEach(this::enchant);
        return this;
    }

    /**
     * Levels above the vanilla maximum are kept.
     */
    public ItemBuilder enchant(Enchantment enchantment, int level) {
        if (meta != null) meta.addEnchant(enchantment, level, true);
        return this;
    }

    public ItemBuilder tag(NamespacedKey key, String value) {
        if (meta != null) meta.getPersistentDataContainer().set(key, PersistentDataType.STRING, value);
        return this;
    }

    /**
     * Only player heads take an owner.
     */
    public ItemBuilder skullOwnerName(String name) {
        if (meta instanceof SkullMeta skull) skull.setOwningPlayer(Bukkit.getOfflinePlayer(name));
        return this;
    }

    /**
     * Takes an encoded textures value and applies the skin URL inside it. Text that does not
     * decode to a skin URL is ignored. The same value always gives the same profile id, so equal
     * heads stack.
     */
    public ItemBuilder skullBase64(String base64) {
        if (!(meta instanceof SkullMeta skull)) return this;
        try {
            String json = new String(Base64.getDecoder().decode(base64.trim()), StandardCharsets.UTF_8);
            Matcher matcher = TEXTURE_URL.matcher(json.replace("\\/", "/"));
            if (!matcher.find()) return this;
            PlayerProfile profile = Bukkit.createPlayerProfile(UUID.nameUUIDFromBytes(base64.trim().getBytes(StandardCharsets.UTF_8)));
            PlayerTextures textures = profile.getTextures();
            textures.setSkin(URI.create(matcher.group(1)).toURL());
            profile.setTextures(textures);
            skull.setOwnerProfile(profile);
        } catch (IllegalArgumentException | MalformedURLException ignored) {
            // Not base64, or not a usable URL: the head keeps its default skin.
        }
        return this;
    }

    public ItemStack build() {
        if (meta != null) item.setItemMeta(meta);
        return item;
    }
}
