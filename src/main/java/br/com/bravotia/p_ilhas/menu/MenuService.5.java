package br.com.bravotia.p_ilhas.menu;

import br.com.bravotia.p_ilhas.P_Ilhas;
import br.com.bravotia.p_ilhas.api.ApiResult;
import br.com.bravotia.p_ilhas.api.PetAppearanceSnapshot;
import br.com.bravotia.p_ilhas.api.PetVisualType;
import br.com.bravotia.p_ilhas.biome.BiomeDefinition;
import br.com.bravotia.p_ilhas.island.Island;
import br.com.bravotia.p_ilhas.island.IslandDimension;
import br.com.bravotia.p_ilhas.market.MarketOrder;
import br.com.bravotia.p_ilhas.pet.PetAppearanceDefinition;
import br.com.bravotia.p_ilhas.pet.PetCosmeticDefinition;
import br.com.bravotia.p_ilhas.pet.PetExpeditionDefinition;
import br.com.bravotia.p_ilhas.pet.PetSkillType;
import br.com.bravotia.p_ilhas.pet.PetState;
import br.com.bravotia.p_ilhas.schematic.SchematicType;
import br.com.bravotia.p_ilhas.season.GlobalEventHistoryEntry;
import br.com.bravotia.p_ilhas.season.SeasonHistoryEntry;
import br.com.bravotia.p_ilhas.util.NumberUtil;
import br.com.bravotia.p_ilhas.util.TextUtil;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.bukkit.Material;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Builds the entries that fill the plugin's menus from the island, pet, season, market, schematic
 * and biome services.
 */
public class MenuService {

    private final P_Ilhas plugin;

    /**
     * One menu item before rendering: its look, its click actions as "ACTION:args" strings, its
     * placeholder values and the template id used to style it.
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

        private MenuEntry(Material material,
                   String headPlayer,
                   String headBase64,
                   String name,
                   List<String> lore,
                   int amount,
                   boolean glow,
                   Integer customModelData,
                   List<String> actions,
                   Map<String, String> placeholders,
                   String templateId) {
            this.material = material;
            this.headPlayer = headPlayer;
            this.headBase64 = headBase64;
            // Null name, lore, actions and placeholders fall back to defaults; heads, model data
            // and template id may stay null.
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

    /**
     * Returns an empty list when the season service is absent.
     */
    private List<MenuEntry> seasonHistoryEntries() {
        if (plugin.getSeasonService() == null) return List.of();
        List<MenuEntry> entries = new ArrayList<>();
        // Seasons are listed first, then global events, each in the order the service returns
        // them.
        for (SeasonHistoryEntry entry : plugin.getSeasonService().history()) {
            // Only the first winner is shown as champion; an empty winner list shows "Nenhum".
            String champion = entry.winners().isEmpty()
                    ? "Nenhum"
                    : entry.winners().getFirst().islandName() + " (" + entry.winners().getFirst().ownerName() + ")";
            entries.add(new MenuEntry(
                    Material.WRITABLE_BOOK,
                    null,
                    null,
                    entry.displayName(),
                    List.of(),
                    1,
                    false,
                    null,
                    List.of(),
                    Map.of(
                            "item_id", "season_" + entry.seasonId() + "_" + entry.endedAt(),
                            "history_kind", "Temporada",
                            "history_name", entry.displayName(),
                            "history_start", plugin.getSeasonService().formatTimestamp(entry.startedAt()),
                            "history_end", plugin.getSeasonService().formatTimestamp(entry.endedAt()),
                            "history_participants", String.valueOf(entry.participatingIslands()),
                            "history_metric_label", "Pontos totais",
                            "history_total_points", String.valueOf(entry.totalPoints()),
                            "history_champion", champion
                    ),
                    "history_entry"
            ));
        }
        for (GlobalEventHistoryEntry entry : plugin.getSeasonService().globalHistory()) {
            String champion = entry.winners().isEmpty()
                    ? "Nenhum"
                    : entry.winners().getFirst().islandName() + " (" + entry.winners().getFirst().ownerName() + ")";
            entries.add(new MenuEntry(
                    Material.BEACON,
                    null,
                    null,
                    entry.displayName(),
                    List.of(),
                    1,
                    false,
                    null,
                    List.of(),
                    Map.of(
                            "item_id", "event_" + entry.eventId() + "_" + entry.endedAt(),
                            "history_kind", "Evento global",
                            "history_name", entry.displayName(),
                            "history_start", plugin.getSeasonService().formatTimestamp(entry.startedAt()),
                            "history_end", plugin.getSeasonService().formatTimestamp(entry.endedAt()),
                            "history_participants", String.valueOf(entry.participatingIslands()),
                            "history_metric_label", "Contribuicao total",
                            "history_total_points", String.valueOf(entry.totalContribution()),
                            "history_champion", champion
                    ),
                    "history_entry"
            ));
        }
        return entries;
    }

    private List<MenuEntry> petMobEntries(Player player, Island island) {
        // Every pet list is empty without an island or a pet service.
        if (island == null || plugin.getPetService() == null) return List.of();
        PetAppearanceSnapshot appearance = plugin.getPetService().appearance(island);
        List<MenuEntry> entries = new ArrayList<>();
        for (EntityType type : plugin.getPetService().allowedMobTypes()) {
            // Only an existing appearance of MOB type can mark a mob as selected.
            boolean selected = appearance != null
                    && appearance.type() == PetVisualType.MOB
                    && appearance.mobType().equalsIgnoreCase(type.name());
            boolean allowed = plugin.getPetService().canUseMobType(player, island, type);
            // Uses the mob's spawn egg when such a material exists and a lead otherwise.
            Material icon = Material.matchMaterial(type.name() + "_SPAWN_EGG");
            if (icon == null) icon = Material.LEAD;
            String template = selected ? "pet_mob_selected" : allowed ? "pet_mob_available" : "pet_mob_locked";
            entries.add(new MenuEntry(
                    icon,
                    null,
                    null,
                    friendlyEntityType(type),
                    List.of(),
                    1,
                    selected,
                    null,
                    allowed && !selected ? List.of("PET_SET_MOB:" + type.name()) : List.of(),
                    Map.of(
                            "item_id", type.name().toLowerCase(Locale.ROOT),
                            "pet_mob_id", type.name(),
                            "pet_mob_name", friendlyEntityType(type),
                            "pet_mob_selected", String.valueOf(selected),
                            "pet_mob_allowed", String.valueOf(allowed)
                    ),
                    template
            ));
        }
        return entries;
    }

    private List<MenuEntry> petSkillEntries(Player player, Island island) {
        if (island == null || plugin.getPetService() == null) return List.of();
        PetState state = plugin.getPetService().state(island);
        int availablePoints = plugin.getPetService().availableSkillPoints(state);
        List<MenuEntry> entries = new ArrayList<>();
        for (PetSkillType skill : PetSkillType.values()) {
            int current = state.skillLevel(skill);
            int maximum = plugin.getPetService().skillMaxLevel(skill);
            int cost = plugin.getPetService().skillUpgradeCost(skill, current);
            // Maxed wins over affordability, so a maxed skill never offers an upgrade even with
            // points to spare.
            boolean maxed = current >= maximum;
            boolean canUpgrade = !maxed
                    && availablePoints >= cost
                    && plugin.getPetService().canManageEvolution(player, island, "pilhas.pet.skills");
            // Template precedence is maxed, then available, then locked.
            String template = maxed ? "skill_maxed" : canUpgrade ? "skill_available" : "skill_locked";
            entries.add(new MenuEntry(
                    plugin.getPetService().skillIcon(skill),
                    null,
                    null,
                    plugin.getPetService().skillName(skill),
                    List.of(),
                    Math.max(1, current),
                    maxed,
                    null,
                    canUpgrade ? List.of("PET_UPGRADE_SKILL:" + skill.id()) : List.of(),
                    Map.ofEntries(
                            Map.entry("item_id", skill.id()),
                            Map.entry("skill_id", skill.id()),
                            Map.entry("skill_name", plugin.getPetService().skillName(skill)),
                            Map.entry("skill_description", plugin.getPetService().skillDescription(skill)),
                            Map.entry("skill_level", String.valueOf(current)),
                            Map.entry("skill_max_level", String.valueOf(maximum)),
                            Map.entry("skill_cost", String.valueOf(cost)),
                            Map.entry("skill_bonus", plugin.getPetService().skillBonusText(state, skill)),
                            Map.entry("skill_can_upgrade", String.valueOf(canUpgrade)),
                            Map.entry("skill_maxed", String.valueOf(maxed))
                    ),
                    template
            ));
        }
        return entries;
    }

    private List<MenuEntry> petExpeditionEntries(Player player, Island island) {
        if (island == null || plugin.getPetService() == null) return List.of();
        PetState state = plugin.getPetService().state(island);
        int petLevel = plugin.getPetService().level(state);
        // Read once so every entry judges readiness against the same instant.
        long now = System.currentTimeMillis();
        List<MenuEntry> entries = new ArrayList<>();
        for (PetExpeditionDefinition definition : plugin.getPetService().expeditions()) {
            boolean current = state.hasActiveExpedition() && state.expeditionId().equals(definition.id());
            boolean ready = current && state.expeditionReady(now);
            boolean levelAllowed = petLevel >= definition.minimumLevel();
            // Any running expedition blocks starting another, so while one is active every other
            // entry falls to the locked template.
            boolean canStart = !state.hasActiveExpedition()
                    && levelAllowed
                    && plugin.getPetService().canManageEvolution(player, island, "pilhas.pet.expeditions");
            // Template precedence is ready, then active, then available, then locked.
            String template = current
                    ? (ready ? "expedition_ready" : "expedition_active")
                    : canStart ? "expedition_available" : "expedition_locked";
            entries.add(new MenuEntry(
                    definition.icon(),
                    null,
                    null,
                    definition.displayName(),
                    List.of(),
                    1,
                    current,
                    null,
                    canStart ? List.of("PET_START_EXPEDITION:" + definition.id()) : List.of(),
                    Map.ofEntries(
                            Map.entry("item_id", definition.id()),
                            Map.entry("expedition_entry_id", definition.id()),
                            Map.entry("expedition_entry_name", definition.displayName()),
                            Map.entry("expedition_entry_min_level", String.valueOf(definition.minimumLevel())),
                            Map.entry("expedition_entry_duration", plugin.getPetService().formatDuration(
                                    plugin.getPetService().effectiveExpeditionSeconds(state, definition))),
                            Map.entry("expedition_entry_xp", String.valueOf(definition.petExperience())),
                            Map.entry("expedition_entry_unlock_chance", String.format(Locale.US, "%.0f%%", definition.unlockChance() * 100.0D)),
                            Map.entry("expedition_entry_current", String.valueOf(current)),
                            Map.entry("expedition_entry_ready", String.valueOf(ready)),
                            Map.entry("expedition_entry_can_start", String.valueOf(canStart))
                    ),
                    template
            ));
        }
        return entries;
    }

    private List<MenuEntry> petCosmeticEntries(Player player, Island island) {
        if (island == null || plugin.getPetService() == null) return List.of();
        PetState state = plugin.getPetService().state(island);
        List<MenuEntry> entries = new ArrayList<>();
        for (PetCosmeticDefinition definition : plugin.getPetService().cosmetics()) {
            boolean selected = state.activeCosmetic().equals(definition.id());
            // The collection bypass permission unlocks every cosmetic regardless of stored state.
            boolean unlocked = state.hasCosmetic(definition.id()) || plugin.getPetService().hasCollectionBypass(player);
            String template = selected ? "cosmetic_selected" : unlocked ? "cosmetic_unlocked" : "cosmetic_locked";
            entries.add(new MenuEntry(
                    definition.icon(),
                    null,
                    null,
                    definition.displayName(),
                    List.of(),
                    1,
                    selected,
                    null,
                    unlocked && !selected ? List.of("PET_SELECT_COSMETIC:" + definition.id()) : List.of(),
                    Map.of(
                            "item_id", definition.id(),
                            "cosmetic_entry_id", definition.id(),
                            "cosmetic_entry_name", definition.displayName(),
                            "cosmetic_entry_unlock_level", String.valueOf(definition.unlockLevel()),
                            "cosmetic_entry_selected", String.valueOf(selected),
                            "cosmetic_entry_unlocked", String.valueOf(unlocked)
                    ),
                    template
            ));
        }
        return entries;
    }

    private List<MenuEntry> petCollectionEntries(Player player, Island island) {
        if (island == null || plugin.getPetService() == null) return List.of();
        PetState state = plugin.getPetService().state(island);
        PetAppearanceSnapshot currentAppearance = plugin.getPetService().appearance(island);
        List<MenuEntry> entries = new ArrayList<>();
        for (PetAppearanceDefinition definition : plugin.getPetService().collectionAppearances()) {
            // Mob appearances match by mob type; skull appearances by texture or by player name
            boolean selected = definition.visualType() == currentAppearance.type() && (
                    definition.visualType() == PetVisualType.MOB
                            ? definition.mobType().equalsIgnoreCase(currentAppearance.mobType())
                            : (!definition.skullSource().isBlank() && definition.skullSource().equals(currentAppearance.skullSource()))
                            || (!definition.skullPlayer().isBlank() && definition.skullPlayer().equalsIgnoreCase(currentAppearance.skullPlayer()))
            );
            // The same bypass unlocks every collection appearance.
            boolean unlocked = state.hasAppearance(definition.id()) || plugin.getPetService().hasCollectionBypass(player);
            String template = selected ? "appearance_selected" : unlocked ? "appearance_unlocked" : "appearance_locked";
            entries.add(new MenuEntry(
                    definition.icon(),
                    null,
                    null,
                    definition.displayName(),
                    List.of(),
                    1,
                    selected,
                    null,
                    unlocked && !selected ? List.of("PET_APPLY_COLLECTION:" + definition.id()) : List.of(),
                    Map.of(
                            "item_id", definition.id(),
                            "collection_entry_id", definition.id(),
                            "collection_entry_name", definition.displayName(),
                            "collection_entry_type", definition.visualType().name(),
                            "collection_entry_unlock_level", String.valueOf(definition.unlockLevel()),
                            "collection_entry_selected", String.valueOf(selected),
                            "collection_entry_unlocked", String.valueOf(unlocked)
                    ),
                    template
            ));
        }
        return entries;
    }

    private String friendlyEntityType(EntityType type) {
        // A null type yields the fixed label "Mob".
        if (type == null) return "Mob";
        // Turns an enum name into title case, e.g. ZOMBIE_VILLAGER becomes "Zombie Villager";
        // blank parts from doubled underscores are skipped.
        String[] words = type.name().toLowerCase(Locale.ROOT).split("_");
        StringBuilder result = new StringBuilder();
        for (String word : words) {
            if (word.isBlank()) continue;
            if (!result.isEmpty()) result.append(' ');
            result.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return result.toString();
    }

    private void sendPetAppearanceResult(Player player, ApiResult<PetAppearanceSnapshot> result) {
        if (player == null || result == null) return;
        if (result.success()) {
            Map<String, String> values = new HashMap<>();
            // A success without a value still sends the updated message, just without
            // placeholders.
            result.valueOptional().ifPresent(appearance -> {
                values.put("type", appearance.type().name());
                values.put("mob", appearance.mobType());
                // The skin placeholder prefers the texture source and falls back to the player
                // name when the source is blank.
                values.put("skin", appearance.skullSource().isBlank() ? appearance.skullPlayer() : appearance.skullSource());
            });
            plugin.getLanguageService().send(player, "pet.appearance.updated", values);
            return;
        }
        // Codes not listed here fall back to the generic failure message.
        String path = switch (result.code()) {
            case "NO_PERMISSION" -> "general.no_permission";
            case "OWNER_ONLY" -> "pet.appearance.owner_only";
            case "PET_HIDDEN" -> "pet.appearance.hidden";
            case "PET_DISABLED" -> "pet.appearance.pet_disabled";
            case "CUSTOMIZATION_DISABLED" -> "pet.appearance.disabled";
            case "MOB_NOT_ALLOWED" -> "pet.appearance.invalid_mob";
            case "INVALID_SKULL_TEXTURE" -> "pet.appearance.invalid_texture";
            case "INVALID_PLAYER_SKIN" -> "pet.appearance.invalid_player";
            case "CANCELLED" -> "pet.appearance.cancelled";
            case "STORAGE_ERROR" -> "island.storage_error";
            default -> "pet.appearance.failed";
        };
        plugin.getLanguageService().send(player, path);
        // Only these two codes close the inventory; every other failure leaves the menu open.
        if (result.code().equals("PET_HIDDEN") || result.code().equals("PET_DISABLED")) {
            player.closeInventory();
        }
    }

    private boolean ensurePetEnabled(Player player) {
        // A null player fails without any message.
        if (player == null) return false;
        // A missing service counts the same as a disabled one: the player is told and the menu is
        // closed.
        if (plugin.getPetService() == null || !plugin.getPetService().enabled()) {
            plugin.getLanguageService().send(player, "pet.disabled");
            player.closeInventory();
            return false;
        }
        return true;
    }

    /**
     * Reports any access failure to the player; use the three-argument form with false for a
     * silent check.
     */
    private boolean ensurePetAppearanceAccess(Player player, Island island) {
        return ensurePetAppearanceAccess(player, island, true);
    }

    private boolean ensurePetAppearanceAccess(Player player, Island island, boolean sendFailure) {
        if (player == null) return false;
        ApiResult<PetAppearanceSnapshot> access = plugin.getPetService().appearanceAccess(player, island);
        if (!access.success() && sendFailure) {
            sendPetAppearanceResult(player, access);
        }
        return access.success();
    }

    private List<MenuEntry> selectedMarketOrderEntries(Map<String, String> context) {
        // A missing or non-numeric id becomes -1; if no order is found the list is empty.
        long orderId = NumberUtil.parseLong(context.get("market_order_id"), -1L);
        return plugin.getMarketService().order(orderId)
                .map(order -> marketOrderEntries(List.of(order), "market_detail", false))
                .orElseGet(List::of);
    }

    private List<MenuEntry> marketOrderEntries(List<MarketOrder> orders, String templateId, boolean openDetails) {
        if (orders == null || orders.isEmpty()) return List.of();
        List<MenuEntry> entries = new ArrayList<>();
        for (MarketOrder order : orders) {
            ItemStack template = order.template();
            // A null or air template is shown as a chest.
            Material material = template == null || template.getType().isAir() ? Material.CHEST : template.getType();
            entries.add(new MenuEntry(
                    material,
                    null,
                    null,
                    order.itemLabel(),
                    List.of(),
                    1,
                    false,
                    null,
                    openDetails ? List.of("OPEN_MARKET_ORDER:" + order.id()) : List.of(),
                    marketOrderPlaceholders(order),
                    templateId
            ));
        }
        return entries;
    }

    private Map<String, String> marketOrderPlaceholders(MarketOrder order) {
        if (order == null) return Map.of();
        ItemStack template = order.template();
        // Only a null template gives "CHEST" here; an air template reports its own type name.
        String material = template == null ? "CHEST" : template.getType().name();
        // An order with no seller yet shows the language's waiting text.
        String seller = order.sellerName() == null ? plugin.getLanguageService().get("market.common.waiting") : order.sellerName();
        String buyerIsland = plugin.getIslandManager().getIsland(order.buyerIslandId())
                .map(Island::getName)
                .orElse(order.buyerIslandId().toString());
        // Progress is a whole percentage clamped to 0..100, with amount 0 treated as 1; for
        // example 37 collected of 64 gives 57.8, shown as 58.
        int progress = Math.max(0, Math.min(100, (int) Math.round(order.collected() * 100.0D / Math.max(1, order.amount()))));
        // The divisor is never below 1, so an order with amount 0 reports its whole price as the
        // unit price; 640 over 64 units gives 10.
        double unitPrice = order.totalPrice() / Math.max(1, order.amount());
        // Formatted in the server's default time zone.
        String createdAt = Instant.ofEpochMilli(order.createdAt())
                .atZone(ZoneId.systemDefault())
                .format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm"));
        return Map.ofEntries(
                Map.entry("item_id", String.valueOf(order.id())),
                Map.entry("order_id", String.valueOf(order.id())),
                Map.entry("order_item", order.itemLabel()),
                Map.entry("order_material", material),
                Map.entry("order_amount", String.valueOf(order.amount())),
                Map.entry("order_collected", String.valueOf(order.collected())),
                Map.entry("order_delivered", String.valueOf(order.delivered())),
                Map.entry("order_returned", String.valueOf(order.returned())),
                Map.entry("order_remaining", String.valueOf(order.remaining())),
                Map.entry("order_progress", String.valueOf(progress)),
                Map.entry("order_price", TextUtil.money(order.totalPrice())),
                Map.entry("order_unit_price", TextUtil.money(unitPrice)),
                Map.entry("order_buyer", order.buyerName()),
                Map.entry("order_buyer_island", buyerIsland),
                Map.entry("order_seller", seller),
                Map.entry("order_status", plugin.getLanguageService().get("market.status_name." + order.status().name().toLowerCase(Locale.ROOT))),
                Map.entry("order_created_at", createdAt)
        );
    }

    private List<MenuEntry> schematicEntries(Player player) {
        List<MenuEntry> entries = new ArrayList<>();
        for (SchematicType type : plugin.getSchematicService().getTypes()) {
            // Only overworld schematics are offered for island creation.
            if (type.dimension() != IslandDimension.OVERWORLD) continue;
            // A blank permission means the schematic is open to every player.
            boolean allowed = type.permission().isBlank() || player.hasPermission(type.permission());
            entries.add(new MenuEntry(
                    type.icon(),
                    null,
                    null,
                    type.displayName(),
                    append(type.description(), allowed ? "&eClique para criar." : "&cSem permiss\u00e3o."),
                    1,
                    false,
                    null,
                    allowed ? List.of("CREATE_ISLAND:" + type.id()) : List.of(),
                    Map.of("schematic", type.id(), "item_id", type.id()),
                    allowed ? "schematic_available" : "schematic_locked"
            ));
        }
        return entries;
    }

    private List<MenuEntry> biomeEntries(Player player, Island island, IslandDimension dimension) {
        if (island == null) return List.of();
        List<MenuEntry> entries = new ArrayList<>();
        String selected = island.getBiomeId(dimension);
        for (BiomeDefinition biome : plugin.getBiomeService().all()) {
            // Biomes not allowed in this dimension are left out entirely.
            if (!biome.allowedDimensions().contains(dimension)) continue;
            // Comparison ignores case; when the island has no biome set for this dimension nothing
            // is marked current.
            boolean current = biome.id().equalsIgnoreCase(selected);
            // Access comes from a blank permission, the permission node, or a per-island unlock
            // setting named biome_unlocked_ followed by the biome id.
            boolean allowed = biome.permission().isBlank()
                    || player.hasPermission(biome.permission())
                    || island.setting("biome_unlocked_" + biome.id(), false);
            entries.add(new MenuEntry(
                    allowed ? biome.material() : Material.BARRIER,
                    null,
                    null,
                    biome.displayName(),
                    biome.lore(),
                    1,
                    current,
                    null,
                    allowed && !current ? List.of("SELECT_BIOME:" + biome.id() + ":" + dimension.name()) : List.of(),
                    Map.of(
                            "item_id", biome.id(),
                            "biome_id", biome.id(),
                            "biome_name", biome.displayName(),
                            "biome_material", biome.material().name(),
                            "biome_cost", TextUtil.money(biome.cost()),
                            "biome_permission", biome.permission().isBlank() ? "-" : biome.permission(),
                            "biome_lore", String.join("\n", biome.lore()),
                            "dimension", dimension.displayName(),
                            "dimension_id", dimension.name()
                    ),
                    current ? "selected" : allowed ? "available" : "locked"
            ));
        }
        return entries;
    }
}
