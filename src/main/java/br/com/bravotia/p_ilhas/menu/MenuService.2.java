package br.com.bravotia.p_ilhas.menu;

import br.com.bravotia.p_ilhas.P_Ilhas;
import br.com.bravotia.p_ilhas.island.Island;
import br.com.bravotia.p_ilhas.util.ItemBuilder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class MenuService {

    private final P_Ilhas plugin;

    /**
     * Item ids that renderDynamicItems uses itself. They are compared after lowercasing, so the
     * ids here must stay lowercase.
     */
    private static final Set<String> RESERVED_DYNAMIC_ITEM_IDS = Set.of(
            "content",
            "entry",
            "empty",
            "empty_item",
            "previous",
            "next"
    );

    private void renderStaticItems(Player player, Island island, Inventory inventory, MenuHolder holder, ConfigurationSection config, Map<String, String> placeholders) {
        ConfigurationSection items = config.getConfigurationSection("items");
        ConfigurationSection dynamic = config.getConfigurationSection("dynamic");
        if (items == null) return;
        List<String> itemIds = new ArrayList<>(items.getKeys(false));
        // Lower priorities render first, so later items overwrite them; "filler" defaults to the bottom.
        itemIds.sort((left, right) -> {
            ConfigurationSection leftSection = items.getConfigurationSection(left);
            ConfigurationSection rightSection = items.getConfigurationSection(right);
            int leftPriority = leftSection == null ? 0 : leftSection.getInt("render_priority", left.equalsIgnoreCase("filler") ? -100 : 0);
            int rightPriority = rightSection == null ? 0 : rightSection.getInt("render_priority", right.equalsIgnoreCase("filler") ? -100 : 0);
            return Integer.compare(leftPriority, rightPriority);
        });
        for (String itemId : itemIds) {
            ConfigurationSection section = items.getConfigurationSection(itemId);
            if (section == null || !section.getBoolean("enabled", true)) continue;
            if (section.getBoolean("dynamic_template", false)) continue;
            // With a "dynamic" section present, these ids are drawn by renderDynamicItems as
            // content, empty-state or pager buttons, so static rendering skips them. Without one
            // they render like any other item.
            if (dynamic != null && RESERVED_DYNAMIC_ITEM_IDS.contains(itemId.toLowerCase(Locale.ROOT))) continue;
            if (!canView(player, island, section)) continue;
            if (!canViewContextualItem(player, island, holder, itemId)) continue;
            List<Integer> slots = readSlots(section);
            if (slots.isEmpty()) continue;
            ItemStack item = buildItem(player, itemId, section, placeholders);
            if (item == null) continue;
            // Actions are resolved once and the same list is used for every slot of this item.
            List<String> actions = canClick(player, island, section) ? applyRaw(player, section.getStringList("actions"), placeholders) : List.of();
            for (int slot : slots) {
                if (slot >= 0 && slot < inventory.getSize()) {
                    inventory.setItem(slot, item);
                    holder.setActions(slot, actions);
                } else {
                    plugin.getLogger().warning("Menu '" + holder.menuId() + "' possui slot invalido para item '" + itemId + "': " + slot);
                }
            }
        }
    }

    private void renderDynamicItems(Player player, Island island, Inventory inventory, MenuHolder holder, ConfigurationSection config, Map<String, String> placeholders, List<MenuEntry> entries, List<Integer> contentSlots, int currentPage, int pages) {
        ConfigurationSection dynamic = config.getConfigurationSection("dynamic");
        // Without content slots nothing dynamic is drawn, not even the empty state or the pager
        // buttons.
        if (dynamic == null || contentSlots.isEmpty()) return;
        int pageSize = contentSlots.size();
        ConfigurationSection items = config.getConfigurationSection("items");
        ConfigurationSection templates = config.getConfigurationSection("templates");
        if (entries.isEmpty()) {
            // By default the empty-state item goes in the first content slot.
            int emptySlot = dynamic.getInt("empty_slot", contentSlots.get(0));
            renderEmptyState(player, island, inventory, holder, items, emptySlot, placeholders);
            return;
        }
        // Entries are paged by the number of content slots. For example, page 2 with 7 slots
        // starts at entry 14. A page past the end renders no entries.
        int start = currentPage * pageSize;
        for (int index = 0; index < pageSize && start + index < entries.size(); index++) {
            int slot = contentSlots.get(index);
            MenuEntry entry = entries.get(start + index);
            // Each entry gets its own copy so its placeholders don't carry into the next one.
            // Entry placeholders override the shared ones, and the fixed entry_* keys below
            // override both.
            Map<String, String> merged = new HashMap<>(placeholders);
            merged.putAll(entry.placeholders);
            // entry_index counts from zero and entry_position from one.
            merged.put("entry_index", String.valueOf(start + index));
            merged.put("entry_position", String.valueOf(start + index + 1));
            merged.put("entry_material", entry.material == null ? "STONE" : entry.material.name());
            merged.put("entry_name", entry.name == null ? "" : entry.name);
            merged.put("entry_lore", entry.lore == null ? "" : String.join("\n", entry.lore));
            merged.put("entry_amount", String.valueOf(entry.amount));
            merged.put("entry_glow", String.valueOf(entry.glow));
            merged.put("entry_template", entry.templateId == null ? "" : entry.templateId);

            // An entry's item_id placeholder selects a template before its templateId does.
            ConfigurationSection template = resolveTemplate(items, templates, entry.templateId, entry.placeholders.get("item_id"));
            // A hidden entry still uses up its slot and index, so that slot stays empty instead of
            // taking the next entry.
            if (template != null && !canView(player, island, template)) continue;
            ItemStack item = buildDynamicItem(player, entry, template, merged);
            if (item == null || slot < 0 || slot >= inventory.getSize()) {
                if (slot < 0 || slot >= inventory.getSize()) plugin.getLogger().warning("Menu '" + holder.menuId() + "' possui content slot invalido: " + slot);
                continue;
            }
            inventory.setItem(slot, item);
            // A template the player can't click gives no actions. With no template, the entry's
            // own actions apply.
            holder.setActions(slot, template != null && !canClick(player, island, template) ? List.of() : resolveActions(player, entry, template, merged));
        }
        int previousSlot = dynamic.getInt("previous_slot", -1);
        int nextSlot = dynamic.getInt("next_slot", -1);
        // A pager slot of -1 (the default) turns that button off. Each button only appears when
        // its target page exists.
        if (previousSlot >= 0 && currentPage > 0) setPagerItem(player, island, inventory, holder, items, "previous", previousSlot, currentPage - 1, placeholders);
        if (nextSlot >= 0 && currentPage + 1 < pages) setPagerItem(player, island, inventory, holder, items, "next", nextSlot, currentPage + 1, placeholders);
    }

    private void renderEmptyState(Player player, Island island, Inventory inventory, MenuHolder holder, ConfigurationSection items, int slot, Map<String, String> placeholders) {
        if (items == null || slot < 0 || slot >= inventory.getSize()) return;
        ConfigurationSection empty = Optional.ofNullable(items.getConfigurationSection("empty"))
                .orElse(Optional.ofNullable(items.getConfigurationSection("empty_item")).orElse(null));
        if (empty == null || !empty.getBoolean("enabled", true) || !canView(player, island, empty)) return;
        // The item is built under the id "empty" whichever of the two sections was found.
        ItemStack item = buildItem(player, "empty", empty, placeholders);
        if (item == null) return;
        inventory.setItem(slot, item);
        holder.setActions(slot, canClick(player, island, empty) ? applyRaw(player, empty.getStringList("actions"), placeholders) : List.of());
    }

    /**
     * Resolution order is templates.<itemId>, then templates.<templateId>, then items.content,
     * then items.entry. Null means the entry is built without a template.
     */
    private ConfigurationSection resolveTemplate(ConfigurationSection items, ConfigurationSection templates, String templateId, String itemId) {
        if (templates != null && itemId != null && !itemId.isBlank()) {
            ConfigurationSection itemOverride = templates.getConfigurationSection(itemId);
            if (itemOverride != null) return itemOverride;
        }
        if (templateId != null && templates != null) {
            ConfigurationSection configured = templates.getConfigurationSection(templateId);
            if (configured != null) return configured;
        }
        if (items == null) return null;
        ConfigurationSection content = items.getConfigurationSection("content");
        return content != null ? content : items.getConfigurationSection("entry");
    }

    /**
     * Template actions only change the result when both lists are non-empty after placeholders are
     * applied. Otherwise whichever list is non-empty is returned. An unknown action_mode acts as
     * OVERRIDE.
     */
    private List<String> resolveActions(Player player, MenuEntry entry, ConfigurationSection template, Map<String, String> placeholders) {
        List<String> defaultActions = applyRaw(player, entry.actions, placeholders);
        if (template == null || !template.contains("actions")) return defaultActions;
        List<String> templateActions = applyRaw(player, template.getStringList("actions"), placeholders);
        if (templateActions.isEmpty()) return defaultActions;
        if (defaultActions.isEmpty()) return templateActions;
        String mode = template.getString("action_mode", "OVERRIDE").toUpperCase(Locale.ROOT);
        return switch (mode) {
            case "APPEND" -> append(defaultActions, templateActions);
            case "PREPEND" -> append(templateActions, defaultActions);
            default -> templateActions;
        };
    }

    private void setPagerItem(Player player, Island island, Inventory inventory, MenuHolder holder, ConfigurationSection items, String itemId, int slot, int targetPage, Map<String, String> placeholders) {
        ConfigurationSection section = items == null ? null : items.getConfigurationSection(itemId);
        // A pager with no config section still renders, as a default arrow. Only a section that is
        // disabled or not viewable hides it.
        if (section != null && (!section.getBoolean("enabled", true) || !canView(player, island, section))) return;
        Map<String, String> merged = new HashMap<>(placeholders);
        merged.put("target_page", String.valueOf(targetPage));
        merged.put("target_page_human", String.valueOf(targetPage + 1));
        ItemStack item = section == null ? new ItemBuilder(Material.ARROW).name(itemId.equals("previous") ? "&ePagina anterior" : "&eProxima pagina").build() : buildItem(player, itemId, section, merged);
        if (item == null || slot < 0 || slot >= inventory.getSize()) return;
        inventory.setItem(slot, item);
        List<String> configuredActions = section == null ? List.of() : applyRaw(player, section.getStringList("actions"), merged);
        // Without configured actions the button simply switches to the target page.
        holder.setActions(slot, section == null || canClick(player, island, section) ? (configuredActions.isEmpty() ? List.of("PAGE:" + targetPage) : configuredActions) : List.of());
    }

    /**
     * The constructor turns a null name, lore, actions or placeholders into defaults, so the
     * renderers can read those fields without null checks.
     */
    private static final class MenuEntry {
        private final Material material;
        private final String headPlayer;
        private final String headBase64;
        private final String name;
        private final List<String> lore;
        private final int amount;
        private final boolean glow;
        private final Integer customModelData;
        private final List<String> actions;
        private final Map<String, String> placeholders;
        private final String templateId;

        private MenuEntry(Material material, String headPlayer, String headBase64, String name, List<String> lore, int amount, boolean glow, Integer customModelData, List<String> actions, Map<String, String> placeholders, String templateId) {
            this.material = material;
            this.headPlayer = headPlayer;
            this.headBase64 = headBase64;
            this.name = name == null ? "&fItem" : name;
            this.lore = lore == null ? List.of() : lore;
            this.amount = amount;
            this.glow = glow;
            this.customModelData = customModelData;
            this.actions = actions == null ? List.of() : actions;
            this.placeholders = placeholders == null ? Map.of() : placeholders;
            this.templateId = templateId;
        }
    }
}
