package br.com.bravotia.p_ilhas.menu;

import br.com.bravotia.p_ilhas.P_Ilhas;
import br.com.bravotia.p_ilhas.economy.BankTransaction;
import br.com.bravotia.p_ilhas.island.Island;
import br.com.bravotia.p_ilhas.market.MarketOrder;
import br.com.bravotia.p_ilhas.market.MarketOrderStatus;
import br.com.bravotia.p_ilhas.mission.Mission;
import br.com.bravotia.p_ilhas.neighbor.NeighborEntry;
import br.com.bravotia.p_ilhas.reputation.ReputationCategory;
import br.com.bravotia.p_ilhas.reputation.ReputationStats;
import br.com.bravotia.p_ilhas.reputation.ReputationVote;
import br.com.bravotia.p_ilhas.top.TopEntry;
import br.com.bravotia.p_ilhas.util.ItemBuilder;
import br.com.bravotia.p_ilhas.util.NumberUtil;
import br.com.bravotia.p_ilhas.util.TextUtil;

import io.papermc.paper.registry.RegistryAccess;
import io.papermc.paper.registry.RegistryKey;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class MenuService {
    private final P_Ilhas plugin;
    private final NamespacedKey itemKey;

    /**
     * Null name, lore, actions or placeholders are replaced with defaults so rendering never has
     * to check them.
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

        private MenuEntry(Material material, String headPlayer, String headBase64, String name, List<String> lore,
                          int amount, boolean glow, Integer customModelData, List<String> actions,
                          Map<String, String> placeholders, String templateId) {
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

    private List<MenuEntry> topEntries(String type) {
        List<MenuEntry> entries = new ArrayList<>();
        for (TopEntry entry : plugin.getTopService().entries(type)) {
            // A ranked island that no longer loads is shown with zero reputation, level, bank,
            // members and upgrades instead of being dropped.
            Island rankedIsland = plugin.getIslandManager().getIsland(entry.islandId()).orElse(null);
            ReputationStats reputation = rankedIsland == null
                    ? new ReputationStats(0, 0, 0D)
                    : plugin.getReputationService().stats(rankedIsland);
            // Positions 1 to 3 get their own templates and glow. Every later position shares
            // top_entry.
            String templateId = entry.position() == 1 ? "top_first"
                    : entry.position() == 2 ? "top_second"
                    : entry.position() == 3 ? "top_third" : "top_entry";
            String medal = entry.position() == 1 ? "&6✦" : entry.position() == 2 ? "&f✦" : entry.position() == 3 ? "&c✦" : "&7•";
            entries.add(new MenuEntry(
                    Material.PLAYER_HEAD,
                    entry.ownerName(),
                    null,
                    "&e#" + entry.position() + " &a" + entry.islandName(),
                    List.of(),
                    1,
                    entry.position() <= 3,
                    null,
                    List.of(),
                    Map.ofEntries(
                            Map.entry("item_id", String.valueOf(entry.position())),
                            Map.entry("top_position", String.valueOf(entry.position())),
                            Map.entry("top_island", entry.islandName()),
                            Map.entry("top_owner", entry.ownerName()),
                            Map.entry("top_value", formatTopValue(type, entry.value())),
                            Map.entry("top_type", type.toUpperCase(Locale.ROOT)),
                            Map.entry("top_category_name", plugin.getTopService().displayName(type)),
                            Map.entry("top_medal", medal),
                            Map.entry("top_level", String.valueOf(rankedIsland == null ? 0 : rankedIsland.getLevel())),
                            Map.entry("top_bank", TextUtil.money(rankedIsland == null ? 0D : rankedIsland.getBank())),
                            Map.entry("top_members", String.valueOf(rankedIsland == null ? 0 : rankedIsland.getMembers().size())),
                            Map.entry("top_upgrades", String.valueOf(rankedIsland == null ? 0 : rankedIsland.getUpgrades().values().stream().mapToInt(Integer::intValue).sum())),
                            Map.entry("top_reputation_score", plugin.getReputationService().formattedScore(reputation)),
                            Map.entry("top_reputation_approval", String.format(java.util.Locale.US, "%.1f", reputation.approvalPercent())),
                            Map.entry("top_reputation_total", String.valueOf(reputation.total()))
                    ),
                    templateId
            ));
        }
        return entries;
    }

    /**
     * BANK uses money formatting. BLOCKS_ types are cut to a whole number and grouped with dots,
     * so 1234567.8 becomes "1.234.567 pontos". Any other type is cut to a whole number, so 12.9
     * becomes "12".
     */
    private String formatTopValue(String type, double value) {
        if (type.equalsIgnoreCase("BANK")) return TextUtil.money(value);
        if (type.toUpperCase(Locale.ROOT).startsWith("BLOCKS_")) {
            return String.format(java.util.Locale.US, "%,d pontos", (long) value).replace(',', '.');
        }
        return String.valueOf((long) value);
    }

    private List<MenuEntry> neighborEntries(Island source) {
        if (source == null) return List.of();
        List<MenuEntry> entries = new ArrayList<>();
        for (NeighborEntry neighbor : plugin.getNeighborService().neighbors(source)) {
            Island target = neighbor.island();
            ReputationStats stats = plugin.getReputationService().stats(target);
            boolean reputationEnabled = plugin.getReputationService().isEnabled();
            // With reputation enabled, a click opens the reputation menu for the island id.
            // Otherwise it visits the owner by name.
            List<String> actions = reputationEnabled ? List.of("OPEN_REPUTATION:" + target.getId()) : List.of("VISIT_ISLAND:" + target.getOwnerName());
            // Map.of accepts at most ten key/value pairs, and this call already uses ten. Another
            // placeholder needs Map.ofEntries.
            entries.add(new MenuEntry(
                    Material.PLAYER_HEAD,
                    target.getOwnerName(),
                    null,
                    "&a" + target.getName(),
                    List.of(),
                    1,
                    false,
                    null,
                    actions,
                    Map.of("item_id", target.getId().toString(),
                            "neighbor_owner", target.getOwnerName(),
                            "neighbor_island", target.getName(),
                            "neighbor_direction", neighbor.direction(),
                            "neighbor_distance", String.valueOf(neighbor.distance()),
                            "neighbor_online", String.valueOf(neighbor.onlineMembers()),
                            "neighbor_reputation_score", plugin.getReputationService().formattedScore(stats),
                            "neighbor_reputation_approval", String.format(java.util.Locale.US, "%.1f", stats.approvalPercent()),
                            "neighbor_reputation_label", plugin.getReputationService().label(stats),
                            "neighbor_click_hint", reputationEnabled ? "&eClique para abrir, visitar e avaliar." : "&eClique para visitar."),
                    "neighbor_entry"
            ));
        }
        return entries;
    }

    private List<MenuEntry> reputationEntries(Player player, Island target) {
        if (target == null) return List.of();
        List<MenuEntry> entries = new ArrayList<>();
        for (ReputationCategory category : plugin.getReputationService().categories()) {
            ReputationStats stats = plugin.getReputationService().stats(target, category.id());
            ReputationVote current = plugin.getReputationService().voteOf(target.getId(), player.getUniqueId(), category.id());
            // Any stored vote value that is not above zero is shown as negative.
            String currentText = current == null ? "&7Nenhum" : current.value() > 0 ? "&aPositivo" : "&cNegativo";
            String currentSymbol = current == null ? "&7●" : current.value() > 0 ? "&a✔" : "&c✖";
            // An empty description gets a default line. Otherwise the lines are joined into one
            // placeholder with a separator.
            String description = category.description().isEmpty() ? "&7Avalie esta categoria." : String.join(" &8| ", category.description());
            Map<String, String> placeholders = Map.ofEntries(
                    Map.entry("item_id", category.id()),
                    Map.entry("reputation_category_id", category.id()),
                    Map.entry("reputation_category_name", category.displayName()),
                    Map.entry("reputation_category_description", description),
                    Map.entry("reputation_category_positive", String.valueOf(stats.positive())),
                    Map.entry("reputation_category_negative", String.valueOf(stats.negative())),
                    Map.entry("reputation_current_vote", currentText),
                    Map.entry("reputation_current_vote_symbol", currentSymbol),
                    Map.entry("reputation_category_score", plugin.getReputationService().formattedScore(stats)),
                    Map.entry("reputation_category_approval", String.format(java.util.Locale.US, "%.1f", stats.approvalPercent())),
                    Map.entry("reputation_category_total", String.valueOf(stats.total()))
            );
            entries.add(new MenuEntry(
                    category.icon(),
                    null,
                    null,
                    category.displayName(),
                    category.description(),
                    1,
                    current != null,
                    null,
                    List.of("VOTE_REPUTATION:" + category.id() + ":CLICK"),
                    placeholders,
                    "vote_category"
            ));
        }
        return entries;
    }

    private List<MenuEntry> visitEntries() {
        List<MenuEntry> entries = new ArrayList<>();
        // Defaults to true, which requests only islands that have a welcome sign.
        boolean requireWarp = plugin.getConfigService().get("visits.yml").getBoolean("visits.require_welcome_sign", true);
        for (Island publicIsland : plugin.getIslandManager().publicIslands(requireWarp)) {
            entries.add(new MenuEntry(
                    Material.PLAYER_HEAD,
                    publicIsland.getOwnerName(),
                    null,
                    "&a" + publicIsland.getName(),
                    List.of(),
                    1,
                    false,
                    null,
                    List.of("VISIT_ISLAND:" + publicIsland.getOwnerName()),
                    Map.of("item_id", publicIsland.getId().toString(),
                            "island_owner", publicIsland.getOwnerName(),
                            "island_name", publicIsland.getName(),
                            "visit_message", publicIsland.getWelcomeMessage().isBlank() ? "&7Clique para visitar." : publicIsland.getWelcomeMessage()),
                    "visit_entry"
            ));
        }
        return entries;
    }

    private List<MenuEntry> warpEntries(Island island) {
        if (island == null) return List.of();
        List<MenuEntry> entries = new ArrayList<>();
        // Sorted case-insensitively so that warps keep a stable order in the menu between
        // openings.
        for (String warp : island.getWarps().keySet().stream().sorted(String.CASE_INSENSITIVE_ORDER).toList()) {
            entries.add(new MenuEntry(
                    Material.ENDER_PEARL,
                    null,
                    null,
                    "&b" + warp,
                    List.of(),
                    1,
                    false,
                    null,
                    List.of("TELEPORT_WARP:" + warp),
                    Map.of("item_id", warp, "warp", warp),
                    "warp_entry"
            ));
        }
        return entries;
    }

    private List<MenuEntry> bankHistoryEntries(Island island, boolean admin) {
        if (island == null) return List.of();
        List<MenuEntry> entries = new ArrayList<>();
        // At most 28 transactions are requested for the island.
        for (BankTransaction transaction : plugin.getStorageService().loadBankTransactions(island.getId(), 28)) {
            entries.add(new MenuEntry(
                    Material.PAPER,
                    null,
                    null,
                    "&e" + transaction.type(),
                    List.of(),
                    1,
                    false,
                    null,
                    List.of(),
                    Map.of("item_id", transaction.type() + ":" + transaction.createdAt(),
                            "bank_transaction_type", transaction.type(),
                            "bank_transaction_amount", TextUtil.money(transaction.amount()),
                            "bank_transaction_tax", TextUtil.money(transaction.tax()),
                            "bank_transaction_before", TextUtil.money(transaction.balanceBefore()),
                            "bank_transaction_after", TextUtil.money(transaction.balanceAfter()),
                            "bank_transaction_note", transaction.description() == null ? "" : transaction.description(),
                            "bank_transaction_admin", String.valueOf(admin)),
                    "bank_history_entry"
            ));
        }
        return entries;
    }

    private List<MenuEntry> adminMissionEntries(Island island, String category) {
        if (island == null) return List.of();
        List<MenuEntry> entries = new ArrayList<>();
        for (Mission mission : plugin.getMissionService().all()) {
            // A null or blank category lists every mission. Otherwise the match ignores case.
            if (category != null && !category.isBlank() && !mission.category().equalsIgnoreCase(category)) continue;
            // Progress, completion and unlock state are always read for the island owner, not for
            // the admin viewing the menu.
            UUID ownerId = island.getOwner();
            long progress = plugin.getMissionService().progressOf(ownerId, island, mission);
            boolean completed = plugin.getMissionService().isCompleted(ownerId, island, mission);
            boolean unlocked = plugin.getMissionService().isUnlocked(ownerId, island, mission);
            boolean active = !completed && unlocked;
            Mission previous = plugin.getMissionService().previousMission(mission);
            // The percentage is capped at 100 and is 0 when the required amount is not positive.
            // For example, 30 of 120 gives 25, and 75 of 50 gives 100.
            int percent = mission.amount() <= 0 ? 0 : (int) Math.min(100D, (progress * 100D) / mission.amount());
            entries.add(new MenuEntry(
                    !unlocked ? Material.BARRIER : completed ? Material.LIME_DYE : mission.icon(),
                    null,
                    null,
                    mission.displayName(),
                    mission.description(),
                    1,
                    completed,
                    null,
                    completed ? List.of("ADMIN_RESET_MISSION:" + mission.id())
                            : active ? List.of("ADMIN_COMPLETE_MISSION:" + mission.id()) : List.of(),
                    Map.ofEntries(
                            Map.entry("item_id", mission.id()),
                            Map.entry("mission_id", mission.id()),
                            Map.entry("mission_name", mission.displayName()),
                            Map.entry("mission_progress", String.valueOf(progress)),
                            Map.entry("mission_required", String.valueOf(mission.amount())),
                            Map.entry("mission_percent", String.valueOf(percent)),
                            Map.entry("mission_target", mission.targetDisplayName()),
                            Map.entry("mission_objective", plugin.getMissionService().objectiveText(mission)),
                            Map.entry("mission_rewards", plugin.getMissionService().rewardSummary(mission)),
                            Map.entry("mission_status", !unlocked ? plugin.getLanguageService().get("mission.status.locked") : completed ? plugin.getLanguageService().get("mission.status.completed") : plugin.getLanguageService().get("mission.status.active")),
                            Map.entry("mission_previous", previous == null ? "-" : previous.displayName()),
                            Map.entry("mission_order", String.valueOf(plugin.getMissionService().missionOrder(mission))),
                            Map.entry("mission_total", String.valueOf(plugin.getMissionService().missionCount(mission))),
                            Map.entry("mission_category", mission.category()),
                            Map.entry("mission_category_name", plugin.getMissionService().category(mission.category()) == null ? mission.category() : plugin.getMissionService().category(mission.category()).displayName())
                    ),
                    !unlocked ? "mission_locked" : completed ? "mission_completed" : "mission_progress"
            ));
        }
        return entries;
    }

    private ItemStack buildItem(Player player, String itemId, ConfigurationSection section, Map<String, String> placeholders) {
        // A missing section or enabled: false yields null, so callers must skip null items.
        if (section == null || !section.getBoolean("enabled", true)) return null;
        // An unknown material name falls back to STONE instead of failing.
        Material material = Material.matchMaterial(applyRaw(player, section.getString("material", "STONE"), placeholders));
        ItemBuilder builder = new ItemBuilder(material == null ? Material.STONE : material)
                .name(applyText(player, section.getString("name", "&fItem"), placeholders))
                .lore(applyText(player, section.getStringList("lore"), placeholders))
                .amount(Math.max(1, section.getInt("amount", 1)))
                .glow(section.getBoolean("glow", false))
                .customModelData(readCustomModelData(section))
                .unbreakable(section.getBoolean("unbreakable", false))
                .itemFlags(section.getStringList("item_flags"))
                .enchants(readEnchantments(section))
                .tag(itemKey, itemId);
        // Head fields are applied only when the key is present, so a plain item never gets a skull
        // owner.
        if (section.contains("head_player")) builder.skullOwnerName(applyRaw(player, section.getString("head_player", ""), placeholders));
        if (section.contains("head_base64")) builder.skullBase64(applyRaw(player, section.getString("head_base64", ""), placeholders));
        return builder.build();
    }

    /**
     * Each value is taken from the template when it is set and from the entry otherwise. A null
     * template renders the entry unchanged.
     */
    private ItemStack buildDynamicItem(Player player, MenuEntry entry, ConfigurationSection template, Map<String, String> placeholders) {
        if (template != null && !template.getBoolean("enabled", true)) return null;
        Material material = templateMaterial(player, entry, template, placeholders);
        String name = template != null && template.contains("name") ? applyText(player, template.getString("name", entry.name), placeholders) : applyText(player, entry.name, placeholders);
        List<String> baseLore = applyText(player, entry.lore, placeholders);
        List<String> lore = baseLore;
        if (template != null && template.contains("lore")) {
            List<String> configuredLore = applyText(player, template.getStringList("lore"), placeholders);
            // Any lore_mode other than APPEND or PREPEND, including a misspelling, replaces the
            // entry lore.
            String loreMode = template.getString("lore_mode", "OVERRIDE").toUpperCase(Locale.ROOT);
            // Combine the template lore with the entry lore according to lore_mode
            lore = switch (loreMode) {
                case "APPEND" -> append(baseLore, configuredLore);
                case "PREPEND" -> append(configuredLore, baseLore);
                default -> configuredLore;
            };
        }
        // A template amount is raised to at least 1. The entry amount is used as given.
        int amount = template != null && template.contains("amount") ? Math.max(1, template.getInt("amount", entry.amount)) : entry.amount;
        boolean glow = template != null ? template.getBoolean("glow", entry.glow) : entry.glow;
        // A custom model data value in the template wins over the entry's value.
        Integer customModelData = template != null && readCustomModelData(template) != null ? readCustomModelData(template) : entry.customModelData;

        String headPlayer = entry.headPlayer;
        String headBase64 = entry.headBase64;
        if (template != null && template.contains("head_player")) headPlayer = applyRaw(player, template.getString("head_player", headPlayer), placeholders);
        if (template != null && template.contains("head_base64")) headBase64 = applyRaw(player, template.getString("head_base64", headBase64), placeholders);

        ItemBuilder builder = new ItemBuilder(material)
                .name(name)
                .lore(lore)
                .amount(amount)
                .glow(glow)
                .customModelData(customModelData)
                .unbreakable(template != null && template.getBoolean("unbreakable", false))
                .itemFlags(template == null ? List.of() : template.getStringList("item_flags"))
                .enchants(template == null ? Map.of() : readEnchantments(template))
                .tag(itemKey, placeholders.getOrDefault("item_id", name));
        // Blank head values are skipped, so a template can clear a head by setting it to an empty
        // string.
        if (headPlayer != null && !headPlayer.isBlank()) builder.skullOwnerName(headPlayer);
        if (headBase64 != null && !headBase64.isBlank()) builder.skullBase64(headBase64);
        return builder.build();
    }

    private Material templateMaterial(Player player, MenuEntry entry, ConfigurationSection template, Map<String, String> placeholders) {
        Material material = entry.material == null ? Material.STONE : entry.material;
        if (template != null && template.contains("material")) {
            // A configured material that does not match keeps the entry material instead of
            // falling back to STONE.
            Material configured = Material.matchMaterial(applyRaw(player, template.getString("material", material.name()), placeholders));
            if (configured != null) material = configured;
        }
        return material;
    }

    private Map<Enchantment, Integer> readEnchantments(ConfigurationSection section) {
        ConfigurationSection enchantments = section.getConfigurationSection("enchantments");
        if (enchantments == null) return Map.of();
        Map<Enchantment, Integer> result = new LinkedHashMap<>();
        for (String rawKey : enchantments.getKeys(false)) {
            // A key without a namespace is lowercased and placed under minecraft:. A key that
            // already has a namespace is used exactly as written.
            String normalized = rawKey.contains(":") ? rawKey : "minecraft:" + rawKey.toLowerCase(Locale.ROOT);
            NamespacedKey key = NamespacedKey.fromString(normalized);
            // Malformed keys and enchantments not in the registry are skipped silently.
            if (key == null) continue;
            Enchantment enchantment = RegistryAccess.registryAccess().getRegistry(RegistryKey.ENCHANTMENT).get(key);
            // Levels below 1 are raised to 1. The LinkedHashMap keeps the order from the config.
            if (enchantment != null) result.put(enchantment, Math.max(1, enchantments.getInt(rawKey, 1)));
        }
        return result;
    }

    private Integer readCustomModelData(ConfigurationSection section) {
        // When both spellings are present, the camelCase key wins.
        if (section.contains("customModelData")) return section.getInt("customModelData");
        if (section.contains("custom_model_data")) return section.getInt("custom_model_data");
        return null;
    }

    private ConfigurationSection menuConfig(String menuId) {
        // Each menu is read from its own file under menus/, named by the menu id.
        return plugin.getConfigService().get("menus/" + menuId + ".yml");
    }

    private int normalizeSize(int size) {
        // Rounds down to a multiple of 9 and clamps to 9..54, so the result is always a valid
        // chest row count. For example, 50 becomes 45, 5 becomes 9 and 60 becomes 54. A negative
        // size also ends at 9.
        return Math.min(54, Math.max(9, size - (size % 9)));
    }

    /**
     * Returns true for anything it cannot judge, such as a null player, holder or item id, so only
     * the cases listed below ever hide an item.
     */
    private boolean canViewContextualItem(Player player, Island island, MenuHolder holder, String itemId) {
        if (player == null || holder == null || itemId == null) return true;
        if (holder.menuId().equalsIgnoreCase("main") && itemId.equalsIgnoreCase("pet") && !plugin.getPetService().enabled()) return false;
        if (holder.menuId().equalsIgnoreCase("pet") && itemId.equalsIgnoreCase("visual") && !plugin.getPetService().playerVisualToggleEnabled()) return false;
        // Every menu except market_order is fully decided by the pet checks above.
        if (!holder.menuId().equalsIgnoreCase("market_order")) return true;

        // A missing or unparsable order id becomes -1. It is then looked up like any other id, and
        // if no order is found only the three action buttons are hidden.
        long orderId = NumberUtil.parseLong(holder.context().get("market_order_id"), -1L);
        Optional<MarketOrder> orderOptional = plugin.getMarketService().order(orderId);
        if (orderOptional.isEmpty()) {
            return !itemId.equalsIgnoreCase("accept") && !itemId.equalsIgnoreCase("cancel") && !itemId.equalsIgnoreCase("process_order");
        }
        MarketOrder order = orderOptional.get();
        boolean admin = player.hasPermission("pilhas.admin.market");
        boolean buyer = order.buyerId().equals(player.getUniqueId());
        // The comparison runs from the player's id so that a null sellerId gives false instead of
        // throwing.
        boolean seller = player.getUniqueId().equals(order.sellerId());
        return switch (itemId.toLowerCase(Locale.ROOT)) {
            // Accepting needs an OPEN order, a viewer who is not the buyer, and a viewer who owns
            // the island passed in. A null island always hides the button.
            case "accept" -> order.status() == MarketOrderStatus.OPEN
                    && !buyer
                    && island != null
                    && island.getOwner().equals(player.getUniqueId());
            // The buyer or an admin may cancel while OPEN. Once ACTIVE, only the seller or an
            // admin may cancel.
            case "cancel" -> (order.status() == MarketOrderStatus.OPEN && (buyer || admin))
                    || (order.status() == MarketOrderStatus.ACTIVE && (seller || admin));
            case "process_order" -> (admin || buyer || seller) && (order.status() == MarketOrderStatus.ACTIVE
                    || order.status() == MarketOrderStatus.READY
                    || order.status() == MarketOrderStatus.CANCELLING
                    || order.status() == MarketOrderStatus.PAID);
            default -> true;
        };
    }

}
