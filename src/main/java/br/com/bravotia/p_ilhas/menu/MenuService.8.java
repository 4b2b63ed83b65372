package br.com.bravotia.p_ilhas.menu;

import br.com.bravotia.p_ilhas.P_Ilhas;
import br.com.bravotia.p_ilhas.island.Island;
import br.com.bravotia.p_ilhas.island.IslandDimension;
import br.com.bravotia.p_ilhas.island.IslandDimensionData;
import br.com.bravotia.p_ilhas.market.MarketAccount;
import br.com.bravotia.p_ilhas.market.MarketActionResult;
import br.com.bravotia.p_ilhas.market.MarketChestLink;
import br.com.bravotia.p_ilhas.mission.MissionCategory;
import br.com.bravotia.p_ilhas.reputation.ReputationStats;
import br.com.bravotia.p_ilhas.util.NumberUtil;
import br.com.bravotia.p_ilhas.util.TextUtil;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.Sound;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

public class MenuService {
    private final P_Ilhas plugin;

    private boolean canView(Player player, Island island, ConfigurationSection section) {
        if (section.getBoolean("require_island", false) && island == null) return false;
        if (section.getBoolean("require_no_island", false) && island != null) return false;
        // Falls back to the "permission" key. A blank value means the item is visible to everyone.
        String view = section.getString("view_permission", section.getString("permission", ""));
        return hasMenuPermission(player, view);
    }

    private boolean canClick(Player player, Island island, ConfigurationSection section) {
        return hasMenuPermission(player, section.getString("click_permission", ""));
    }

    private boolean hasMenuPermission(Player player, String permission) {
        // A null or blank permission always passes.
        if (permission == null || permission.isBlank()) return true;
        if (player != null && player.hasPermission(permission)) return true;
        String lower = permission.trim().toLowerCase(Locale.ROOT);
        // Any pilhas.pet.* node is also granted by pilhas.admin.pet or pilhas.admin.
        if (player != null && lower.startsWith("pilhas.pet.") && (player.hasPermission("pilhas.admin.pet") || player.hasPermission("pilhas.admin"))) return true;
        String appearanceRoot = "pilhas." + "pe" + "t.appearance";
        // The appearance node and its children are additionally granted by
        // pilhas.admin.pet.appearance.
        if ((lower.equals(appearanceRoot) || lower.startsWith(appearanceRoot + ".")) && player != null && player.hasPermission("pilhas.admin.pet.appearance")) return true;
        return false;
    }

    private List<Integer> readSlots(ConfigurationSection section) {
        if (section.contains("slots")) {
            // "slots" takes precedence over "slot". Each list entry may be a number or a range
            // string, and entries that fail to parse add nothing.
            return section.getList("slots", List.of()).stream().flatMap(raw -> parseSlotValue(raw).stream()).toList();
        }
        if (section.contains("slot")) {
            return parseSlotValue(section.get("slot"));
        }
        return List.of();
    }

    private List<Integer> parseSlotValue(Object raw) {
        if (raw instanceof Number number) {
            return List.of(number.intValue());
        }
        if (raw instanceof String text) {
            String value = text.trim();
            // A range like "10-16" yields 10..16 inclusive, and "16-10" yields the same slots. A
            // negative single value such as "-5" also contains '-', splits into "" and "5", fails
            // to parse and gives no slots.
            if (value.contains("-")) {
                String[] parts = value.split("-", 2);
                try {
                    int start = Integer.parseInt(parts[0].trim());
                    int end = Integer.parseInt(parts[1].trim());
                    List<Integer> slots = new ArrayList<>();
                    for (int slot = Math.min(start, end); slot <= Math.max(start, end); slot++) {
                        slots.add(slot);
                    }
                    return slots;
                } catch (NumberFormatException ignored) {
                    return List.of();
                }
            }
            try {
                return List.of(Integer.parseInt(value));
            } catch (NumberFormatException ignored) {
                return List.of();
            }
        }
        return List.of();
    }

    /**
     * Builds the placeholder map for a menu. The player must be non-null, and so must extra, which
     * is read directly further down. Later puts overwrite earlier ones: season values override
     * island and pet values, then extra overrides everything computed, and the category keys are
     * written last so they win over extra.
     */
    private Map<String, String> basePlaceholders(Player player, Island island, Map<String, String> extra) {
        Map<String, String> placeholders = new LinkedHashMap<>();
        placeholders.put("player", player.getName());
        placeholders.put("player_uuid", player.getUniqueId().toString());
        if (island != null) {
            // Dimension is taken from where the player stands, which picks island_biome and the
            // dimension placeholders.
            IslandDimension current = plugin.getDimensionService().dimensionAt(player.getLocation());
            placeholders.put("island_id", island.getId().toString());
            placeholders.put("island_name", island.getName());
            placeholders.put("island_owner", island.getOwnerName());
            placeholders.put("island_owner_uuid", island.getOwner().toString());
            placeholders.put("island_level", String.valueOf(island.getLevel()));
            placeholders.put("island_xp", String.valueOf(island.getXp()));
            placeholders.put("island_bank", TextUtil.money(island.getBank()));
            placeholders.put("island_bank_interest_rate", String.valueOf(plugin.getBankService().interestRatePercent()));
            placeholders.put("island_bank_next_yield", plugin.getBankService().formattedNextYield(island));
            placeholders.put("island_bank_tax", TextUtil.money(island.getTotalBankTax()));
            placeholders.put("island_bank_yield_total", TextUtil.money(island.getTotalBankYield()));
            placeholders.put("island_bank_limit", TextUtil.money(plugin.getBankService().bankLimit(island)));
            placeholders.put("island_members", String.valueOf(island.getMembers().size()));
            placeholders.put("island_member_limit", String.valueOf(plugin.getUpgradeService().memberLimit(island)));
            placeholders.put("island_border", island.getSelectedBorder());
            placeholders.put("island_border_size", String.valueOf(island.getBorderSize()));
            placeholders.put("island_resets_used", String.valueOf(island.getResetsUsed()));
            placeholders.put("island_resets_limit", String.valueOf(plugin.getIslandManager().resetLimit(player, island)));
            placeholders.put("island_warps", String.valueOf(island.getWarps().size()));
            placeholders.put("island_warp_limit", String.valueOf(plugin.getUpgradeService().warpLimit(island)));
            // Without a reputation service, zero stats and a fixed label are used, so the keys
            // always exist.
            ReputationStats reputationStats = plugin.getReputationService() == null
                    ? new ReputationStats(0, 0, 0.0)
                    : plugin.getReputationService().stats(island);
            placeholders.put("reputation_positive", String.valueOf(reputationStats.positive()));
            placeholders.put("reputation_negative", String.valueOf(reputationStats.negative()));
            placeholders.put("reputation_total", String.valueOf(reputationStats.total()));
            placeholders.put("reputation_score", plugin.getReputationService() == null
                    ? "0"
                    : plugin.getReputationService().formattedScore(reputationStats));
            // Locale.US keeps a decimal point regardless of server locale, e.g. 66.666 gives
            // "66.7".
            placeholders.put("reputation_approval", String.format(Locale.US, "%.1f", reputationStats.approvalPercent()));
            placeholders.put("reputation_label", plugin.getReputationService() == null
                    ? "&7Sem avaliações"
                    : plugin.getReputationService().label(reputationStats));
            placeholders.put("island_status", island.getStatus().name());
            placeholders.put("island_schematic", island.getSchematicId());
            placeholders.put("island_locked", String.valueOf(island.isLocked()));
            placeholders.put("island_dimension", current.name());
            placeholders.put("dimension", current.displayName());
            placeholders.put("world", player.getWorld().getName());
            placeholders.put("island_biome", island.getBiomeId(current));
            placeholders.put("island_biome_overworld", island.getBiomeId(IslandDimension.OVERWORLD));
            placeholders.put("island_biome_nether", island.getBiomeId(IslandDimension.NETHER));
            placeholders.put("island_biome_end", island.getBiomeId(IslandDimension.END));
            // Only nether and end get status, cost and unlock keys, prefixed by their config key.
            putDimensionPlaceholders(placeholders, island, IslandDimension.NETHER);
            putDimensionPlaceholders(placeholders, island, IslandDimension.END);
            if (plugin.getPetService() != null) {
                for (Map.Entry<String, String> entry : plugin.getPetService().placeholders(island, player).entrySet()) {
                    // Pet keys get a "pet_" prefix so they cannot collide with island keys.
                    placeholders.put("pet_" + entry.getKey(), entry.getValue());
                }
            }
        }
        if (plugin.getSeasonService() != null) {
            placeholders.putAll(plugin.getSeasonService().placeholders(island));
        }
        putMarketPlaceholders(placeholders, player, island, extra);
        placeholders.putAll(extra);
        String categoryId = extra.get("category");
        if (categoryId != null && plugin.getMissionService() != null) {
            MissionCategory category = plugin.getMissionService().category(categoryId);
            if (category != null) {
                placeholders.put("category_id", category.id());
                placeholders.put("category_name", category.displayName());
            }
        }
        return placeholders;
    }

    private void putMarketPlaceholders(Map<String, String> placeholders, Player player, Island island, Map<String, String> extra) {
        if (plugin.getMarketService() == null || player == null) {
            return;
        }
        MarketAccount account = plugin.getMarketService().account(player.getUniqueId());
        // A chest link is only looked up when there is an island.
        MarketChestLink chest = island == null ? null : plugin.getMarketService().chestLink(island.getId()).orElse(null);
        // Access shows as allowed only when the market is enabled, Vault is present and the player
        // may access it.
        boolean configured = plugin.getMarketService().isEnabled() && plugin.getEconomyService().hasVault();
        boolean allowed = plugin.getMarketService().canAccess(player.getUniqueId());
        placeholders.put("market_reputation", String.valueOf(account.reputation()));
        placeholders.put("market_minimum_reputation", String.valueOf(plugin.getMarketService().minimumReputation()));
        placeholders.put("market_debt", TextUtil.money(account.debt()));
        placeholders.put("market_vault_balance", TextUtil.money(plugin.getEconomyService().balance(player)));
        placeholders.put("market_effective_balance", TextUtil.money(plugin.getMarketService().effectiveBalance(player.getUniqueId())));
        placeholders.put("market_completed_sales", String.valueOf(account.completedSales()));
        placeholders.put("market_completed_purchases", String.valueOf(account.completedPurchases()));
        placeholders.put("market_defaults", String.valueOf(account.defaultsCount()));
        placeholders.put("market_open_orders", String.valueOf(plugin.getMarketService().openOrders().size()));
        placeholders.put("market_active_orders", String.valueOf(plugin.getMarketService().activeOrders(player.getUniqueId()).size()));
        placeholders.put("market_access_state", plugin.getLanguageService().get(configured && allowed ? "market.common.allowed" : "market.common.blocked"));
        placeholders.put("market_chest_state", plugin.getLanguageService().get(chest == null ? "market.common.not_configured" : "market.common.configured"));
        placeholders.put("market_chest_location", chest == null ? "-" : chest.location().keyBlock());
        if (extra != null) {
            // A missing or unparseable order id becomes -1, and order placeholders are added only
            // if an order is found.
            long orderId = NumberUtil.parseLong(extra.get("market_order_id"), -1L);
            plugin.getMarketService().order(orderId).ifPresent(order -> placeholders.putAll(marketOrderPlaceholders(order)));
        }
    }

    private void sendMarketResult(Player player, MarketActionResult result) {
        if (player == null || result == null) {
            return;
        }
        String key = "market.result." + result.code();
        // Falls back to the generic success or failure message when no result-specific key exists.
        if (!plugin.getLanguageService().has(key)) {
            key = result.success() ? "market.result.success" : "market.result.failure";
        }
        plugin.getLanguageService().send(player, key, Map.of(
                "id", result.order() == null ? "-" : String.valueOf(result.order().id()),
                "amount", TextUtil.money(result.amount())));
    }

    private void putDimensionPlaceholders(Map<String, String> placeholders, Island island, IslandDimension dimension) {
        IslandDimensionData data = plugin.getDimensionService().ensureData(island, dimension);
        String key = dimension.configKey();
        // A negative configured unlock cost is clamped to 0.
        double cost = Math.max(0D, plugin.getConfig().getDouble("dimensions." + key + ".unlock_cost", 0D));
        // Unlocked and generated shows "Gerada", unlocked only shows "Desbloqueada", otherwise
        // "Bloqueada".
        placeholders.put(key + "_status", data.unlocked() ? (data.generated() ? "Gerada" : "Desbloqueada") : "Bloqueada");
        placeholders.put(key + "_cost", TextUtil.money(cost));
        placeholders.put(key + "_unlocked", String.valueOf(data.unlocked()));
        placeholders.put(key + "_generated", String.valueOf(data.generated()));
    }

    /**
     * Colors are applied after substitution, so color codes inside placeholder values are
     * translated too.
     */
    private String applyText(Player player, String raw, Map<String, String> placeholders) {
        return TextUtil.color(applyRaw(player, raw, placeholders));
    }

    private List<String> applyText(Player player, Collection<String> raw, Map<String, String> placeholders) {
        List<String> lines = new ArrayList<>();
        for (String line : raw) {
            lines.add(applyText(player, line, placeholders));
        }
        return lines;
    }

    /**
     * Each entry replaces both {key} and <key>, in map insertion order, so a value containing
     * another placeholder can be expanded again by a later entry. Null text becomes "" and null
     * values insert "". PlaceholderAPI runs last and only with a player, and a
     * NoClassDefFoundError leaves just the internal replacements.
     */
    private String applyRaw(Player player, String raw, Map<String, String> placeholders) {
        String text = raw == null ? "" : raw;
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            String value = entry.getValue() == null ? "" : entry.getValue();
            text = text.replace("{" + entry.getKey() + "}", value).replace("<" + entry.getKey() + ">", value);
        }
        if (player != null && Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI")) {
            try {
                text = PlaceholderAPI.setPlaceholders(player, text);
            } catch (NoClassDefFoundError ignored) {
                // Classes do PlaceholderAPI indisponíveis em tempo de execução.
            }
        }
        return text;
    }

    private List<String> applyRaw(Player player, Collection<String> raw, Map<String, String> placeholders) {
        List<String> lines = new ArrayList<>();
        for (String line : raw) {
            lines.add(applyRaw(player, line, placeholders));
        }
        return lines;
    }

    private List<String> append(List<String> base, String value) {
        List<String> lines = new ArrayList<>(base);
        lines.add(value);
        return lines;
    }

    private List<String> append(List<String> base, List<String> extra) {
        List<String> lines = new ArrayList<>(base);
        lines.addAll(extra);
        return lines;
    }

    private void playConfiguredMenuSound(Player player, ConfigurationSection section) {
        // Sound stays off unless enabled is true. Defaults are UI_BUTTON_CLICK at volume and pitch
        // 1.0, rebuilt into a spec like "UI_BUTTON_CLICK:1.0:1.0".
        if (section == null || !section.getBoolean("enabled", false)) {
            return;
        }
        String sound = section.getString("sound", "UI_BUTTON_CLICK");
        float volume = (float) section.getDouble("volume", 1.0D);
        float pitch = (float) section.getDouble("pitch", 1.0D);
        playActionSound(player, sound + ":" + volume + ":" + pitch);
    }

    private void playActionSound(Player player, String spec) {
        if (spec == null || spec.isBlank()) {
            return;
        }
        // Spec format is name[:volume[:pitch]], with missing parts defaulting to 1.0, e.g.
        // "ENTITY_PLAYER_LEVELUP:0.5:2" plays at volume 0.5, pitch 2. NumberFormatException is an
        // IllegalArgumentException, so bad numbers also end in the sounds.invalid message.
        String[] parts = spec.split(":");
        try {
            NamespacedKey key = NamespacedKey.fromString(parts[0].trim().toLowerCase(Locale.ROOT));
            Sound sound = resolveSound(key, parts[0]);
            if (sound == null) {
                throw new IllegalArgumentException("Unknown sound: " + parts[0]);
            }
            float volume = parts.length >= 2 ? Float.parseFloat(parts[1].trim()) : 1.0F;
            float pitch = parts.length >= 3 ? Float.parseFloat(parts[2].trim()) : 1.0F;
            player.playSound(player.getLocation(), sound, volume, pitch);
        } catch (IllegalArgumentException ignored) {
            plugin.getLanguageService().send(player, "sounds.invalid", Map.of("sound", spec));
        }
    }

    private Sound resolveSound(NamespacedKey key, String rawName) {
        // An unparseable key returns null here without trying the constant-name fallback below.
        if (key == null) {
            return null;
        }
        // Each registry field is looked up reflectively. A missing field, a non-Registry value or
        // a non-Sound entry moves on to the next name without failing.
        for (String fieldName : List.of("SOUND_EVENT", "SOUNDS", "SOUND")) {
            try {
                Object registryValue = Registry.class.getField(fieldName).get(null);
                if (!(registryValue instanceof Registry<?> registry)) {
                    continue;
                }
                Object value = registry.get(key);
                if (!(value instanceof Sound sound)) {
                    continue;
                }
                return sound;
            } catch (ReflectiveOperationException | LinkageError ignored) {
            }
        }
        // Fallback to an enum-style constant name, e.g. "ui.button.click" becomes UI_BUTTON_CLICK.
        String fallback = rawName.trim().toUpperCase(Locale.ROOT)
                .replace(':', '_')
                .replace('.', '_')
                .replace('-', '_');
        try {
            Object constant = Sound.class.getField(fallback).get(null);
            return constant instanceof Sound sound ? sound : null;
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return null;
        }
    }

    private boolean defaultSetting(String id) {
        return plugin.getIslandSettingsService().getSettingDefault(id, false);
    }

    private boolean hasAdminActionPermission(Player player, String action) {
        // pilhas.admin grants every admin action.
        if (player.hasPermission("pilhas.admin")) {
            return true;
        }
        String permission = adminPermissionForAction(action);
        return permission != null && player.hasPermission(permission);
    }

    /**
     * Prefixes are checked top to bottom and the first match wins. Any other ADMIN action, or a
     * non-ADMIN one, maps to pilhas.admin, so only full admins pass. A null action yields null,
     * which hasAdminActionPermission treats as denied.
     */
    private String adminPermissionForAction(String action) {
        if (action == null) {
            return null;
        }
        if (action.startsWith("ADMIN_EDIT_PET") || action.startsWith("ADMIN_PET_")) {
            return "pilhas.admin.pet";
        }
        if (action.startsWith("ADMIN_DELETE_ISLAND")) {
            return "pilhas.admin.delete";
        }
        if (action.startsWith("ADMIN_RESET_ISLAND")) {
            return "pilhas.admin.reset";
        }
        if (action.startsWith("ADMIN_EDIT_BANK") || action.startsWith("ADMIN_SET_BANK_") || action.startsWith("ADMIN_ADD_BANK_") || action.startsWith("ADMIN_REMOVE_BANK_")) {
            return "pilhas.admin.bank";
        }
        if (action.startsWith("ADMIN_TELEPORT_ISLAND")) {
            return "pilhas.admin.tp";
        }
        if (action.startsWith("ADMIN_EDIT_MEMBERS")) {
            return "pilhas.admin.members";
        }
        if (action.startsWith("ADMIN_EDIT_SETTINGS") || action.startsWith("ADMIN_TOGGLE_SETTING")) {
            return "pilhas.admin.settings";
        }
        if (action.startsWith("ADMIN_EDIT_UPGRADES") || action.startsWith("ADMIN_SET_UPGRADE")) {
            return "pilhas.admin.upgrade";
        }
        if (action.startsWith("ADMIN_EDIT_MISSIONS") || action.startsWith("ADMIN_COMPLETE_MISSION") || action.startsWith("ADMIN_RESET_MISSION")) {
            return "pilhas.admin.mission";
        }
        if (action.startsWith("ADMIN_SET_BORDER_SIZE") || action.startsWith("ADMIN_OPEN_ISLAND") || action.startsWith("ADMIN_EDIT_ISLAND")) {
            return "pilhas.admin.menu";
        }
        if (action.startsWith("ADMIN_LOCK_ISLAND") || action.startsWith("ADMIN_UNLOCK_ISLAND")) {
            return "pilhas.admin.lock";
        }
        if (action.startsWith("ADMIN_RESET_LIMIT")) {
            return "pilhas.admin.resetlimit";
        }
        return "pilhas.admin";
    }

    /**
     * Resolution order is island_id, then the island of admin_target_uuid, then the owner named by
     * admin_target_name, then the player's own island. Only a malformed UUID falls through. A
     * valid id with no island, or a name with no match, returns null without trying later keys.
     */
    private Island contextIsland(Player player, Map<String, String> context) {
        if (context != null) {
            String raw = context.get("island_id");
            if (raw != null) {
                try {
                    return plugin.getIslandManager().getIsland(UUID.fromString(raw)).orElse(null);
                } catch (IllegalArgumentException ignored) {
                    // Continua para outros contextos.
                }
            }
            raw = context.get("admin_target_uuid");
            if (raw != null) {
                try {
                    return plugin.getIslandManager().getIslandByPlayer(UUID.fromString(raw)).orElse(null);
                } catch (IllegalArgumentException ignored) {
                    // Continua para procurar por nome.
                }
            }
            raw = context.get("admin_target_name");
            if (raw != null) {
                return plugin.getIslandManager().findIslandByOwnerName(raw).orElse(null);
            }
        }
        return plugin.getIslandManager().getIslandByPlayer(player.getUniqueId()).orElse(null);
    }

    /**
     * Map.of rejects null values, so a null owner name or backMenu throws NullPointerException.
     */
    private Map<String, String> adminContext(Island island, String backMenu) {
        return Map.of(
                "island_id", island.getId().toString(),
                "admin_target_uuid", island.getOwner().toString(),
                "admin_target_name", island.getOwnerName(),
                "back_menu", backMenu
        );
    }

    /**
     * admin_target_name alone does not mark an admin context.
     */
    private boolean isAdminContext(Map<String, String> context) {
        return context != null && (context.containsKey("admin_target_uuid") || context.containsKey("island_id"));
    }

    /**
     * Always returns a new map, and the given key overrides base.
     */
    private Map<String, String> mergeContext(Map<String, String> base, String key, String value) {
        Map<String, String> copy = new HashMap<>();
        if (base != null) {
            copy.putAll(base);
        }
        copy.put(key, value);
        return copy;
    }

    /**
     * Base is never mutated, and extra overrides base on equal keys.
     */
    private Map<String, String> mergeContext(Map<String, String> base, Map<String, String> extra) {
        Map<String, String> copy = new HashMap<>();
        if (base != null) {
            copy.putAll(base);
        }
        if (extra != null) {
            copy.putAll(extra);
        }
        return copy;
    }

    private interface NumericIslandAction {
        boolean apply(double amount);
    }

    private record MissionState(long progress, boolean completed, Set<String> positions) {}

    private record MenuSnapshot(String menuId, Map<String, String> context, int page) {
        /**
         * The context is copied so later changes to the holder do not alter the snapshot.
         */
        private static MenuSnapshot from(MenuHolder holder) {
            return new MenuSnapshot(holder.menuId(), new HashMap<>(holder.context()), holder.page());
        }

        private boolean sameTarget(MenuSnapshot other) {
            if (other == null) {
                return false;
            }
            // Menu id compares case-insensitively, while page and context must match exactly.
            return menuId.equalsIgnoreCase(other.menuId)
                    && page == other.page
                    && context.equals(other.context);
        }
    }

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

        /**
         * Null name becomes "&fItem", and null lore, actions and placeholders become empty.
         * Material, head fields, customModelData and templateId may stay null, and amount is not
         * checked.
         */
        private MenuEntry(Material material, String headPlayer, String headBase64, String name, List<String> lore,
                          int amount, boolean glow, Integer customModelData,
                          List<String> actions, Map<String, String> placeholders, String templateId) {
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
