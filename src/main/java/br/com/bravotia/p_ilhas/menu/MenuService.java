/*
 * Renders chest menus configured in YAML and runs what their items do. openMenu reads
 * menus/<id>.yml and fills in static items and a paged list of dynamic entries. It records each
 * slot's action strings in a MenuHolder, along with the menu id, page and context map. handleClick
 * fills placeholders into a slot's actions and runs each one through executeAction, which
 * navigates, runs commands or changes island, pet, market, bank and admin data, usually reopening
 * a menu afterwards. navigate pushes the current menu onto a per-player history that back pops,
 * and two marker sets let handleClose tell menu swaps and action closes apart from a player
 * closing a submenu.
 */
package br.com.bravotia.p_ilhas.menu;

import br.com.bravotia.p_ilhas.P_Ilhas;
import br.com.bravotia.p_ilhas.ability.AbilityDefinition;
import br.com.bravotia.p_ilhas.api.ApiResult;
import br.com.bravotia.p_ilhas.api.PetAppearanceSnapshot;
import br.com.bravotia.p_ilhas.api.PetEvolutionSnapshot;
import br.com.bravotia.p_ilhas.api.PetVisualType;
import br.com.bravotia.p_ilhas.biome.BiomeDefinition;
import br.com.bravotia.p_ilhas.border.BorderType;
import br.com.bravotia.p_ilhas.economy.BankTransaction;
import br.com.bravotia.p_ilhas.island.Island;
import br.com.bravotia.p_ilhas.island.IslandDimension;
import br.com.bravotia.p_ilhas.island.IslandDimensionData;
import br.com.bravotia.p_ilhas.island.IslandMember;
import br.com.bravotia.p_ilhas.island.IslandPermission;
import br.com.bravotia.p_ilhas.island.IslandRole;
import br.com.bravotia.p_ilhas.island.IslandStatus;
import br.com.bravotia.p_ilhas.market.MarketAccount;
import br.com.bravotia.p_ilhas.market.MarketActionResult;
import br.com.bravotia.p_ilhas.market.MarketChestLink;
import br.com.bravotia.p_ilhas.market.MarketOrder;
import br.com.bravotia.p_ilhas.market.MarketOrderStatus;
import br.com.bravotia.p_ilhas.mission.Mission;
import br.com.bravotia.p_ilhas.mission.MissionCategory;
import br.com.bravotia.p_ilhas.mission.MissionScope;
import br.com.bravotia.p_ilhas.mission.MissionType;
import br.com.bravotia.p_ilhas.neighbor.NeighborEntry;
import br.com.bravotia.p_ilhas.permission.ManageAction;
import br.com.bravotia.p_ilhas.pet.PetAppearanceDefinition;
import br.com.bravotia.p_ilhas.pet.PetCosmeticDefinition;
import br.com.bravotia.p_ilhas.pet.PetExpeditionDefinition;
import br.com.bravotia.p_ilhas.pet.PetSkillType;
import br.com.bravotia.p_ilhas.pet.PetState;
import br.com.bravotia.p_ilhas.reputation.ReputationCategory;
import br.com.bravotia.p_ilhas.reputation.ReputationStats;
import br.com.bravotia.p_ilhas.reputation.ReputationVote;
import br.com.bravotia.p_ilhas.schematic.SchematicType;
import br.com.bravotia.p_ilhas.season.GlobalEventDefinition;
import br.com.bravotia.p_ilhas.season.GlobalEventHistoryEntry;
import br.com.bravotia.p_ilhas.season.InvasionDefinition;
import br.com.bravotia.p_ilhas.season.InvasionRuntime;
import br.com.bravotia.p_ilhas.season.SeasonHistoryEntry;
import br.com.bravotia.p_ilhas.season.SeasonRankingEntry;
import br.com.bravotia.p_ilhas.season.SeasonTrophy;
import br.com.bravotia.p_ilhas.top.TopEntry;
import br.com.bravotia.p_ilhas.upgrade.Upgrade;
import br.com.bravotia.p_ilhas.util.ItemBuilder;
import br.com.bravotia.p_ilhas.util.NumberUtil;
import br.com.bravotia.p_ilhas.util.TextUtil;
import io.papermc.paper.registry.RegistryAccess;
import io.papermc.paper.registry.RegistryKey;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import me.clip.placeholderapi.PlaceholderAPI;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.Sound;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Opens the plugin's menus, keeps each player's navigation history and handles
 * menu close and click events.
 *
 * Routes configured menu actions to the plugin's services and then navigates, reopens or closes
 * menus.
 *
 * Builds the entries that fill the plugin's menus from the island, pet, season, market, schematic
 * and biome services.
 */
public class MenuService {

    /**
     * Item ids whose sections the dynamic renderer uses itself: content and entry as default entry
     * templates, empty and empty_item as the no-entries marker, and previous and next as pager
     * buttons. renderStaticItems skips them, comparing in lower case, but only in menus that have
     * a dynamic section. In a plain menu an item named next is drawn like any other item.
     */
    private static final Set<String> RESERVED_DYNAMIC_ITEM_IDS = Set.of(
            "content",
            "entry",
            "empty",
            "empty_item",
            "previous",
            "next"
    );
    private final P_Ilhas plugin;
    /**
     * Key of the tag written on every built item. buildItem stores the configured item id under
     * it, and buildDynamicItem stores the entry's item_id placeholder, or the rendered name when
     * that placeholder is absent.
     */
    private final NamespacedKey itemKey;
    /**
     * Per-player back stack with the newest menu at the head. navigate pushes the menu being left
     * and trims the stack to 30 entries. back pops until it finds a menu different from the
     * current one. clearHistory drops the whole stack whenever a public open method or a root
     * action starts a new chain.
     */
    private final Map<UUID, Deque<MenuSnapshot>> historyByPlayer = new ConcurrentHashMap<>();
    /**
     * Players whose open plugin menu openMenu is replacing with another menu. While the id is in
     * this set, handleClose ignores the close event fired by the swap. A task on the next tick
     * removes the id, so only closes until then are suppressed.
     */
    private final Set<UUID> menuTransitions = ConcurrentHashMap.newKeySet();
    /**
     * Players whose inventory closeForAction shut on purpose. handleClose removes the id when the
     * close event arrives, which both detects and consumes it, so exactly one close skips back
     * navigation. A next-tick task clears any mark that no event used.
     */
    private final Set<UUID> intentionalClosures = ConcurrentHashMap.newKeySet();

    public MenuService(P_Ilhas plugin) {
        this.plugin = plugin;
        this.itemKey = new NamespacedKey(plugin, "menu-item");
    }

    /**
     * Root entry point. clearHistory drops any earlier back stack, and the empty context makes
     * contextIsland fall back to the player's own island.
     */
    public void openMain(Player player) {
        clearHistory(player);
        openMenu("main", player, Map.of(), 0);
    }

    /**
     * Like every public open method, this starts a fresh navigation chain. back_menu names the
     * menu that back opens when the stack is empty, which stays the case right after clearHistory
     * until the player navigates further.
     */
    public void openCreate(Player player) {
        clearHistory(player);
        openMenu("create", player, Map.of("back_menu", "main"), 0);
    }

    public void openMissions(Player player) {
        clearHistory(player);
        openMenu("missions_categories", player, Map.of("back_menu", "main"), 0);
    }

    public void openMissionCategory(Player player, String category) {
        clearHistory(player);
        // The category is stored in lower case, the same form the OPEN_MISSION_CATEGORY action
        // writes, so history snapshots of one category compare equal in MenuSnapshot.sameTarget.
        // missionEntries compares it ignoring case anyway.
        openMenu("mission_category", player, Map.of("category", category.toLowerCase(Locale.ROOT), "back_menu", "missions_categories"), 0);
    }

    public void openUpgrades(Player player) {
        clearHistory(player);
        openMenu("upgrades", player, Map.of("back_menu", "main"), 0);
    }

    public void openAbilities(Player player) {
        // The permission check runs first. A null ability service then counts as disabled. Either
        // failure only sends a message and leaves whatever is open untouched. The OPEN_ABILITIES
        // action repeats both checks for button clicks.
        if (!player.hasPermission("pilhas.abilities")) {
            plugin.getLanguageService().send(player, "general.no_permission");
            return;
        }
        if (plugin.getAbilityService() == null || !plugin.getAbilityService().isEnabled()) {
            plugin.getLanguageService().send(player, "abilities.disabled");
            return;
        }
        clearHistory(player);
        openMenu("abilities", player, Map.of("back_menu", "main"), 0);
    }

    public void openPet(Player player) {
        // When the pet feature is off, ensurePetEnabled also closes the player's inventory, so a
        // refused call leaves no menu open.
        if (!ensurePetEnabled(player)) return;
        clearHistory(player);
        openMenu("pet", player, Map.of("back_menu", "main"), 0);
    }

    public void openPetAppearance(Player player) {
        // The island is null for a player without one, or for a null player.
        // ensurePetAppearanceAccess asks the pet service whether access is allowed, and on refusal
        // it sends the matching message through sendPetAppearanceResult before this method
        // returns.
        Island island = player == null ? null : plugin.getIslandManager().getIslandByPlayer(player.getUniqueId()).orElse(null);
        if (!ensurePetAppearanceAccess(player, island)) return;
        clearHistory(player);
        openMenu("pet_appearance", player, Map.of("back_menu", "pet"), 0);
    }

    public void openPetMobs(Player player) {
        Island island = player == null ? null : plugin.getIslandManager().getIslandByPlayer(player.getUniqueId()).orElse(null);
        if (!ensurePetAppearanceAccess(player, island)) return;
        clearHistory(player);
        openMenu("pet_mobs", player, Map.of("back_menu", "pet_appearance"), 0);
    }

    public void openPetSkull(Player player) {
        Island island = player == null ? null : plugin.getIslandManager().getIslandByPlayer(player.getUniqueId()).orElse(null);
        if (!ensurePetAppearanceAccess(player, island)) return;
        clearHistory(player);
        openMenu("pet_skull", player, Map.of("back_menu", "pet_appearance"), 0);
    }

    public void openPetSkills(Player player) {
        if (!ensurePetEnabled(player)) return;
        clearHistory(player);
        openMenu("pet_skills", player, Map.of("back_menu", "pet"), 0);
    }

    public void openPetExpeditions(Player player) {
        if (!ensurePetEnabled(player)) return;
        clearHistory(player);
        openMenu("pet_expeditions", player, Map.of("back_menu", "pet"), 0);
    }

    public void openPetCosmetics(Player player) {
        if (!ensurePetEnabled(player)) return;
        clearHistory(player);
        openMenu("pet_cosmetics", player, Map.of("back_menu", "pet"), 0);
    }

    public void openPetCollection(Player player) {
        if (!ensurePetEnabled(player)) return;
        clearHistory(player);
        openMenu("pet_collection", player, Map.of("back_menu", "pet"), 0);
    }

    public void openSeason(Player player) {
        clearHistory(player);
        openMenu("season", player, Map.of("back_menu", "main"), 0);
    }

    public void openSeasonRanking(Player player) {
        clearHistory(player);
        openMenu("season_ranking", player, Map.of("back_menu", "season"), 0);
    }

    public void openGlobalEvents(Player player) {
        clearHistory(player);
        openMenu("global_events", player, Map.of("back_menu", "season"), 0);
    }

    public void openInvasions(Player player) {
        clearHistory(player);
        openMenu("invasions", player, Map.of("back_menu", "season"), 0);
    }

    public void openTrophies(Player player) {
        clearHistory(player);
        openMenu("trophies", player, Map.of("back_menu", "season"), 0);
    }

    public void openSeasonHistory(Player player) {
        clearHistory(player);
        openMenu("season_history", player, Map.of("back_menu", "season"), 0);
    }

    public void openMembers(Player player) {
        clearHistory(player);
        openMenu("members", player, Map.of("back_menu", "main"), 0);
    }

    public void openMemberRole(Player player, UUID memberId) {
        clearHistory(player);
        openMenu("member_role", player, Map.of("member_uuid", memberId.toString(), "back_menu", "members"), 0);
    }

    public void openMemberPermissions(Player player, IslandRole role) {
        clearHistory(player);
        openMenu("member_permissions", player, Map.of("role", role.name(), "back_menu", "members"), 0);
    }

    public void openSettings(Player player) {
        clearHistory(player);
        openMenu("settings", player, Map.of("back_menu", "main"), 0);
    }

    /**
     * categoryMenu is used as the menu id exactly as given. It must match a file under menus/, and
     * for setting entries to appear it must be one of the settings_* ids that dynamicEntries maps
     * to a category.
     */
    public void openSettingsCategory(Player player, String categoryMenu) {
        clearHistory(player);
        openMenu(categoryMenu, player, Map.of("back_menu", "settings"), 0);
    }

    public void openBorders(Player player) {
        clearHistory(player);
        openMenu("borders", player, Map.of("back_menu", "main"), 0);
    }

    public void openBiomes(Player player) {
        clearHistory(player);
        // The dimension the player stands in is captured now and stored in the context.
        // biomeEntries therefore keeps listing that dimension's biomes on page changes and back
        // navigation, even after the player moves.
        openMenu("biomes", player, Map.of("back_menu", "main", "dimension", plugin.getDimensionService().dimensionAt(player.getLocation()).name()), 0);
    }

    public void openDimensions(Player player) {
        clearHistory(player);
        openMenu("dimensions", player, Map.of("back_menu", "main"), 0);
    }

    public void openTop(Player player) {
        openTopCategory(player, "LEVEL");
    }

    public void openTopCategory(Player player, String type) {
        clearHistory(player);
        // A null or blank type becomes LEVEL, and anything else is upper-cased, so bank becomes
        // BANK and matches topCategoryIcon and formatTopValue. The display name is resolved once
        // and frozen in the context.
        String normalizedType = type == null || type.isBlank() ? "LEVEL" : type.toUpperCase(Locale.ROOT);
        openMenu("top_category", player, Map.of("top_type", normalizedType, "top_category_name", plugin.getTopService().displayName(normalizedType), "back_menu", "main"), 0);
    }

    public void openVisits(Player player) {
        clearHistory(player);
        openMenu("visits", player, Map.of("back_menu", "main"), 0);
    }

    public void openNeighbors(Player player) {
        // The player's own island is required, and its id goes into the context. contextIsland
        // reads island_id first, so the neighbours list stays anchored to this island.
        Island source = plugin.getIslandManager().getIslandByPlayer(player.getUniqueId()).orElse(null);
        if (source == null) {
            plugin.getLanguageService().send(player, "neighbors.no_island");
            return;
        }
        if (!plugin.getNeighborService().isEnabled()) {
            plugin.getLanguageService().send(player, "neighbors.disabled");
            return;
        }
        clearHistory(player);
        openMenu("neighbors", player, Map.of("island_id", source.getId().toString(), "back_menu", "main"), 0);
    }

    public void openReputation(Player player, Island target, String backMenu) {
        if (target == null) {
            plugin.getLanguageService().send(player, "island.not_found");
            return;
        }
        if (!plugin.getReputationService().isEnabled()) {
            plugin.getLanguageService().send(player, "reputation.disabled");
            return;
        }
        clearHistory(player);
        // The target's id becomes island_id, which contextIsland reads first, so the reputation
        // menu shows, and votes on, the target rather than the viewer's island. A null or blank
        // backMenu falls back to main.
        openMenu("reputation", player, Map.of("island_id", target.getId().toString(), "back_menu", backMenu == null || backMenu.isBlank() ? "main" : backMenu), 0);
    }

    public void openReputation(Player player, Island target) {
        openReputation(player, target, "main");
    }

    public void refreshReputation(Player player, Island target) {
        // Redraws the reputation menu without touching history. Null arguments and offline players
        // are ignored.
        if (player == null || target == null || !player.isOnline()) return;
        // If the reputation menu is already open, its context (including back_menu) and its page
        // are kept and only island_id is replaced. Otherwise the menu opens fresh at page 0 with
        // main as the back target.
        if (player.getOpenInventory().getTopInventory().getHolder() instanceof MenuHolder holder && holder.menuId().equalsIgnoreCase("reputation")) {
            Map<String, String> context = new HashMap<>(holder.context());
            context.put("island_id", target.getId().toString());
            openMenu("reputation", player, context, holder.page());
        } else {
            openMenu("reputation", player, Map.of("island_id", target.getId().toString(), "back_menu", "main"), 0);
        }
    }

    public void openBank(Player player) {
        clearHistory(player);
        openMenu("bank", player, Map.of("back_menu", "main"), 0);
    }

    public void openBankManage(Player player) {
        clearHistory(player);
        openMenu("bank_manage", player, Map.of("back_menu", "bank"), 0);
    }

    public void openMarket(Player player) {
        clearHistory(player);
        openMenu("market", player, Map.of("back_menu", "main"), 0);
    }

    public void openMarketOrders(Player player) {
        clearHistory(player);
        openMenu("market_orders", player, Map.of("back_menu", "market"), 0);
    }

    public void openMarketMyOrders(Player player) {
        clearHistory(player);
        openMenu("market_my_orders", player, Map.of("back_menu", "market"), 0);
    }

    public void openMarketHistory(Player player) {
        clearHistory(player);
        // History is cleared before the load, so even a failed load leaves an empty stack. The
        // menu opens only after historyAsync completes without error. Its entries come from the
        // synchronous history call with limit 50 in dynamicEntries, so this call only decides
        // whether and when the menu opens.
        plugin.getMarketService().historyAsync(player.getUniqueId(), 50).whenComplete((history, error) -> {
            if (error != null) {
                plugin.getLanguageService().send(player, "island.storage_error");
                return;
            }
            openMenu("market_history", player, Map.of("back_menu", "market"), 0);
        });
    }

    public void openMarketOrder(Player player, long orderId) {
        // A missing order sends a message and falls back to the order list, which clears history
        // itself, so no order menu is opened with an id that no longer resolves.
        if (plugin.getMarketService().order(orderId).isEmpty()) {
            plugin.getLanguageService().send(player, "market.menu.order_missing");
            openMarketOrders(player);
            return;
        }
        clearHistory(player);
        openMenu("market_order", player, Map.of("market_order_id", String.valueOf(orderId), "back_menu", "market_orders"), 0);
    }

    public void openWarps(Player player) {
        clearHistory(player);
        openMenu("warps", player, Map.of("back_menu", "main"), 0);
    }

    public void openAdminMain(Player player, String targetName) {
        // Looks the target up by owner name. An unknown name only sends island.not_found and opens
        // nothing.
        Island island = plugin.getIslandManager().findIslandByOwnerName(targetName).orElse(null);
        if (island == null) {
            plugin.getLanguageService().send(player, "island.not_found");
            return;
        }
        openAdminMain(player, island);
    }

    public void openAdminMain(Player player, Island island) {
        clearHistory(player);
        // adminContext puts the island id, owner UUID and owner name into the context.
        // contextIsland therefore resolves the target island for every admin menu instead of the
        // admin's own. The admin sub-menus below all use admin_main as their fallback back target.
        openMenu("admin_main", player, adminContext(island, "main"), 0);
    }

    public void openAdminIsland(Player player, Island island) {
        clearHistory(player);
        openMenu("admin_island", player, adminContext(island, "admin_main"), 0);
    }

    public void openAdminSettings(Player player, Island island) {
        clearHistory(player);
        openMenu("admin_settings", player, adminContext(island, "admin_main"), 0);
    }

    public void openAdminMembers(Player player, Island island) {
        clearHistory(player);
        openMenu("admin_members", player, adminContext(island, "admin_main"), 0);
    }

    public void openAdminUpgrades(Player player, Island island) {
        clearHistory(player);
        openMenu("admin_upgrades", player, adminContext(island, "admin_main"), 0);
    }

    public void openAdminMissions(Player player, Island island) {
        clearHistory(player);
        openMenu("admin_missions", player, adminContext(island, "admin_main"), 0);
    }

    public void openAdminBank(Player player, Island island) {
        clearHistory(player);
        openMenu("admin_bank", player, adminContext(island, "admin_main"), 0);
    }

    public void openAdminPet(Player player, Island island) {
        clearHistory(player);
        openMenu("admin_pet", player, adminContext(island, "admin_main"), 0);
    }

    /**
     * Central renderer behind every open, navigate, back and redraw. It never changes history:
     * callers decide whether to clear it or push onto it first.
     */
    public void openMenu(String menuId, Player player, Map<String, String> context, int page) {
        // Loaded from menus/<menuId>.yml through the config service. A null section means there is
        // no such menu, and only a message is sent.
        ConfigurationSection config = menuConfig(menuId);
        if (config == null) {
            plugin.getLanguageService().send(player, "general.menu_missing", Map.of("menu", menuId));
            return;
        }
        // A menu stays on unless enabled is explicitly false.
        if (!config.getBoolean("enabled", true)) {
            plugin.getLanguageService().send(player, "general.menu_disabled", Map.of("menu", menuId));
            return;
        }

        // Resolved once and shared by the visibility checks, placeholders and entry builders, so
        // one render sees a single consistent island.
        Island island = contextIsland(player, context);
        Map<String, String> placeholders = basePlaceholders(player, island, context);
        ConfigurationSection dynamic = config.getConfigurationSection("dynamic");
        // Entries are built only when a dynamic section exists. dynamicEntries chooses the builder
        // by menu id, so a dynamic menu whose id it does not list renders the empty state.
        List<MenuEntry> entries = dynamic == null ? List.of() : dynamicEntries(menuId, player, island, context);
        List<Integer> contentSlots = dynamic == null ? List.of() : dynamic.getIntegerList("content_slots");
        // At least 1, so the page count below never divides by zero when content_slots is empty.
        int pageSize = Math.max(1, contentSlots.size());
        // Ceiling division: 45 entries over 28 slots gives ceil(1.61) = 2 pages. Zero entries
        // still counts as one page, which keeps the clamp below valid.
        int pages = dynamic == null ? 1 : Math.max(1, (int) Math.ceil((double) entries.size() / pageSize));
        // Clamps the requested page into range. Asking for page 5 when there are 2 pages shows
        // index 1, and a negative page shows index 0. PAGE actions rely on this clamp instead of
        // checking bounds themselves.
        int currentPage = Math.min(Math.max(0, page), pages - 1);
        // page and page_human are both 1-based, and page_index is 0-based. These keys are written
        // after basePlaceholders copied the context, so they override context keys with the same
        // names.
        placeholders.put("page", String.valueOf(currentPage + 1));
        placeholders.put("page_human", String.valueOf(currentPage + 1));
        placeholders.put("page_index", String.valueOf(currentPage));
        placeholders.put("pages", String.valueOf(pages));
        placeholders.put("pages_total", String.valueOf(pages));
        placeholders.put("entries", String.valueOf(entries.size()));
        placeholders.put("page_size", String.valueOf(contentSlots.size()));
        // Both are 0-based and clamped at each end, ready for PAGE:{previous_page} and
        // PAGE:{next_page}. On the first page previous_page is 0, and on the last page next_page
        // equals the current index.
        placeholders.put("previous_page", String.valueOf(Math.max(0, currentPage - 1)));
        placeholders.put("next_page", String.valueOf(Math.min(pages - 1, currentPage + 1)));

        // A missing size defaults to 54. normalizeSize then rounds it down to a multiple of 9
        // between 9 and 54.
        int size = normalizeSize(config.getInt("size", 54));
        // The title gets placeholders and colour codes first, then the legacy section-sign
        // serializer parses it into a component.
        String title = applyText(player, config.getString("title", "&8P_Ilhas"), placeholders);
        // The holder is built before rendering because the render methods record each slot's
        // actions in it. handleClick later reads them back by raw slot.
        MenuHolder holder = new MenuHolder(menuId, player.getUniqueId(), currentPage, context);
        Inventory inventory = Bukkit.createInventory(holder, size, LegacyComponentSerializer.legacySection().deserialize(title));
        // Static items are drawn first, so dynamic entries and pager buttons drawn afterwards
        // replace any static item, and its actions, in a shared slot.
        renderStaticItems(player, island, inventory, holder, config, placeholders);
        renderDynamicItems(player, island, inventory, holder, config, placeholders, entries, contentSlots, currentPage, pages);
        // Checked before openInventory, because afterwards the top inventory is already the new
        // menu.
        boolean replacingPluginMenu = player.getOpenInventory().getTopInventory().getHolder() instanceof MenuHolder;
        // Marks the swap so handleClose ignores the old menu's close event. Without the mark,
        // replacing a submenu would count as the player closing it and would trigger back
        // navigation. The mark is lifted on the next tick.
        if (replacingPluginMenu) menuTransitions.add(player.getUniqueId());
        player.openInventory(inventory);
        if (replacingPluginMenu) {
            Bukkit.getScheduler().runTask(plugin, () -> menuTransitions.remove(player.getUniqueId()));
        }
        // Played after the inventory opens, and only when open_sound.enabled is true.
        playConfiguredMenuSound(player, config.getConfigurationSection("open_sound"));
    }

    /**
     * Opens another menu and remembers the current one for back. A null player or holder, or a
     * blank menu id, does nothing.
     */
    private void navigate(Player player, MenuHolder current, String menuId, Map<String, String> context, int page) {
        if (player == null || current == null || menuId == null || menuId.isBlank()) return;
        // The target page is clamped to 0 or more so it compares the same way a rendered holder's
        // page would.
        MenuSnapshot target = new MenuSnapshot(menuId, context, Math.max(0, page));
        MenuSnapshot source = MenuSnapshot.from(current);
        // Reopening the exact same menu, page and context pushes nothing, so repeated clicks on
        // one button do not fill the stack with duplicates.
        if (!source.sameTarget(target)) {
            Deque<MenuSnapshot> history = historyByPlayer.computeIfAbsent(player.getUniqueId(), ignored -> new ArrayDeque<>());
            history.push(source);
            // push adds at the head, so removeLast drops the oldest entries once more than 30 are
            // stored.
            while (history.size() > 30) {
                history.removeLast();
            }
        }
        // openMenu receives the unclamped page and clamps it against the real page count itself.
        openMenu(menuId, player, context, page);
    }

    /**
     * A back triggered by a click reports an empty history with menus.back_empty.
     */
    private void back(Player player, MenuHolder holder) {
        back(player, holder, true);
    }

    private void back(Player player, MenuHolder holder, boolean notifyEmptyHistory) {
        // top_category always returns to main and clears history, because switching ranking
        // categories opens top_category directly without pushing history.
        if (holder != null && holder.menuId().equalsIgnoreCase("top_category")) {
            clearHistory(player);
            openMenu("main", player, Map.of(), 0);
            return;
        }
        Deque<MenuSnapshot> history = historyByPlayer.get(player.getUniqueId());
        // Snapshot of the menu being left. It is used to skip stack entries that would only reopen
        // this same menu.
        MenuSnapshot current = MenuSnapshot.from(holder);
        // Pops until an entry differs from the current menu. A stack whose head equals the current
        // menu loses that head, and the next entry opens. Popped entries are gone for good, so
        // repeated backs walk down the stack.
        while (history != null && !history.isEmpty()) {
            MenuSnapshot previous = history.pop();
            if (!previous.sameTarget(current)) {
                // Opened with openMenu rather than navigate, so going back pushes nothing.
                openMenu(previous.menuId(), player, previous.context(), previous.page());
                return;
            }
        }
        // With an empty stack, the context's back_menu decides where to go. A back_menu that names
        // the current menu itself becomes main, so back never reopens the same menu.
        String fallback = holder.context().getOrDefault("back_menu", "main");
        if (fallback.equalsIgnoreCase(holder.menuId())) fallback = "main";
        if (notifyEmptyHistory) {
            plugin.getLanguageService().send(player, "menus.back_empty");
        }
        // main opens with an empty context, so it shows the player's own island. Any other
        // fallback keeps the current context, which carries island_id and the admin target keys.
        openMenu(fallback, player, fallback.equalsIgnoreCase("main") ? Map.of() : holder.context(), 0);
    }

    /**
     * A null player is ignored.
     */
    private void clearHistory(Player player) {
        if (player != null) historyByPlayer.remove(player.getUniqueId());
    }

    /**
     * Called on every close of a plugin menu. It decides whether the close ends navigation or is
     * turned into a back step.
     */
    public void handleClose(Player player, MenuHolder holder) {
        if (player == null || holder == null) return;
        UUID playerId = player.getUniqueId();
        // remove both tests for and consumes an action close. A transition is only tested, because
        // its own next-tick task removes it.
        if (intentionalClosures.remove(playerId) || menuTransitions.contains(playerId)) return;
        // With the close lock off, or on a root menu, closing ends the session: history is dropped
        // and nothing reopens.
        if (!lockSubmenuClose() || isRootMenu(holder.menuId())) {
            clearHistory(player);
            return;
        }
        // Deferred one tick so the player's view after the close is known. Opening another
        // inventory within that tick cancels the back step.
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (!player.isOnline()) {
                clearHistory(player);
                return;
            }
            Inventory topInventory = player.getOpenInventory().getTopInventory();
            // Another plugin menu is already open, so there is nothing to restore.
            if (topInventory.getHolder() instanceof MenuHolder) return;
            InventoryType type = topInventory.getType();
            // The previous menu reopens only when the player is back on their own inventory view,
            // of type CRAFTING or CREATIVE. Any other container opened in the meantime is left
            // alone.
            if (type != InventoryType.CRAFTING && type != InventoryType.CREATIVE) return;
            // false suppresses menus.back_empty, since the player did not press a back button.
            back(player, holder, false);
        });
    }

    /**
     * Closes the inventory for actions that need the world view, such as teleports, chat prompts
     * and island creation, without handleClose treating the close as a submenu close.
     */
    private void closeForAction(Player player) {
        if (player == null) return;
        UUID playerId = player.getUniqueId();
        // The mark is added before closeInventory so the close event produced by that call finds
        // it.
        intentionalClosures.add(playerId);
        player.closeInventory();
        // Cleans up on the next tick when no close event consumed the mark, for example when no
        // inventory was open.
        Bukkit.getScheduler().runTask(plugin, () -> intentionalClosures.remove(playerId));
    }

    /**
     * Defaults to true, which makes closing a submenu step back instead of closing.
     */
    private boolean lockSubmenuClose() {
        return plugin.getConfig().getBoolean("menu_navigation.lock_submenu_close", true);
    }

    private boolean isRootMenu(String menuId) {
        if (menuId == null) return false;
        // Root menus are those where closing really closes. They are read from
        // menu_navigation.root_menus and compared ignoring case.
        List<String> configured = plugin.getConfig().getStringList("menu_navigation.root_menus");
        // An empty or absent list falls back to main and admin_main.
        if (configured.isEmpty()) configured = List.of("main", "admin_main");
        return configured.stream().anyMatch(root -> root.equalsIgnoreCase(menuId));
    }

    public void handleClick(MenuHolder holder, InventoryClickEvent event) {
        // Clicks by anything other than a player are ignored.
        if (!(event.getWhoClicked() instanceof Player player)) return;
        // Actions are looked up by raw slot, the index the render methods recorded. Slots with no
        // recorded list do nothing.
        List<String> actions = holder.actions(event.getRawSlot());
        if (actions == null || actions.isEmpty()) return;
        // The island and placeholders are recomputed at click time and applied to each action
        // again. Entry-specific tokens such as {skill_id} must already have been filled at render
        // time, since this pass only has the base placeholders and the context.
        Island island = contextIsland(player, holder.context());
        Map<String, String> placeholders = basePlaceholders(player, island, holder.context());
        // Every action runs in order with the original holder, even after an earlier one reopened
        // or closed the menu. This lets one click combine, for example, a message with CLOSE.
        for (String rawAction : actions) {
            String action = applyRaw(player, rawAction, placeholders);
            executeAction(player, holder, island, action, event);
        }
    }

    /**
     * Value form of an opened menu for the back stack. The id, context and page are enough for
     * openMenu to redraw it.
     */
    private record MenuSnapshot(String menuId, Map<String, String> context, int page) {
        private static MenuSnapshot from(MenuHolder holder) {
            // Copies the holder's context into a map of its own, so the snapshot shares nothing
            // with the holder.
            return new MenuSnapshot(holder.menuId(), new HashMap<>(holder.context()), holder.page());
        }

        /**
         * The menu id is compared ignoring case, while page and context must match exactly. So
         * Main page 0 with an empty context equals main page 0, but the same menu on page 1 does
         * not.
         */
        private boolean sameTarget(MenuSnapshot other) {
            return other != null
                    && this.menuId.equalsIgnoreCase(other.menuId)
                    && this.page == other.page
                    && this.context.equals(other.context);
        }
    }

    /**
     * One row of dynamic content produced by an entry builder. buildDynamicItem treats its fields
     * as defaults that a template section may override. Its placeholders are merged into the
     * render map, and templateId selects the template section.
     */
    private static final class MenuEntry {
        private final Material material;
        private final String headPlayer;
        private final String headBase64;
        private final String name;
        private final List<String> lore;
        private final int amount;
        private final boolean glow;
        /**
         * null means the entry sets no custom model data. A template value replaces it when
         * present.
         */
        private final Integer customModelData;
        /**
         * Default actions. resolveActions combines them with the template's actions according to
         * action_mode.
         */
        private final List<String> actions;
        /**
         * The item_id key here also supplies the item tag and the first template lookup in
         * resolveTemplate.
         */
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
            // A null name, lore, action list or placeholder map becomes a default, so rendering
            // never needs to null-check these fields.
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
     * Draws every configured item that is enabled, visible and not reserved, placing it in all of
     * its slots and recording its actions for each slot.
     */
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
            // Sections flagged as dynamic templates are never placed as static items.
            if (section.getBoolean("dynamic_template", false)) continue;
            // Reserved ids are skipped only in dynamic menus, where the dynamic renderer draws
            // those sections itself.
            if (dynamic != null && RESERVED_DYNAMIC_ITEM_IDS.contains(itemId.toLowerCase(Locale.ROOT))) continue;
            // canView checks require_island, require_no_island and the view permission.
            // canViewContextualItem then hides pet and market buttons that do not apply right now.
            if (!canView(player, island, section)) continue;
            if (!canViewContextualItem(player, island, holder, itemId)) continue;
            // An item with neither slot nor slots is skipped without a warning.
            List<Integer> slots = readSlots(section);
            if (slots.isEmpty()) continue;
            ItemStack item = buildItem(player, itemId, section, placeholders);
            if (item == null) continue;
            // Without click_permission the item is still shown, but it records an empty action
            // list, so clicking it does nothing.
            List<String> actions = canClick(player, island, section) ? applyRaw(player, section.getStringList("actions"), placeholders) : List.of();
            // The same ItemStack and the same action list go into every slot of the item.
            for (int slot : slots) {
                // Slots outside the inventory are logged and skipped instead of failing the whole
                // menu.
                if (slot >= 0 && slot < inventory.getSize()) {
                    inventory.setItem(slot, item);
                    holder.setActions(slot, actions);
                } else {
                    plugin.getLogger().warning("Menu '" + holder.menuId() + "' possui slot invalido para item '" + itemId + "': " + slot);
                }
            }
        }
    }

    /**
     * Fills the content slots with the current page's entries, then adds the pager buttons.
     */
    private void renderDynamicItems(Player player, Island island, Inventory inventory, MenuHolder holder, ConfigurationSection config, Map<String, String> placeholders, List<MenuEntry> entries, List<Integer> contentSlots, int currentPage, int pages) {
        ConfigurationSection dynamic = config.getConfigurationSection("dynamic");
        // Without content slots nothing dynamic is drawn, even though openMenu still counted pages
        // with a page size of 1.
        if (dynamic == null || contentSlots.isEmpty()) return;
        int pageSize = contentSlots.size();
        ConfigurationSection items = config.getConfigurationSection("items");
        ConfigurationSection templates = config.getConfigurationSection("templates");
        if (entries.isEmpty()) {
            // With no entries, the empty item goes to empty_slot, which defaults to the first
            // content slot, and no pager is drawn.
            int emptySlot = dynamic.getInt("empty_slot", contentSlots.get(0));
            renderEmptyState(player, island, inventory, holder, items, emptySlot, placeholders);
            return;
        }
        // Index of the first entry on this page. For example, page index 1 with 28 slots starts at
        // entry 28.
        int start = currentPage * pageSize;
        // Stops at the end of the page or at the last entry, so on the last page some content
        // slots keep whatever the static render put there.
        for (int index = 0; index < pageSize && start + index < entries.size(); index++) {
            int slot = contentSlots.get(index);
            MenuEntry entry = entries.get(start + index);
            // Layering order: base placeholders first, then the entry's own values, then the
            // entry_* keys, each layer overriding the one before.
            Map<String, String> merged = new HashMap<>(placeholders);
            merged.putAll(entry.placeholders);
            // entry_index is 0-based across all pages, and entry_position is 1-based, so entry 28
            // shows as position 29.
            merged.put("entry_index", String.valueOf(start + index));
            merged.put("entry_position", String.valueOf(start + index + 1));
            merged.put("entry_material", entry.material == null ? "STONE" : entry.material.name());
            merged.put("entry_name", entry.name == null ? "" : entry.name);
            merged.put("entry_lore", entry.lore == null ? "" : String.join("\n", entry.lore));
            merged.put("entry_amount", String.valueOf(entry.amount));
            merged.put("entry_glow", String.valueOf(entry.glow));
            merged.put("entry_template", entry.templateId == null ? "" : entry.templateId);

            // The template is chosen by item_id first, then by templateId, then from the default
            // content or entry item.
            ConfigurationSection template = resolveTemplate(items, templates, entry.templateId, entry.placeholders.get("item_id"));
            // If the player may not view the template, the entry is skipped and its slot keeps
            // what was rendered there before.
            if (template != null && !canView(player, island, template)) continue;
            ItemStack item = buildDynamicItem(player, entry, template, merged);
            // A null item means the template is disabled, and an out-of-range slot is logged. In
            // either case the entry is skipped.
            if (item == null || slot < 0 || slot >= inventory.getSize()) {
                if (slot < 0 || slot >= inventory.getSize()) plugin.getLogger().warning("Menu '" + holder.menuId() + "' possui content slot invalido: " + slot);
                continue;
            }
            inventory.setItem(slot, item);
            // If the template's click permission fails, no actions are recorded. Otherwise
            // resolveActions combines the entry's and the template's actions.
            holder.setActions(slot, template != null && !canClick(player, island, template) ? List.of() : resolveActions(player, entry, template, merged));
        }
        // Pager slots default to -1, which means no pager button.
        int previousSlot = dynamic.getInt("previous_slot", -1);
        int nextSlot = dynamic.getInt("next_slot", -1);
        // previous appears only after the first page, and next only when a later page exists. Each
        // button targets the adjacent 0-based page.
        if (previousSlot >= 0 && currentPage > 0) setPagerItem(player, island, inventory, holder, items, "previous", previousSlot, currentPage - 1, placeholders);
        if (nextSlot >= 0 && currentPage + 1 < pages) setPagerItem(player, island, inventory, holder, items, "next", nextSlot, currentPage + 1, placeholders);
    }

    /**
     * Draws the single item shown when a dynamic menu has no entries.
     */
    private void renderEmptyState(Player player, Island island, Inventory inventory, MenuHolder holder, ConfigurationSection items, int slot, Map<String, String> placeholders) {
        if (items == null || slot < 0 || slot >= inventory.getSize()) return;
        // empty is used when both sections exist; empty_item is only the fallback.
        ConfigurationSection empty = Optional.ofNullable(items.getConfigurationSection("empty"))
                .orElse(items.getConfigurationSection("empty_item"));
        if (empty == null || !empty.getBoolean("enabled", true) || !canView(player, island, empty)) return;
        // The item is tagged as empty whichever of the two sections supplied it.
        ItemStack item = buildItem(player, "empty", empty, placeholders);
        if (item == null) return;
        inventory.setItem(slot, item);
        // Actions are recorded with placeholders filled only when the click permission passes.
        holder.setActions(slot, canClick(player, island, empty) ? applyRaw(player, empty.getStringList("actions"), placeholders) : List.of());
    }

    /**
     * Lookup order: templates.<item_id> as a per-entry override, then templates.<templateId>, then
     * items.content, then items.entry, else null. For example, a biome entry with item_id desert
     * and template available uses templates.desert if it exists, otherwise templates.available.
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
     * Combines entry and template actions. When the template has no actions key, or its list is
     * empty, the entry's own actions stay. When the entry has no actions, the template's are used.
     */
    private List<String> resolveActions(Player player, MenuEntry entry, ConfigurationSection template, Map<String, String> placeholders) {
        List<String> defaultActions = applyRaw(player, entry.actions, placeholders);
        if (template == null || !template.contains("actions")) return defaultActions;
        List<String> templateActions = applyRaw(player, template.getStringList("actions"), placeholders);
        if (templateActions.isEmpty()) return defaultActions;
        if (defaultActions.isEmpty()) return templateActions;
        // For entry actions [A] and template actions [B], APPEND gives [A, B], PREPEND gives [B,
        // A], and OVERRIDE or any unknown mode gives [B].
        String mode = template.getString("action_mode", "OVERRIDE").toUpperCase(Locale.ROOT);
        return switch (mode) {
            case "APPEND" -> append(defaultActions, templateActions);
            case "PREPEND" -> append(templateActions, defaultActions);
            default -> templateActions;
        };
    }

    /**
     * Draws one pager button. When the menu has no previous or next section, a default arrow is
     * used. An existing section that is disabled or hidden from the player removes the button
     * entirely.
     */
    private void setPagerItem(Player player, Island island, Inventory inventory, MenuHolder holder, ConfigurationSection items, String itemId, int slot, int targetPage, Map<String, String> placeholders) {
        ConfigurationSection section = items == null ? null : items.getConfigurationSection(itemId);
        if (section != null && (!section.getBoolean("enabled", true) || !canView(player, island, section))) return;
        Map<String, String> merged = new HashMap<>(placeholders);
        // target_page is 0-based for PAGE actions; target_page_human is 1-based for display.
        merged.put("target_page", String.valueOf(targetPage));
        merged.put("target_page_human", String.valueOf(targetPage + 1));
        ItemStack item = section == null ? new ItemBuilder(Material.ARROW).name(itemId.equals("previous") ? "&ePagina anterior" : "&eProxima pagina").build() : buildItem(player, itemId, section, merged);
        if (item == null || slot < 0 || slot >= inventory.getSize()) return;
        inventory.setItem(slot, item);
        List<String> configuredActions = section == null ? List.of() : applyRaw(player, section.getStringList("actions"), merged);
        // Without configured actions the button simply switches to the target page.
        holder.setActions(slot, section == null || canClick(player, island, section) ? (configuredActions.isEmpty() ? List.of("PAGE:" + targetPage) : configuredActions) : List.of());
    }

    /*
     * Dispatches a clicked menu action string: checks permissions and state, then opens menus,
     * runs commands, or changes island, market, pet, bank and admin data.
     */
    private void executeAction(Player player, MenuHolder holder, Island island, String action, InventoryClickEvent clickEvent) {
        // Blank actions are ignored, including those left empty after placeholder substitution.
        if (action == null || action.isBlank()) return;
        // raw keeps the original case for arguments such as ids and names. upper is used only to
        // match prefixes.
        String raw = action.trim();
        String upper = raw.toUpperCase(Locale.ROOT);

        // Every ADMIN_ action passes a permission gate before any dispatch. It needs pilhas.admin,
        // or the node that adminPermissionForAction maps the prefix to.
        if (upper.startsWith("ADMIN_") && !hasAdminActionPermission(player, raw)) {
            plugin.getLanguageService().send(player, "general.no_permission");
            return;
        }

        if (upper.equals("CLOSE")) {
            // In a submenu with the close lock on, CLOSE behaves like BACK. Otherwise history is
            // dropped and closeForAction closes the inventory, so handleClose does not navigate.
            if (!isRootMenu(holder.menuId()) && lockSubmenuClose()) {
                back(player, holder);
            }
            else { clearHistory(player); closeForAction(player); }
            return;
        }
        // BACK reports an empty history with menus.back_empty before using the fallback.
        if (upper.equals("BACK")) { back(player, holder); return; }
        // Reopens the same menu and context at another page without touching history. An
        // unparsable number becomes 0, and openMenu clamps pages that are out of range.
        if (upper.startsWith("PAGE:")) { openMenu(holder.menuId(), player, holder.context(), NumberUtil.parseInt(raw.substring("PAGE:".length()), 0)); return; }
        if (upper.startsWith("OPEN_MENU:")) {
            // The target id is lower-cased and the current menu becomes its back_menu. navigate
            // pushes the current menu onto history.
            navigate(player, holder, raw.substring("OPEN_MENU:".length()).toLowerCase(Locale.ROOT), mergeContext(holder.context(), "back_menu", holder.menuId()), 0);
            return;
        }
        if (upper.equals("OPEN_MAIN")) { clearHistory(player); openMenu("main", player, Map.of(), 0); return; }
        if (upper.startsWith("PLAYER_COMMAND:") || upper.startsWith("COMMAND:")) {
            // COMMAND: and PLAYER_COMMAND: both run the rest of the text as the clicking player.
            // The prefix that actually matched decides how many characters are cut off.
            String prefix = upper.startsWith("COMMAND:") ? "COMMAND:" : "PLAYER_COMMAND:";
            player.performCommand(raw.substring(prefix.length()).trim());
            return;
        }
        if (upper.startsWith("CONSOLE_COMMAND:") || upper.startsWith("CONSOLE:")) {
            // CONSOLE: and CONSOLE_COMMAND: run the rest of the text from the console sender.
            String prefix = upper.startsWith("CONSOLE:") ? "CONSOLE:" : "CONSOLE_COMMAND:";
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), raw.substring(prefix.length()).trim());
            return;
        }
        if (upper.startsWith("OP_COMMAND:")) {
            // Operator status is granted only when the player lacks it. The finally block removes
            // it again even when the command throws, and players who were already operators keep
            // their status.
            boolean temporaryOp = !player.isOp();
            try {
                if (temporaryOp) player.setOp(true);
                player.performCommand(raw.substring("OP_COMMAND:".length()).trim());
            } finally {
                if (temporaryOp) player.setOp(false);
            }
            return;
        }
        // MESSAGE goes only to the clicking player. BROADCAST goes to every online player and to
        // the console, parsed from ampersand colour codes.
        if (upper.startsWith("MESSAGE:")) { player.sendMessage(TextUtil.color(raw.substring("MESSAGE:".length()))); return; }
        if (upper.startsWith("BROADCAST:")) {
            TextComponent component = LegacyComponentSerializer.legacyAmpersand().deserialize(raw.substring("BROADCAST:".length()));
            Bukkit.getOnlinePlayers().forEach(target -> target.sendMessage(component));
            Bukkit.getConsoleSender().sendMessage(component);
            return;
        }
        // The rest of the string is a sound spec that playActionSound parses.
        if (upper.startsWith("SOUND:")) { playActionSound(player, raw.substring("SOUND:".length())); return; }
        // The inventory closes first. The island is then created from the schematic id that
        // follows the prefix.
        if (upper.startsWith("CREATE_ISLAND:")) { closeForAction(player); plugin.getIslandManager().createIsland(player, raw.substring("CREATE_ISLAND:".length())); return; }
        // Needs a context island with a home location that resolves. The border is applied after
        // the teleport so it matches the destination. Without an island or home, the click does
        // nothing.
        if (upper.equals("TELEPORT_HOME")) { if (island != null && island.getHome().toLocation() != null) { closeForAction(player); player.teleport(island.getHome().toLocation()); plugin.getBorderService().applyBorder(player, island); } return; }
        if (upper.equals("OPEN_MARKET")) {
            navigate(player, holder, "market", mergeContext(holder.context(), "back_menu", holder.menuId()), 0);
            return;
        }
        if (upper.equals("OPEN_MARKET_ORDERS")) {
            navigate(player, holder, "market_orders", mergeContext(holder.context(), "back_menu", holder.menuId()), 0);
            return;
        }
        if (upper.equals("OPEN_MARKET_MY_ORDERS")) {
            navigate(player, holder, "market_my_orders", mergeContext(holder.context(), "back_menu", holder.menuId()), 0);
            return;
        }
        if (upper.equals("OPEN_MARKET_HISTORY")) {
            // History loads asynchronously first. Only a successful load navigates; an error sends
            // a message and leaves the current menu open.
            plugin.getMarketService().historyAsync(player.getUniqueId(), 50).whenComplete((history, throwable) -> {
                if (throwable != null) plugin.getLanguageService().send(player, "island.storage_error");
                else navigate(player, holder, "market_history", mergeContext(holder.context(), "back_menu", holder.menuId()), 0);
            });
            return;
        }
        if (upper.startsWith("OPEN_MARKET_ORDER:")) {
            // -1 when the id does not parse. The order lookup then decides whether the order
            // exists.
            long orderId = NumberUtil.parseLong(raw.substring("OPEN_MARKET_ORDER:".length()), -1L);
            if (plugin.getMarketService().order(orderId).isEmpty()) {
                plugin.getLanguageService().send(player, "market.menu.order_missing");
                // A missing order sends a message and opens the open-orders list directly, without
                // pushing history.
                openMenu("market_orders", player, Map.of("back_menu", "market"), 0);
                return;
            }
            navigate(player, holder, "market_order", mergeContext(holder.context(), Map.of(
                    "market_order_id", String.valueOf(orderId),
                    "back_menu", holder.menuId())), 0);
            return;
        }
        if (upper.startsWith("MARKET_ACCEPT:")) {
            long orderId = NumberUtil.parseLong(raw.substring("MARKET_ACCEPT:".length()), -1L);
            // Runs asynchronously, and an exception or a null result becomes fail("storage").
            // Success opens the player's own orders; failure redraws the current menu on its page.
            plugin.getMarketService().acceptOrder(player, island, orderId).whenComplete((result, throwable) -> {
                MarketActionResult safe = throwable == null && result != null ? result : MarketActionResult.fail("storage");
                sendMarketResult(player, safe);
                if (safe.success()) openMenu("market_my_orders", player, Map.of("back_menu", "market"), 0);
                else openMenu(holder.menuId(), player, holder.context(), holder.page());
            });
            return;
        }
        if (upper.startsWith("MARKET_CANCEL:")) {
            long orderId = NumberUtil.parseLong(raw.substring("MARKET_CANCEL:".length()), -1L);
            plugin.getMarketService().cancelOrder(player, orderId).whenComplete((result, throwable) -> {
                MarketActionResult safe = throwable == null && result != null ? result : MarketActionResult.fail("storage");
                sendMarketResult(player, safe);
                // After a cancel, success shows the player's own orders, and failure redraws the
                // current menu, here at page 0.
                openMenu(safe.success() ? "market_my_orders" : holder.menuId(), player,
                        safe.success() ? Map.of("back_menu", "market") : holder.context(), 0);
            });
            return;
        }
        if (upper.equals("MARKET_LINK_CHEST")) {
            // The chest is the block the player is looking at within 6 blocks. The menu is redrawn
            // whatever the result.
            plugin.getMarketService().linkChest(player, island, player.getTargetBlockExact(6)).whenComplete((result, throwable) -> {
                sendMarketResult(player, throwable == null && result != null ? result : MarketActionResult.fail("storage"));
                openMenu(holder.menuId(), player, holder.context(), holder.page());
            });
            return;
        }
        if (upper.equals("MARKET_UNLINK_CHEST")) {
            plugin.getMarketService().unlinkChest(player, island).whenComplete((result, throwable) -> {
                sendMarketResult(player, throwable == null && result != null ? result : MarketActionResult.fail("storage"));
                openMenu(holder.menuId(), player, holder.context(), holder.page());
            });
            return;
        }
        if (upper.equals("MARKET_REGULARIZE")) {
            plugin.getMarketService().regularize(player).whenComplete((result, throwable) -> {
                sendMarketResult(player, throwable == null && result != null ? result : MarketActionResult.fail("storage"));
                openMenu(holder.menuId(), player, holder.context(), holder.page());
            });
            return;
        }
        if (upper.equals("MARKET_PROCESS")) {
            // Processes all of the player's orders synchronously, reports with a generic message,
            // then redraws.
            plugin.getMarketService().processPlayerOrders(player.getUniqueId());
            plugin.getLanguageService().send(player, "market.processed");
            openMenu(holder.menuId(), player, holder.context(), holder.page());
            return;
        }
        if (upper.startsWith("MARKET_PROCESS_ORDER:")) {
            long orderId = NumberUtil.parseLong(raw.substring("MARKET_PROCESS_ORDER:".length()), -1L);
            MarketActionResult result = plugin.getMarketService().processOrder(player, orderId);
            sendMarketResult(player, result);
            // If the order still exists after processing, its detail menu is redrawn. Otherwise
            // the player's order list opens.
            if (plugin.getMarketService().order(orderId).isPresent()) openMenu(holder.menuId(), player, holder.context(), holder.page());
            else openMenu("market_my_orders", player, Map.of("back_menu", "market"), 0);
            return;
        }
        if (upper.equals("MARKET_CREATE_HELP")) {
            // Only sends the two help messages; no menu changes.
            plugin.getLanguageService().send(player, "market.menu.create_help_material");
            plugin.getLanguageService().send(player, "market.menu.create_help_hand");
            return;
        }
        // The season buttons navigate with the current menu as the back target and keep the rest
        // of the context.
        if (upper.equals("OPEN_SEASON")) { navigate(player, holder, "season", mergeContext(holder.context(), "back_menu", holder.menuId()), 0); return; }
        if (upper.equals("OPEN_SEASON_RANKING")) { navigate(player, holder, "season_ranking", mergeContext(holder.context(), "back_menu", holder.menuId()), 0); return; }
        if (upper.equals("OPEN_GLOBAL_EVENTS")) { navigate(player, holder, "global_events", mergeContext(holder.context(), "back_menu", holder.menuId()), 0); return; }
        if (upper.equals("OPEN_INVASIONS")) { navigate(player, holder, "invasions", mergeContext(holder.context(), "back_menu", holder.menuId()), 0); return; }
        if (upper.equals("OPEN_TROPHIES")) { navigate(player, holder, "trophies", mergeContext(holder.context(), "back_menu", holder.menuId()), 0); return; }
        if (upper.equals("OPEN_SEASON_HISTORY")) { navigate(player, holder, "season_history", mergeContext(holder.context(), "back_menu", holder.menuId()), 0); return; }
        if (upper.startsWith("START_INVASION:")) {
            // The invasion id follows the prefix. The current menu is redrawn on the same page
            // whatever the outcome, so hints and actions show the new state.
            plugin.getSeasonService().startInvasion(player, raw.substring("START_INVASION:".length()));
            openMenu(holder.menuId(), player, holder.context(), holder.page());
            return;
        }
        if (upper.equals("CLAIM_INVASION")) { plugin.getSeasonService().claimInvasion(player); openMenu(holder.menuId(), player, holder.context(), holder.page()); return; }
        if (upper.equals("CANCEL_INVASION")) { plugin.getSeasonService().cancelInvasion(player, island, false); openMenu(holder.menuId(), player, holder.context(), holder.page()); return; }
        if (upper.equals("OPEN_MISSIONS")) { navigate(player, holder, "missions_categories", mergeContext(holder.context(), "back_menu", holder.menuId()), 0); return; }
        if (upper.startsWith("OPEN_MISSION_CATEGORY:")) {
            navigate(player, holder, "mission_category", mergeContext(holder.context(), Map.of(
                    "category", raw.substring("OPEN_MISSION_CATEGORY:".length()).toLowerCase(Locale.ROOT),
                    "back_menu", holder.menuId())), 0);
            return;
        }
        if (upper.startsWith("OPEN_ADMIN_MISSION_CATEGORY:")) {
            navigate(player, holder, "admin_mission_category", mergeContext(holder.context(), Map.of(
                    "category", raw.substring("OPEN_ADMIN_MISSION_CATEGORY:".length()).toLowerCase(Locale.ROOT),
                    "back_menu", holder.menuId())), 0);
            return;
        }
        // Like many branches here, this requires a context island. Without one the condition is
        // false, and the action falls through the remaining checks to the unknown-action warning.
        if (upper.startsWith("DELIVER_MISSION:") && island != null) { plugin.getMissionService().deliver(player, island, raw.substring("DELIVER_MISSION:".length())); openMenu(holder.menuId(), player, holder.context(), holder.page()); return; }
        if (upper.equals("OPEN_ABILITIES")) {
            // Same checks as openAbilities, so a button cannot get past them.
            if (!player.hasPermission("pilhas.abilities")) { plugin.getLanguageService().send(player, "general.no_permission"); return; }
            if (plugin.getAbilityService() == null || !plugin.getAbilityService().isEnabled()) { plugin.getLanguageService().send(player, "abilities.disabled"); return; }
            navigate(player, holder, "abilities", mergeContext(holder.context(), "back_menu", holder.menuId()), 0);
            return;
        }
        if (upper.startsWith("TOGGLE_ABILITY:")) {
            plugin.getAbilityService().toggle(player, raw.substring("TOGGLE_ABILITY:".length()));
            // The abilities menu is reopened by id rather than as the holder's menu, keeping the
            // context and page.
            openMenu("abilities", player, holder.context(), holder.page());
            return;
        }
        if (upper.equals("OPEN_UPGRADES")) { navigate(player, holder, "upgrades", mergeContext(holder.context(), "back_menu", holder.menuId()), 0); return; }
        // Every action starting with OPEN_PET first requires the pet feature. ensurePetEnabled
        // closes the inventory when the feature is off.
        if (upper.startsWith("OPEN_PET") && !ensurePetEnabled(player)) return;
        if (upper.equals("OPEN_PET")) { navigate(player, holder, "pet", mergeContext(holder.context(), "back_menu", holder.menuId()), 0); return; }
        if (upper.equals("OPEN_PET_APPEARANCE")) {
            // Appearance screens also need appearance access. A refusal is reported and can close
            // the inventory.
            if (!ensurePetAppearanceAccess(player, island)) return;
            navigate(player, holder, "pet_appearance", mergeContext(holder.context(), "back_menu", holder.menuId()), 0);
            return;
        }
        if (upper.equals("OPEN_PET_MOBS")) {
            if (!ensurePetAppearanceAccess(player, island)) return;
            navigate(player, holder, "pet_mobs", mergeContext(holder.context(), "back_menu", holder.menuId()), 0);
            return;
        }
        if (upper.equals("OPEN_PET_SKULL")) {
            if (!ensurePetAppearanceAccess(player, island)) return;
            navigate(player, holder, "pet_skull", mergeContext(holder.context(), "back_menu", holder.menuId()), 0);
            return;
        }
        if (upper.equals("OPEN_PET_SKILLS")) { navigate(player, holder, "pet_skills", mergeContext(holder.context(), "back_menu", holder.menuId()), 0); return; }
        if (upper.equals("OPEN_PET_EXPEDITIONS")) { navigate(player, holder, "pet_expeditions", mergeContext(holder.context(), "back_menu", holder.menuId()), 0); return; }
        if (upper.equals("OPEN_PET_COSMETICS")) { navigate(player, holder, "pet_cosmetics", mergeContext(holder.context(), "back_menu", holder.menuId()), 0); return; }
        if (upper.equals("OPEN_PET_COLLECTION")) { navigate(player, holder, "pet_collection", mergeContext(holder.context(), "back_menu", holder.menuId()), 0); return; }
        // Every PET_ action, including the simple commands further down, needs the pet feature
        // before any island check.
        if (upper.startsWith("PET_") && !ensurePetEnabled(player)) return;
        if (upper.startsWith("PET_UPGRADE_SKILL:") && island != null) {
            // The skill id is parsed from the original-case text.
            PetSkillType skill = PetSkillType.parse(
                    raw.substring("PET_UPGRADE_SKILL:".length()));
            ApiResult<PetEvolutionSnapshot> result = plugin.getPetService().upgradeSkill(player, island, skill);
            plugin.getPetService().sendEvolutionResult(player, result);
            // Evolution actions report through sendEvolutionResult and then redraw their own pet
            // menu on the same page, whether or not they succeeded.
            openMenu("pet_skills", player, holder.context(), holder.page());
            return;
        }
        if (upper.startsWith("PET_START_EXPEDITION:") && island != null) {
            ApiResult<PetEvolutionSnapshot> result = plugin.getPetService().startExpedition(
                    player, island, raw.substring("PET_START_EXPEDITION:".length()));
            plugin.getPetService().sendEvolutionResult(player, result);
            openMenu("pet_expeditions", player, holder.context(), holder.page());
            return;
        }
        if (upper.equals("PET_CLAIM_EXPEDITION") && island != null) {
            ApiResult<PetEvolutionSnapshot> result = plugin.getPetService().claimExpedition(player, island);
            plugin.getPetService().sendEvolutionResult(player, result);
            openMenu("pet_expeditions", player, holder.context(), holder.page());
            return;
        }
        if (upper.equals("PET_CANCEL_EXPEDITION") && island != null) {
            ApiResult<PetEvolutionSnapshot> result = plugin.getPetService().cancelExpedition(player, island);
            plugin.getPetService().sendEvolutionResult(player, result);
            openMenu("pet_expeditions", player, holder.context(), holder.page());
            return;
        }
        if (upper.startsWith("PET_SELECT_COSMETIC:") && island != null) {
            ApiResult<PetEvolutionSnapshot> result = plugin.getPetService().selectCosmetic(
                    player, island, raw.substring("PET_SELECT_COSMETIC:".length()));
            plugin.getPetService().sendEvolutionResult(player, result);
            openMenu("pet_cosmetics", player, holder.context(), holder.page());
            return;
        }
        if (upper.startsWith("PET_APPLY_COLLECTION:") && island != null) {
            ApiResult<PetEvolutionSnapshot> result = plugin.getPetService()
                    .applyCollectionAppearance(player, island, raw.substring("PET_APPLY_COLLECTION:".length()));
            plugin.getPetService().sendEvolutionResult(player, result);
            openMenu("pet_collection", player, holder.context(), holder.page());
            return;
        }
        if (upper.startsWith("PET_SET_VISUAL:") && island != null) {
            // An unknown visual type becomes DEFAULT. The appearance menu reopens at page 0 only
            // on success; a failure leaves just the message from sendPetAppearanceResult.
            PetVisualType type = PetVisualType.parse(raw.substring("PET_SET_VISUAL:".length()), PetVisualType.DEFAULT);
            ApiResult<PetAppearanceSnapshot> result = plugin.getPetService().setVisualType(player, island, type);
            sendPetAppearanceResult(player, result);
            if (result.success()) openMenu("pet_appearance", player, holder.context(), 0);
            return;
        }
        if (upper.startsWith("PET_SET_MOB:") && island != null) {
            try {
                // The id is lower-cased into a minecraft: key, so ZOMBIE becomes minecraft:zombie.
                // An unknown id throws IllegalArgumentException, which is caught below together
                // with any thrown by setMobType and reported as invalid_mob.
                String id = raw.substring("PET_SET_MOB:".length()).trim().toLowerCase(Locale.ROOT);
                EntityType type = Registry.ENTITY_TYPE.get(NamespacedKey.minecraft(id));
                if (type == null) throw new IllegalArgumentException("Unknown entity type: " + id);
                ApiResult<PetAppearanceSnapshot> result = plugin.getPetService().setMobType(player, island, type);
                sendPetAppearanceResult(player, result);
            } catch (IllegalArgumentException exception) {
                plugin.getLanguageService().send(player, "pet.appearance.invalid_mob");
            }
            // The mobs menu is redrawn only if appearance access still holds. The check is silent,
            // so no second message is sent.
            if (ensurePetAppearanceAccess(player, island, false)) openMenu("pet_mobs", player, holder.context(), holder.page());
            return;
        }
        if (upper.equals("PET_SKULL_TEXTURE_PROMPT") && island != null) {
            // Only the island id is kept. When the chat answer arrives the island is looked up
            // again; it may be null by then and is handed to the pet service as is.
            UUID islandId = island.getId();
            closeForAction(player);
            plugin.getChatPromptService().request(player, plugin.getLanguageService().get("pet.appearance.texture_prompt"), (promptPlayer, input) -> {
                Island current = plugin.getIslandManager().getIsland(islandId).orElse(null);
                ApiResult<PetAppearanceSnapshot> result = plugin.getPetService().setSkullTexture(promptPlayer, current, input);
                sendPetAppearanceResult(promptPlayer, result);
                // Reopens with a fresh context, since the old menu was closed for the prompt. A
                // failure only sends the message.
                if (result.success() && promptPlayer.isOnline()) openMenu("pet_skull", promptPlayer, Map.of("back_menu", "pet_appearance"), 0);
            });
            return;
        }
        if (upper.equals("PET_SKULL_PLAYER_PROMPT") && island != null) {
            UUID islandId = island.getId();
            closeForAction(player);
            plugin.getChatPromptService().request(player, plugin.getLanguageService().get("pet.appearance.player_prompt"), (promptPlayer, input) -> {
                Island current = plugin.getIslandManager().getIsland(islandId).orElse(null);
                ApiResult<PetAppearanceSnapshot> result = plugin.getPetService().setSkullPlayer(promptPlayer, current, input);
                sendPetAppearanceResult(promptPlayer, result);
                if (result.success() && promptPlayer.isOnline()) openMenu("pet_skull", promptPlayer, Map.of("back_menu", "pet_appearance"), 0);
            });
            return;
        }
        if (upper.equals("PET_RESET_APPEARANCE") && island != null) {
            ApiResult<PetAppearanceSnapshot> result = plugin.getPetService().resetAppearance(player, island);
            sendPetAppearanceResult(player, result);
            if (result.success()) openMenu("pet_appearance", player, holder.context(), 0);
            return;
        }
        // The remaining PET_ actions map to pet command words, for example PET_STAY to ficar. With
        // a context island, any PET_ action not matched here or above ends here without a warning.
        if (upper.startsWith("PET_") && island != null) { String petAction = switch (upper) {
            case "PET_FOLLOW" -> "seguir";
            case "PET_STAY" -> "ficar";
            case "PET_CALL" -> "chamar";
            case "PET_TOGGLE_VISUAL" -> "visual";
            case "PET_RECREATE" -> "recriar";
            case "PET_FOODS" -> "alimentos";
            case "PET_STATUS" -> "status";
            default -> "";
        };
            if (!petAction.isBlank()) {
                plugin.getPetService().handleMenuAction(player, petAction);
                // Reopened only if the pet menu is still the open inventory after handling, since
                // the handler may close it or open something else.
                if (player.isOnline() && player.getOpenInventory().getTopInventory().getHolder() instanceof MenuHolder current
                        && current.menuId().equalsIgnoreCase("pet")) {
                    openMenu("pet", player, holder.context(), 0);
                }
            }
            return;
        }
        if (upper.startsWith("BUY_UPGRADE:") && island != null) {
            // The upgrades menu is reopened by id after the purchase attempt, whatever its
            // outcome.
            plugin.getUpgradeService().buy(player, island, raw.substring("BUY_UPGRADE:".length()));
            openMenu("upgrades", player, holder.context(), holder.page());
            return;
        }
        // From here, several checks use the untrimmed action instead of raw or upper, and the
        // startsWith checks are case-sensitive. Prefixes such as OPEN_MEMBER: therefore match only
        // in upper case and without leading spaces.
        if (action.equalsIgnoreCase("OPEN_MEMBERS")) { navigate(player, holder, "members", mergeContext(holder.context(), "back_menu", holder.menuId()), 0); return; }
        if (action.startsWith("OPEN_MEMBER:")) {
            navigate(player, holder, "member_role", mergeContext(holder.context(), Map.of(
                    "member_uuid", action.substring("OPEN_MEMBER:".length()),
                    "back_menu", holder.menuId())), 0);
            return;
        }
        // Format SET_MEMBER_ROLE:<uuid>:<role>. Fewer than three parts do nothing, and an unknown
        // role parses to null, which setMemberRole ignores.
        if (action.startsWith("SET_MEMBER_ROLE:") && island != null) { String[] p = action.split(":"); if (p.length >= 3) setMemberRole(player, island, UUID.fromString(p[1]), IslandRole.parse(p[2], null), holder.context()); return; }
        if (action.startsWith("OPEN_MEMBER_PERMISSIONS:")) {
            navigate(player, holder, "member_permissions", mergeContext(holder.context(), Map.of(
                    "role", action.substring("OPEN_MEMBER_PERMISSIONS:".length()),
                    "back_menu", holder.menuId())), 0);
            return;
        }
        // Format TOGGLE_ROLE_PERMISSION:<role>:<permission>. toggleRolePermission upper-cases the
        // permission name later.
        if (action.startsWith("TOGGLE_ROLE_PERMISSION:") && island != null) { String[] p = action.split(":"); if (p.length >= 3) toggleRolePermission(player, island, IslandRole.parse(p[1], null), p[2], holder.context()); return; }
        if (action.equalsIgnoreCase("OPEN_SETTINGS")) { navigate(player, holder, "settings", mergeContext(holder.context(), "back_menu", holder.menuId()), 0); return; }
        if (upper.startsWith("OPEN_SETTINGS_CATEGORY:")) {
            // The category menu id keeps its case, and back_menu is always settings, so back from
            // a category returns to the settings overview.
            navigate(player, holder, raw.substring("OPEN_SETTINGS_CATEGORY:".length()), mergeContext(holder.context(), "back_menu", "settings"), 0);
            return;
        }
        // A player toggle, checked against island permissions inside toggleSetting. The current
        // menu id is the menu it reopens.
        if (upper.startsWith("TOGGLE_ISLAND_SETTING:") && island != null) { toggleSetting(player, island, raw.substring("TOGGLE_ISLAND_SETTING:".length()), holder.menuId(), false); return; }
        if (action.equalsIgnoreCase("OPEN_BORDERS")) { navigate(player, holder, "borders", mergeContext(holder.context(), "back_menu", holder.menuId()), 0); return; }
        // The current dimension is captured for the biome list, the same way openBiomes does.
        if (upper.equals("OPEN_BIOMES")) { navigate(player, holder, "biomes", mergeContext(holder.context(), Map.of("back_menu", holder.menuId(),
            "dimension", plugin.getDimensionService().dimensionAt(player.getLocation()).name())), 0); return; }
        if (upper.equals("OPEN_DIMENSIONS")) { navigate(player, holder, "dimensions", mergeContext(holder.context(), "back_menu", holder.menuId()), 0); return; }
        if (upper.startsWith("TELEPORT_DIMENSION:") && island != null) {
            // The inventory closes before the teleport. An unknown dimension name falls back to
            // OVERWORLD.
            closeForAction(player);
            IslandDimension dimension = IslandDimension.parse(raw.substring("TELEPORT_DIMENSION:".length()), IslandDimension.OVERWORLD);
            plugin.getDimensionService().teleport(player, island, dimension);
            return;
        }
        if (upper.startsWith("SELECT_BIOME:") && island != null) {
            // Format SELECT_BIOME:<biome>[:<dimension>]. For example, SELECT_BIOME:desert:NETHER
            // splits into three parts and selects desert in the nether. Without a dimension part,
            // or with an unknown one, the player's current dimension is used.
            String[] p = raw.split(":");
            if (p.length >= 2) {
                IslandDimension dimension = p.length >= 3 ? IslandDimension.parse(p[2],
                        plugin.getDimensionService().dimensionAt(player.getLocation())) : plugin.getDimensionService().dimensionAt(player.getLocation());
                plugin.getBiomeService().select(player, island, dimension, p[1]);
                openMenu(holder.menuId(), player, holder.context(), holder.page());
            }
            return;
        }
        if (upper.startsWith("SELECT_BORDER:") && island != null) {
            // select returns false when the island may not use the border, which also plays the
            // error sound. The menu is redrawn either way.
            if (plugin.getBorderService().select(player, island, raw.substring("SELECT_BORDER:".length()))) plugin.getLanguageService().send(player, "border.selected");
            else { plugin.getLanguageService().send(player, "border.no_permission"); plugin.getSoundService().playConfiguredSound(player, "sounds.error"); }
            openMenu(holder.menuId(), player, holder.context(), holder.page());
            return;
        }
        if (upper.equals("SHOW_BORDER") && island != null) { plugin.getBorderService().show(player, island); return; }
        if (action.equalsIgnoreCase("OPEN_BANK")) {
            navigate(player, holder, "bank", mergeContext(holder.context(), "back_menu", holder.menuId()), 0);
            return;
        }
        if (action.equalsIgnoreCase("OPEN_BANK_MANAGE")) {
            navigate(player, holder, "bank_manage", mergeContext(holder.context(), "back_menu", holder.menuId()), 0);
            return;
        }
        // Both bank prompts only send an instruction message; nothing else changes here.
        if (action.equalsIgnoreCase("BANK_DEPOSIT_PROMPT")) { plugin.getLanguageService().send(player, "bank.deposit_prompt"); return; }
        if (action.equalsIgnoreCase("BANK_WITHDRAW_PROMPT")) { plugin.getLanguageService().send(player, "bank.withdraw_prompt"); return; }
        if (action.equalsIgnoreCase("OPEN_TOP")) {
            // The ranking always starts at LEVEL with a cleared history. Back from top_category
            // goes to main.
            clearHistory(player);
            String type = "LEVEL";
            openMenu("top_category", player, Map.of(
                    "top_type", type,
                    "top_category_name", plugin.getTopService().displayName(type),
                    "back_menu", "main"), 0);
            return;
        }
        if (action.startsWith("OPEN_TOP_CATEGORY:")) {
            // Switching categories neither clears nor pushes history. back special-cases
            // top_category and returns to main.
            String type = action.substring("OPEN_TOP_CATEGORY:".length()).toUpperCase(Locale.ROOT);
            openMenu("top_category", player, Map.of(
                    "top_type", type,
                    "top_category_name", plugin.getTopService().displayName(type),
                    "back_menu", "main"), 0);
            return;
        }
        if (action.equalsIgnoreCase("OPEN_NEIGHBORS")) {
            // Checks permission, then island, then the feature. The new context holds only
            // island_id and back_menu, so other context keys are dropped.
            if (!player.hasPermission("pilhas.neighbors")) { plugin.getLanguageService().send(player, "general.no_permission"); return; }
            if (island == null) { plugin.getLanguageService().send(player, "neighbors.no_island"); return; }
            if (!plugin.getNeighborService().isEnabled()) { plugin.getLanguageService().send(player, "neighbors.disabled"); return; }
            navigate(player, holder, "neighbors", Map.of("island_id", island.getId().toString(), "back_menu", holder.menuId()), 0);
            return;
        }
        if (action.equalsIgnoreCase("OPEN_REPUTATION")) {
            if (!player.hasPermission("pilhas.reputation")) { plugin.getLanguageService().send(player, "general.no_permission"); return; }
            // Opens the context island's reputation. The checks run in order: permission, feature,
            // then island.
            if (!plugin.getReputationService().isEnabled()) { plugin.getLanguageService().send(player, "reputation.disabled"); return; }
            if (island == null) { plugin.getLanguageService().send(player, "island.no_island"); return; }
            navigate(player, holder, "reputation", Map.of("island_id", island.getId().toString(), "back_menu", holder.menuId()), 0);
            return;
        }
        if (upper.startsWith("OPEN_REPUTATION:")) {
            if (!player.hasPermission("pilhas.reputation")) { plugin.getLanguageService().send(player, "general.no_permission"); return; }
            if (!plugin.getReputationService().isEnabled()) { plugin.getLanguageService().send(player, "reputation.disabled"); return; }
            String rawId = raw.substring("OPEN_REPUTATION:".length());
            try {
                // A malformed UUID throws IllegalArgumentException, which is reported like a
                // missing island.
                Island target = plugin.getIslandManager().getIsland(UUID.fromString(rawId)).orElse(null);
                if (target == null) { plugin.getLanguageService().send(player, "island.not_found"); return; }
                navigate(player, holder, "reputation", Map.of("island_id", target.getId().toString(), "back_menu", holder.menuId()), 0);
            } catch (IllegalArgumentException exception) {
                plugin.getLanguageService().send(player, "island.not_found");
            }
            return;
        }
        if (upper.startsWith("VOTE_REPUTATION:") && island != null) {
            // Format VOTE_REPUTATION:<category>:<direction>, split into at most three parts. CLICK
            // maps a right click to +1, a left click to -1 and anything else to 0; any other value
            // is parsed as a number with 0 as default. Zero casts no vote. The island here is the
            // context island, which is the reputation target.
            String[] parts = raw.split(":", 3);
            if (parts.length == 3) {
                int direction = parts[2].equalsIgnoreCase("CLICK")
                        ? clickEvent != null && clickEvent.isRightClick() ? 1 : clickEvent != null && clickEvent.isLeftClick() ? -1 : 0
                        : NumberUtil.parseInt(parts[2], 0);
                if (direction != 0) plugin.getReputationService().vote(player, island, parts[1], direction);
            }
            return;
        }
        if (action.equalsIgnoreCase("VISIT_CONTEXT_ISLAND") && island != null) {
            // Visits the context island by its owner's name after closing the menu.
            if (!player.hasPermission("pilhas.visit")) { plugin.getLanguageService().send(player, "general.no_permission"); return; }
            closeForAction(player);
            plugin.getIslandManager().visitIsland(player, island.getOwnerName());
            return;
        }
        if (action.equalsIgnoreCase("OPEN_VISITS")) {
            navigate(player, holder, "visits", mergeContext(holder.context(), "back_menu", holder.menuId()), 0);
            return;
        }
        if (action.startsWith("VISIT_ISLAND:")) {
            if (!player.hasPermission("pilhas.visit")) { plugin.getLanguageService().send(player, "general.no_permission"); return; }
            closeForAction(player);
            // The owner name follows the prefix, and pilhas.visit is required.
            plugin.getIslandManager().visitIsland(player, action.substring("VISIT_ISLAND:".length()));
            return;
        }
        if (action.startsWith("SET_WARP:")) {
            closeForAction(player);
            // The inventory closes first. A false result is reported as a storage error.
            if (!plugin.getIslandManager().setWarp(player, action.substring("SET_WARP:".length())))
                plugin.getLanguageService().send(player, "island.storage_error");
            return;
        }
        if (action.startsWith("DELETE_WARP:") && island != null) {
            // Admin contexts skip the island permission check. The warp name is lower-cased before
            // both the lookup and the deletion.
            if (!isAdminContext(holder.context()) && !plugin.getIslandManager().can(player, island, IslandPermission.DELETE_WARP)) {
                plugin.getLanguageService().send(player, "island.no_permission_island");
                return;
            }
            String warpName = action.substring("DELETE_WARP:".length()).toLowerCase(Locale.ROOT);
            if (!island.getWarps().containsKey(warpName)) {
                plugin.getLanguageService().send(player, "warps.not_found");
                return;
            }
            if (!plugin.getIslandManager().deleteWarp(island, warpName)) {
                plugin.getLanguageService().send(player, "island.storage_error");
                return;
            }
            // Redrawn only on success; every failure returns after its own message.
            openMenu(holder.menuId(), player, holder.context(), holder.page());
            return;
        }
        if (action.startsWith("TELEPORT_WARP:") && island != null) {
            // An unknown warp does nothing. Otherwise the player is teleported and the border
            // updated.
            plugin.getIslandManager().findWarp(island, action.substring("TELEPORT_WARP:".length())).ifPresent(location -> { player.teleport(location); plugin.getBorderService().applyBorder(player, island); });
            return;
        }
        // Both confirmations close the inventory before handing over to the island manager.
        if (action.equalsIgnoreCase("CONFIRM_DELETE")) { closeForAction(player); plugin.getIslandManager().deleteIsland(player, true); return; }
        if (action.equalsIgnoreCase("CONFIRM_RESET")) { closeForAction(player); plugin.getIslandManager().resetIsland(player, true, null); return; }

        // The target is the owner name after the prefix. openAdminMain clears history.
        if (action.startsWith("ADMIN_OPEN_ISLAND:")) { openAdminMain(player, action.substring("ADMIN_OPEN_ISLAND:".length())); return; }
        // The admin edit screens navigate with a fresh admin context whose back_menu is the
        // current menu.
        if (action.equalsIgnoreCase("ADMIN_EDIT_ISLAND") && island != null) { navigate(player, holder, "admin_island", adminContext(island, holder.menuId()), 0); return; }
        if (action.equalsIgnoreCase("ADMIN_EDIT_SETTINGS") && island != null) { navigate(player, holder, "admin_settings", adminContext(island, holder.menuId()), 0); return; }
        if (action.equalsIgnoreCase("ADMIN_EDIT_MEMBERS") && island != null) { navigate(player, holder, "admin_members", adminContext(island, holder.menuId()), 0); return; }
        if (action.equalsIgnoreCase("ADMIN_EDIT_UPGRADES") && island != null) { navigate(player, holder, "admin_upgrades", adminContext(island, holder.menuId()), 0); return; }
        if (action.equalsIgnoreCase("ADMIN_EDIT_MISSIONS") && island != null) { navigate(player, holder, "admin_missions", adminContext(island, holder.menuId()), 0); return; }
        if (action.equalsIgnoreCase("ADMIN_EDIT_BANK") && island != null) { navigate(player, holder, "admin_bank", adminContext(island, holder.menuId()), 0); return; }
        if (action.equalsIgnoreCase("ADMIN_EDIT_PET") && island != null) { navigate(player, holder, "admin_pet", adminContext(island, holder.menuId()), 0); return; }
        if (action.equalsIgnoreCase("ADMIN_PET_SET_XP_PROMPT") && island != null) {
            // The entered value is truncated to a whole number, so 12.9 becomes 12 experience.
            requestNumericPrompt(player, island, "pet.evolution.admin.prompt_set_xp", "admin.invalid_number", "admin.updated", "admin_pet",
                    value -> plugin.getPetService().setExperienceAdmin(island, (long) value).success());
            return;
        }
        if (action.equalsIgnoreCase("ADMIN_PET_ADD_XP_PROMPT") && island != null) {
            requestNumericPrompt(player, island, "pet.evolution.admin.prompt_add_xp", "admin.invalid_number", "admin.updated", "admin_pet",
                    value -> plugin.getPetService().addExperienceAdmin(island, (long) value).success());
            return;
        }
        if (action.equalsIgnoreCase("ADMIN_PET_RESET_EVOLUTION") && island != null) {
            // These admin pet resets report admin.updated without checking a result and redraw the
            // admin pet menu at page 0.
            plugin.getPetService().resetEvolutionAdmin(island); plugin.getLanguageService().send(player, "admin.updated");
            openMenu("admin_pet", player, holder.context(), 0); return;
        }
        if (action.equalsIgnoreCase("ADMIN_PET_RESET_SKILLS") && island != null) {
            plugin.getPetService().resetSkillsAdmin(island); plugin.getLanguageService().send(player, "admin.updated");
            openMenu("admin_pet", player, holder.context(), 0); return;
        }
        if (action.equalsIgnoreCase("ADMIN_PET_FINISH_EXPEDITION") && island != null) {
            // The finish action checks its result and shows the pet failure message instead of
            // admin.updated when it fails.
            ApiResult<PetEvolutionSnapshot> result = plugin.getPetService().finishExpeditionAdmin(island);
            if (!result.success()) plugin.getPetService().sendEvolutionResult(player, result);
            else plugin.getLanguageService().send(player, "admin.updated");
            openMenu("admin_pet", player, holder.context(), 0); return;
        }
        if (action.equalsIgnoreCase("ADMIN_PET_CANCEL_EXPEDITION") && island != null) {
            plugin.getPetService().cancelExpeditionAdmin(island); plugin.getLanguageService().send(player, "admin.updated");
            openMenu("admin_pet", player, holder.context(), 0); return;
        }
        if (action.equalsIgnoreCase("ADMIN_PET_UNLOCK_ALL") && island != null) {
            plugin.getPetService().unlockAllAdmin(island); plugin.getLanguageService().send(player, "admin.updated");
            openMenu("admin_pet", player, holder.context(), 0); return;
        }
        if (action.equalsIgnoreCase("ADMIN_PET_RESET_COLLECTION") && island != null) {
            plugin.getPetService().resetCollectionAdmin(island); plugin.getLanguageService().send(player, "admin.updated");
            openMenu("admin_pet", player, holder.context(), 0); return;
        }
        if (action.equalsIgnoreCase("ADMIN_PET_RESTORE_CARE") && island != null) {
            plugin.getPetService().restoreCareAdmin(island); plugin.getLanguageService().send(player, "admin.updated");
            openMenu("admin_pet", player, holder.context(), 0); return;
        }
        // Needs a home location. Without one the condition fails and the action falls through to
        // the unknown-action warning.
        if (action.equalsIgnoreCase("ADMIN_TELEPORT_ISLAND") && island != null && island.getHome().toLocation() != null) { closeForAction(player); player.teleport(island.getHome().toLocation()); plugin.getBorderService().applyBorder(player, island); return; }
        if (action.equalsIgnoreCase("ADMIN_DELETE_ISLAND") && island != null) {
            closeForAction(player);
            // The outcome of the removal is reported through the success callback or the failure
            // callback.
            plugin.getIslandManager().removeIsland(island, true,
                    () -> plugin.getLanguageService().send(player, "admin.deleted"),
                    () -> plugin.getLanguageService().send(player, "island.storage_error"));
            return;
        }
        if (action.equalsIgnoreCase("ADMIN_RESET_ISLAND") && island != null) { closeForAction(player); plugin.getIslandManager().resetIsland(player, island, island.getSchematicId(), true); return; }
        if (action.equalsIgnoreCase("ADMIN_RESET_LIMIT") && island != null) {
            // The old values are kept so a failed critical save can put them back. The same
            // rollback pattern guards each admin change below.
            Integer oldOverride = island.getResetLimitOverride();
            int oldUsed = island.getResetsUsed();
            long oldLast = island.getLastResetAt();
            // Clears the override and resets both the usage count and the last reset time.
            island.setResetLimitOverride(null); island.setResetsUsed(0); island.setLastResetAt(0L);
            if (!plugin.getIslandManager().saveIslandCritical(island)) {
                island.setResetLimitOverride(oldOverride); island.setResetsUsed(oldUsed); island.setLastResetAt(oldLast);
                plugin.getLanguageService().send(player, "island.storage_error"); return;
            }
            openAdminMain(player, island); return;
        }
        if (action.equalsIgnoreCase("ADMIN_LOCK_ISLAND") && island != null) {
            boolean oldLocked = island.isLocked(); IslandStatus oldStatus = island.getStatus();
            // Visitors are ejected only after the locked state has been saved.
            island.setLocked(true); island.setStatus(IslandStatus.LOCKED);
            if (!plugin.getIslandManager().saveIslandCritical(island)) {
                island.setLocked(oldLocked); island.setStatus(oldStatus); plugin.getLanguageService().send(player, "island.storage_error"); return;
            }
            plugin.getIslandManager().ejectVisitors(island); openAdminMain(player, island); return;
        }
        if (action.equalsIgnoreCase("ADMIN_UNLOCK_ISLAND") && island != null) {
            boolean oldLocked = island.isLocked(); IslandStatus oldStatus = island.getStatus();
            island.setLocked(false); island.setStatus(IslandStatus.READY);
            if (!plugin.getIslandManager().saveIslandCritical(island)) {
                island.setLocked(oldLocked); island.setStatus(oldStatus); plugin.getLanguageService().send(player, "island.storage_error"); return;
            }
            openAdminMain(player, island); return;
        }
        if (action.equalsIgnoreCase("ADMIN_SET_LEVEL_PROMPT") && island != null) {
            requestNumericPrompt(player, island, "admin.prompt_level", "admin.invalid_number", "admin.updated", "admin_main", value -> {
                // At least 1 and truncated, so 0.4 becomes 1 and 7.8 becomes 7.
                int old = island.getLevel(); island.setLevel((int) Math.max(1D, value));
                if (plugin.getIslandManager().saveIslandCritical(island)) return true;
                island.setLevel(old); return false;
            }); return;
        }
        if (action.equalsIgnoreCase("ADMIN_SET_XP_PROMPT") && island != null) {
            requestNumericPrompt(player, island, "admin.prompt_xp", "admin.invalid_number", "admin.updated", "admin_main", value -> {
                // Kept non-negative and truncated to a long.
                long old = island.getXp(); island.setXp((long) Math.max(0D, value));
                if (plugin.getIslandManager().saveIslandCritical(island)) return true;
                island.setXp(old); return false;
            }); return;
        }
        // The bank lambdas act on the island object captured at click time; the prompt only checks
        // that its id still resolves. Set uses the value entered, and add uses the current balance
        // plus the value.
        if (action.equalsIgnoreCase("ADMIN_SET_BANK_PROMPT") && island != null) { requestNumericPrompt(player, island, "admin.prompt_bank_set","bank.invalid_amount","admin.updated","admin_bank", v -> plugin.getBankService().setBalance(player, island, v, "ADMIN_SET")); return; }
        if (action.equalsIgnoreCase("ADMIN_ADD_BANK_PROMPT") && island != null) { requestNumericPrompt(player, island, "admin.prompt_bank_add","bank.invalid_amount","admin.updated","admin_bank", v -> plugin.getBankService().setBalance(player, island, island.getBank()+v, "ADMIN_ADD")); return; }
        // Removal floors the balance at zero, so 100 minus 250 gives 0.
        if (action.equalsIgnoreCase("ADMIN_REMOVE_BANK_PROMPT") && island != null) { requestNumericPrompt(player, island, "admin.prompt_bank_remove","bank.invalid_amount","admin.updated","admin_bank", v -> plugin.getBankService().setBalance(player, island, Math.max(0.0,island.getBank()-v), "ADMIN_REMOVE")); return; }
        if (action.equalsIgnoreCase("ADMIN_SET_BORDER_SIZE_PROMPT") && island != null) {
            requestNumericPrompt(player, island, "admin.prompt_border_size","admin.invalid_number","admin.updated","admin_main", v -> {
                // At least 10. After a successful save the island is reindexed, its limits are
                // queued for a recount, and players inside get the new border.
                int old = island.getBorderSize(); island.setBorderSize((int) Math.max(10D,v));
                if (!plugin.getIslandManager().saveIslandCritical(island)) { island.setBorderSize(old); return false; }
                plugin.getIslandManager().indexIsland(island); plugin.getIslandLimitService().queueRecount(island);
                plugin.getBorderService().updatePlayersInsideIsland(island); return true;
            }); return;
        }
        // Format ADMIN_SET_UPGRADE:<id>:<level>, with an unparsable level read as 1.
        if (action.startsWith("ADMIN_SET_UPGRADE:") && island != null) { String[] p = action.split(":"); if (p.length>=3) applyAdminUpgrade(player, island, p[1], NumberUtil.parseInt(p[2], 1)); return; }
        if (action.startsWith("ADMIN_COMPLETE_MISSION:") && island != null) {
            // A mission id that does not exist and a failed save both report storage_error.
            if (completeMission(island, action.substring("ADMIN_COMPLETE_MISSION:".length()))) openMenu(holder.menuId(), player, holder.context(), holder.page());
            else plugin.getLanguageService().send(player, "island.storage_error"); return;
        }
        if (action.startsWith("ADMIN_RESET_MISSION:") && island != null) {
            if (resetMission(island, action.substring("ADMIN_RESET_MISSION:".length()))) openMenu(holder.menuId(), player, holder.context(), holder.page());
            else plugin.getLanguageService().send(player, "island.storage_error"); return;
        }
        if (action.startsWith("ADMIN_TOGGLE_SETTING:") && island != null) { toggleSetting(player, island, action.substring("ADMIN_TOGGLE_SETTING:".length()), holder.menuId(), true); return; }

        // Reached by unknown actions and by any gated action whose condition failed, such as one
        // that needs a context island when there is none.
        plugin.getLogger().warning("Acao de menu desconhecida em '" + holder.menuId() + "': " + action);
    }

    /** Asks for a non-negative number in chat and passes it to the action. */
    private void requestNumericPrompt(
            Player player, Island island, String promptPath, String invalidPath,
            String successPath, String reopenMenu, NumericIslandAction action
    ) {
        // Only the id is kept, and the island is looked up again when the answer arrives.
        UUID islandId = island.getId();
        closeForAction(player);
        plugin.getChatPromptService().request(player, plugin.getLanguageService().get(promptPath), (admin, input) -> {
            // Unparsable input becomes NaN. NaN, infinities and negative numbers are all rejected
            // with invalidPath.
            double value = NumberUtil.parseDouble(input, Double.NaN);
            if (!Double.isFinite(value) || value < 0) {
                plugin.getLanguageService().send(admin, invalidPath);
                return;
            }
            Island target = plugin.getIslandManager().getIsland(islandId).orElse(null);
            // An island removed while the prompt was waiting ends with island.not_found.
            if (target == null) {
                plugin.getLanguageService().send(admin, "island.not_found");
                return;
            }
            // The action returns false when its save fails, and that is reported as a storage
            // error.
            if (!action.apply(Math.max(0D, value))) {
                plugin.getLanguageService().send(admin, "island.storage_error");
                return;
            }
            plugin.getLanguageService().send(admin, successPath);
            // Reopens the given menu with a fresh admin context whose back_menu is admin_main.
            openMenu(reopenMenu, admin, adminContext(target, "admin_main"), 0);
        });
    }

    private void applyAdminUpgrade(Player player, Island island, String upgradeId, int requestedLevel) {
        // An unknown upgrade id only sends upgrade.not_found.
        Upgrade upgrade = plugin.getUpgradeService().get(upgradeId);
        if (upgrade == null) {
            plugin.getLanguageService().send(player, "upgrade.not_found");
            return;
        }
        // The requested level is at least 1. If that level is not configured, the highest
        // configured level is used instead, so 9 with levels 1 to 5 sets 5. With no levels at all,
        // level 1 has no configuration and a storage error is reported.
        int level = Math.max(1, requestedLevel);
        Upgrade.Level configured = upgrade.level(level);
        if (configured == null) {
            level = upgrade.levels().keySet().stream().mapToInt(Integer::intValue).max().orElse(1);
            configured = upgrade.level(level);
        }
        if (configured == null || !plugin.getUpgradeService().setLevelAdmin(island, upgrade, level)) {
            plugin.getLanguageService().send(player, "island.storage_error");
            return;
        }
        // Success reopens the admin upgrades menu, which clears history.
        openAdminUpgrades(player, island);
    }

    /**
     * Completes a mission for the island owner by setting progress to the required amount and
     * marking it complete. A failed save restores the captured state and returns false.
     */
    private boolean completeMission(Island island, String missionId) {
        Mission mission = plugin.getMissionService().get(missionId);
        if (mission == null) {
            return false;
        }
        // Player-scoped missions change only for the owner.
        UUID playerId = island.getOwner();
        MissionState previous = captureMissionState(island, playerId, mission);
        island.setMissionProgress(playerId, mission, mission.amount());
        island.completeMission(playerId, mission);
        if (plugin.getIslandManager().saveIslandCritical(island)) {
            return true;
        }
        restoreMissionState(island, playerId, mission, previous);
        return false;
    }

    /**
     * Resets the owner's mission, with the same capture-and-restore rollback as completeMission.
     */
    private boolean resetMission(Island island, String missionId) {
        Mission mission = plugin.getMissionService().get(missionId);
        if (mission == null) {
            return false;
        }
        UUID playerId = island.getOwner();
        MissionState previous = captureMissionState(island, playerId, mission);
        island.resetMission(playerId, mission);
        if (plugin.getIslandManager().saveIslandCritical(island)) {
            return true;
        }
        restoreMissionState(island, playerId, mission, previous);
        return false;
    }

    /**
     * Rollback snapshot: progress, completion flag and the unique positions counted so far. The
     * mission id is lower-cased to match the position map keys. Player-scoped missions read the
     * owner's own map.
     */
    private MissionState captureMissionState(Island island, UUID playerId, Mission mission) {
        String id = mission.id().toLowerCase(Locale.ROOT);
        Set<String> positions;
        if (mission.scope() == MissionScope.PLAYER) {
            // Copied into a new set so later changes to the island's map do not alter the
            // snapshot.
            positions = new HashSet<>(island.getPlayerMissionUniquePositions()
                    .getOrDefault(playerId, Map.of())
                    .getOrDefault(id, Set.of()));
        } else {
            positions = new HashSet<>(island.getMissionUniquePositions().getOrDefault(id, Set.of()));
        }
        return new MissionState(island.getMissionProgress(playerId, mission),
                island.isMissionCompleted(playerId, mission), positions);
    }

    /**
     * Puts a mission back to a captured state. resetMission clears it, progress is written back,
     * and completion is either applied again or removed from the player's or the island's
     * completed set.
     */
    private void restoreMissionState(Island island, UUID playerId, Mission mission, MissionState state) {
        String id = mission.id().toLowerCase(Locale.ROOT);
        island.resetMission(playerId, mission);
        island.setMissionProgress(playerId, mission, state.progress());
        if (state.completed()) {
            island.completeMission(playerId, mission);
        } else if (mission.scope() == MissionScope.PLAYER) {
            Set<String> completed = island.getCompletedPlayerMissions().get(playerId);
            if (completed != null) {
                completed.remove(id);
            }
        } else {
            island.getCompletedMissions().remove(id);
        }
        // Island-scoped positions are loaded with a null owner.
        UUID positionOwner = mission.scope() == MissionScope.PLAYER ? playerId : null;
        for (String position : state.positions()) {
            island.loadMissionPosition(positionOwner, id, position);
        }
        // Marks the island for saving after the direct changes to its maps.
        island.markDirty();
    }

    /** Toggles a setting and applies its runtime side effects. */
    private void toggleSetting(Player player, Island island, String settingId, String reopenMenu, boolean admin) {
        // Admin toggles skip the island permission check.
        if (!admin && !plugin.getIslandPermissionService().canManageIsland(player, island, ManageAction.CHANGE_SETTINGS)) {
            plugin.getLanguageService().send(player, "settings.no_permission");
            plugin.getSoundService().playConfiguredSound(player, "sounds.error");
            return;
        }
        // Current value from the settings service, falling back to the configured default.
        boolean current = plugin.getIslandSettingsService().value(island, settingId, defaultSetting(settingId));
        // Copies of all settings and of the public flag for rollback.
        Map<String, Boolean> previousSettings = new HashMap<>(island.getSettings());
        boolean previousPublic = island.isPublicIsland();
        island.setSetting(settingId, !current);
        // always_day and always_night exclude each other: enabling one turns the other off, while
        // disabling one leaves the other alone.
        if (!current && settingId.equalsIgnoreCase("always_day")) {
            island.setSetting("always_night", false);
        }
        if (!current && settingId.equalsIgnoreCase("always_night")) {
            island.setSetting("always_day", false);
        }
        boolean shouldEjectVisitors = false;
        // visitors and public_island act as one switch: both settings and the public flag take the
        // new value. Turning them off, meaning current was true, ejects visitors after saving.
        if (settingId.equalsIgnoreCase("visitors") || settingId.equalsIgnoreCase("public_island")) {
            island.setPublicIsland(!current);
            island.setSetting("visitors", !current);
            island.setSetting("public_island", !current);
            shouldEjectVisitors = current;
        }
        // On a failed save, the settings map contents and the public flag are restored from the
        // copies.
        if (!plugin.getIslandManager().saveIslandCritical(island)) {
            island.getSettings().clear();
            island.getSettings().putAll(previousSettings);
            island.setPublicIsland(previousPublic);
            plugin.getLanguageService().send(player, "island.storage_error");
            return;
        }
        if (shouldEjectVisitors) {
            plugin.getIslandManager().ejectVisitors(island);
        }
        // After the save, runtime effects are applied and borders refreshed, and every online
        // player standing in the island gets the island state applied again.
        plugin.getIslandSettingsService().applyRuntimeChange(island, settingId, !current);
        plugin.getBorderService().refreshPlayersInIsland(island);
        for (Player online : Bukkit.getOnlinePlayers()) {
            if (island.contains(online.getLocation())) {
                plugin.getIslandEnterExitService().applyIslandState(online, island, false);
            }
        }
        plugin.getSoundService().playConfiguredSound(player, "sounds.setting_changed");
        plugin.getLanguageService().send(player, !current ? "settings.enabled" : "settings.disabled",
                Map.of("setting", settingId));
        // Admins reopen with a fresh admin context. Players get only back_menu main, so other
        // context keys are dropped.
        openMenu(reopenMenu, player, admin ? adminContext(island, "admin_main") : Map.of("back_menu", "main"), 0);
    }

    /**
     * Callback for requestNumericPrompt. It receives the validated value and returns whether the
     * change was applied and saved.
     */
    private interface NumericIslandAction {
        boolean apply(double value);
    }

    /**
     * Changes a member's role. Owner and coop roles cannot be assigned, and the owner's own role
     * cannot be changed; those cases return without a message.
     */
    private void setMemberRole(Player player, Island island, UUID memberId, IslandRole newRole, Map<String, String> context) {
        if (island == null || newRole == null || newRole == IslandRole.DONO || newRole == IslandRole.COOP) {
            return;
        }
        IslandMember member = island.getMembers().get(memberId);
        if (member == null || member.getRole() == IslandRole.DONO) {
            return;
        }
        if (!isAdminContext(context)) {
            IslandRole actorRole = island.getRole(player.getUniqueId());
            // Outside admin contexts, the actor's role must outweigh both the member's current
            // role and the new role. For example, weight 3 acting on a weight-2 member may not
            // grant a role of weight 3.
            if (actorRole.weight() <= member.getRole().weight() || actorRole.weight() <= newRole.weight()) {
                plugin.getLanguageService().send(player, "members.cant_manage");
                return;
            }
        }
        IslandRole previousRole = member.getRole();
        member.setRole(newRole);
        // The old role is restored if the save fails.
        if (!plugin.getIslandManager().saveIslandCritical(island)) {
            member.setRole(previousRole);
            plugin.getLanguageService().send(player, "island.storage_error");
            return;
        }
        // Redraws the context's back_menu, defaulting to members, with the same context.
        openMenu(context.getOrDefault("back_menu", "members"), player, context, 0);
    }

    /**
     * Flips one permission for a role by writing an override.
     */
    private void toggleRolePermission(Player player, Island island, IslandRole role, String permissionName, Map<String, String> context) {
        if (island == null || role == null) {
            return;
        }
        if (role == IslandRole.DONO) {
            plugin.getLanguageService().send(player, "roles.cannot_edit_owner");
            plugin.getSoundService().playConfiguredSound(player, "sounds.error");
            return;
        }

        if (!plugin.getIslandPermissionService().canManageIsland(player, island, ManageAction.CHANGE_ROLES)) {
            plugin.getLanguageService().send(player, "roles.only_owner");
            plugin.getSoundService().playConfiguredSound(player, "sounds.error");
            return;
        }

        IslandPermission permission;
        try {
            // An unknown permission name ends the call silently.
            permission = IslandPermission.valueOf(permissionName.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return;
        }
        Boolean override = island.getRolePermissionOverride(role, permission);
        boolean base = plugin.getIslandManager().roleHasPermission(island, role, permission);
        // The new value inverts the existing override if there is one, otherwise the role's
        // effective permission. With no override and a base of true, false is stored.
        boolean next = override == null ? !base : !override;
        island.setRolePermissionOverride(role, permission, next);
        if (!plugin.getIslandManager().saveIslandCritical(island)) {
            // After a failed save, the previous override is restored, and it may be null.
            island.setRolePermissionOverride(role, permission, override);
            plugin.getLanguageService().send(player, "island.storage_error");
            return;
        }
        plugin.getSoundService().playConfiguredSound(player, "sounds.setting_changed");
        plugin.getLanguageService().send(player, next ? "roles.permission_enabled" : "roles.permission_disabled",
                Map.of("role", role.name(), "permission", permission.name()));
        openMenu("member_permissions", player, context, 0);
    }

    /**
     * Maps a menu id to the builder of its entries, and ids not listed get no entries. Admin menus
     * reuse the player builders with the admin flag set. admin_settings passes settings with admin
     * true, which lists every setting.
     */
    private List<MenuEntry> dynamicEntries(String menuId, Player player, Island island, Map<String, String> context) {
        return switch (menuId) {
            case "create" -> schematicEntries(player);
            case "missions", "missions_categories" -> missionCategoryEntries(player, island, false);
            case "mission_category" -> missionEntries(player, island, context.getOrDefault("category", ""));
            case "upgrades" -> upgradeEntries(island, false);
            case "abilities" -> abilityEntries(player, island);
            case "members" -> memberEntries(island, false);
            case "member_role" -> roleEntries(island, context.get("member_uuid"));
            case "member_permissions" -> rolePermissionEntries(island, context.get("role"));
            case "settings", "settings_general", "settings_protection", "settings_visitors",
                 "settings_mobs", "settings_redstone", "settings_environment", "settings_security" ->
                    settingEntries(island, menuId, false);
            case "borders" -> borderEntries(island);
            case "biomes" -> biomeEntries(player, island,
                    IslandDimension.parse(context.get("dimension"),
                            plugin.getDimensionService().dimensionAt(player.getLocation())));
            case "top" -> topCategoryEntries();
            case "top_category" -> topEntries(context.getOrDefault("top_type", "LEVEL"));
            case "visits" -> visitEntries();
            case "neighbors" -> neighborEntries(island);
            case "reputation" -> reputationEntries(player, island);
            case "warps" -> warpEntries(island);
            case "bank_manage" -> bankHistoryEntries(island, false);
            case "market_orders" -> marketOrderEntries(plugin.getMarketService().openOrders(), "market_open", true);
            case "market_my_orders" -> marketOrderEntries(plugin.getMarketService().activeOrders(player.getUniqueId()), "market_active", true);
            case "market_history" -> marketOrderEntries(plugin.getMarketService().history(player.getUniqueId(), 50), "market_history", false);
            case "market_order" -> selectedMarketOrderEntries(context);
            case "pet_mobs" -> petMobEntries(player, island);
            case "pet_skills" -> petSkillEntries(player, island);
            case "pet_expeditions" -> petExpeditionEntries(player, island);
            case "pet_cosmetics" -> petCosmeticEntries(player, island);
            case "pet_collection" -> petCollectionEntries(player, island);
            case "season_ranking" -> seasonRankingEntries();
            case "global_events" -> globalEventEntries();
            case "invasions" -> invasionEntries(player, island);
            case "trophies" -> trophyEntries(island);
            case "season_history" -> seasonHistoryEntries();
            case "admin_members" -> memberEntries(island, true);
            case "admin_upgrades" -> upgradeEntries(island, true);
            case "admin_missions" -> missionCategoryEntries(player, island, true);
            case "admin_mission_category" -> adminMissionEntries(island, context.getOrDefault("category", ""));
            case "admin_settings" -> settingEntries(island, "settings", true);
            case "admin_bank" -> bankHistoryEntries(island, true);
            default -> List.of();
        };
    }

    /**
     * One entry per ability. Locked abilities get no action and the ability_locked template.
     * Unlocked ones toggle on click and glow while active.
     */
    private List<MenuEntry> abilityEntries(Player player, Island island) {
        if (plugin.getAbilityService() == null) {
            return List.of();
        }
        List<MenuEntry> entries = new ArrayList<>();
        for (AbilityDefinition definition : plugin.getAbilityService().definitions()) {
            boolean unlocked = plugin.getAbilityService().isUnlocked(player, island, definition);
            List<String> description = new ArrayList<>(definition.description());
            Map<String, String> values = new HashMap<>();
            values.put("item_id", definition.id());
            values.put("ability_id", definition.id());
            values.put("ability_name", definition.displayName());
            values.put("ability_required_level", String.valueOf(definition.requiredLevel()));
            values.put("ability_status", plugin.getAbilityService().status(player, island, definition));
            entries.add(new MenuEntry(
                    definition.icon(),
                    null,
                    null,
                    definition.displayName(),
                    description,
                    1,
                    unlocked && plugin.getAbilityService().isActive(player, island, definition),
                    null,
                    unlocked ? List.of("TOGGLE_ABILITY:" + definition.id()) : List.of(),
                    values,
                    unlocked ? "ability_unlocked" : "ability_locked"));
        }
        return entries;
    }

    private List<MenuEntry> seasonRankingEntries() {
        if (plugin.getSeasonService() == null) {
            return List.of();
        }
        List<MenuEntry> entries = new ArrayList<>();
        // Up to 500 ranked islands, each shown with the owner's head and no click action.
        for (SeasonRankingEntry entry : plugin.getSeasonService().ranking(500)) {
            entries.add(new MenuEntry(Material.PLAYER_HEAD, entry.ownerName(), null, entry.islandName(),
                    List.of(), 1, false, null, List.of(), Map.of(
                    "item_id", entry.islandId().toString(),
                    "season_rank", String.valueOf(entry.position()),
                    "season_island_name", entry.islandName(),
                    "season_owner", entry.ownerName(),
                    "season_entry_points", String.valueOf(entry.points())
            ), "ranking_entry"));
        }
        return entries;
    }

    private List<MenuEntry> globalEventEntries() {
        if (plugin.getSeasonService() == null) {
            return List.of();
        }
        // Id of the running global event, or empty when none is running, so no definition counts
        // as active.
        String activeId = plugin.getSeasonService().activeGlobalEvent()
                .map(runtime -> runtime.definitionId()).orElse("");
        List<MenuEntry> entries = new ArrayList<>();
        for (GlobalEventDefinition definition : plugin.getSeasonService().globalEvents()) {
            // An active event glows and shows ATIVO. Durations are converted from seconds to
            // milliseconds for formatting, and the multiplier is shown with two decimals.
            boolean active = definition.id().equals(activeId);
            entries.add(new MenuEntry(definition.icon(), null, null, definition.displayName(),
                    List.of(), 1, active, null, List.of(), Map.of(
                    "item_id", definition.id(),
                    "event_id", definition.id(),
                    "event_name", definition.displayName(),
                    "event_icon", definition.icon().name(),
                    "event_type", definition.type().name(),
                    "event_duration", plugin.getSeasonService().formatDuration(definition.durationSeconds() * 1000L),
                    "event_multiplier", String.format(Locale.US, "%.2f", definition.pointMultiplier()),
                    "event_status", active ? "&aATIVO" : "&7Disponível"
            ), "event_entry"));
        }
        return entries;
    }

    private List<MenuEntry> invasionEntries(Player player, Island island) {
        if (plugin.getSeasonService() == null || island == null) {
            return List.of();
        }
        // The island's running invasion, or null.
        InvasionRuntime current = plugin.getSeasonService().invasion(island.getId()).orElse(null);
        List<MenuEntry> entries = new ArrayList<>();
        for (InvasionDefinition definition : plugin.getSeasonService().invasions()) {
            // Any running invasion blocks starting others, and starting also requires the island
            // level to reach the minimum. Only startable entries get a START_INVASION action.
            boolean running = current != null && current.definitionId().equals(definition.id());
            boolean canStart = current == null
                    && island.getLevel() >= definition.minimumIslandLevel();
            String hint = running ? "&cEm andamento nesta ilha." : canStart
                    ? "&eClique para iniciar." : "&cRequisitos não atendidos.";
            entries.add(new MenuEntry(definition.icon(), null, null, definition.displayName(), List.of(),
                    1, running, null, canStart ? List.of("START_INVASION:" + definition.id()) : List.of(),
                    Map.of("item_id", definition.id(), "invasion_entry_id", definition.id(),
                            "invasion_entry_name", definition.displayName(), "invasion_entry_icon", definition.icon().name(),
                            "invasion_entry_level", String.valueOf(definition.minimumIslandLevel()),
                            "invasion_entry_waves", String.valueOf(definition.waves().size()),
                            "invasion_entry_points", String.valueOf(definition.completionSeasonPoints()),
                            "invasion_entry_cooldown", plugin.getSeasonService().formatDuration(definition.cooldownSeconds() * 1000L),
                            "invasion_entry_hint", hint), "invasion_entry"));
        }
        return entries;
    }

    private List<MenuEntry> trophyEntries(Island island) {
        if (plugin.getSeasonService() == null || island == null) {
            return List.of();
        }
        List<MenuEntry> entries = new ArrayList<>();
        // Trophies glow. item_id appends the award time, so the same trophy won twice still gets
        // distinct ids. A position of zero or less shows as -.
        for (SeasonTrophy trophy : plugin.getSeasonService().trophies(island.getId())) {
            entries.add(new MenuEntry(Material.GOLDEN_HELMET, null, null, trophy.displayName(),
                    List.of(), 1, true, null, List.of(), Map.of(
                    "item_id", trophy.id() + "_" + trophy.awardedAt(),
                    "trophy_name", trophy.displayName(),
                    "trophy_season", trophy.seasonId().isBlank() ? "-" : trophy.seasonId(),
                    "trophy_source", trophy.source(),
                    "trophy_position", trophy.position() <= 0 ? "-" : String.valueOf(trophy.position()),
                    "trophy_date", plugin.getSeasonService().formatTimestamp(trophy.awardedAt())
            ), "trophy_entry"));
        }
        return entries;
    }

    /**
     * Rollback snapshot shared by completeMission and resetMission.
     */
    private record MissionState(long progress, boolean completed, Set<String> positions) {
    }

    private List<MenuEntry> seasonHistoryEntries() {
        if (plugin.getSeasonService() == null) return List.of();
        List<MenuEntry> entries = new ArrayList<>();
        // Seasons are listed first, then global events, both with the history_entry template. The
        // champion is the first winner, or Nenhum when there is none.
        for (SeasonHistoryEntry entry : plugin.getSeasonService().history()) {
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
        if (island == null || plugin.getPetService() == null) return List.of();
        PetAppearanceSnapshot appearance = plugin.getPetService().appearance(island);
        List<MenuEntry> entries = new ArrayList<>();
        for (EntityType type : plugin.getPetService().allowedMobTypes()) {
            // Selected when the current appearance is a mob of this type.
            boolean selected = appearance != null
                    && appearance.type() == PetVisualType.MOB
                    && appearance.mobType().equalsIgnoreCase(type.name());
            boolean allowed = plugin.getPetService().canUseMobType(player, island, type);
            // The icon is the type's spawn egg, so ZOMBIE gives ZOMBIE_SPAWN_EGG. Types without a
            // spawn egg use a lead.
            Material icon = Material.matchMaterial(type.name() + "_SPAWN_EGG");
            if (icon == null) icon = Material.LEAD;
            // Only allowed mobs that are not already selected get a PET_SET_MOB action.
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
        // Available points are computed once, and each skill compares them with its next upgrade
        // cost.
        int availablePoints = plugin.getPetService().availableSkillPoints(state);
        List<MenuEntry> entries = new ArrayList<>();
        for (PetSkillType skill : PetSkillType.values()) {
            // The stack amount shows the skill level, at least 1.
            int current = state.skillLevel(skill);
            int maximum = plugin.getPetService().skillMaxLevel(skill);
            int cost = plugin.getPetService().skillUpgradeCost(skill, current);
            boolean maxed = current >= maximum;
            // A skill can be upgraded when it is below its maximum, affordable, and the player may
            // manage evolution with pilhas.pet.skills.
            boolean canUpgrade = !maxed
                    && availablePoints >= cost
                    && plugin.getPetService().canManageEvolution(player, island, "pilhas.pet.skills");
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
        // The time is read once, so the ready flags of all entries use the same instant.
        long now = System.currentTimeMillis();
        List<MenuEntry> entries = new ArrayList<>();
        for (PetExpeditionDefinition definition : plugin.getPetService().expeditions()) {
            boolean current = state.hasActiveExpedition() && state.expeditionId().equals(definition.id());
            boolean ready = current && state.expeditionReady(now);
            boolean levelAllowed = petLevel >= definition.minimumLevel();
            // Any active expedition blocks starting another. The pet level and the
            // pilhas.pet.expeditions management right are also required.
            boolean canStart = !state.hasActiveExpedition()
                    && levelAllowed
                    && plugin.getPetService().canManageEvolution(player, island, "pilhas.pet.expeditions");
            // Active expeditions choose between ready and running templates; the rest are
            // available or locked.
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
            // Unlocked by owning the cosmetic or by a collection bypass. Locked cosmetics use
            // different templates depending on whether they unlock by level or by expedition.
            boolean selected = state.activeCosmetic().equals(definition.id());
            boolean unlocked = state.hasCosmetic(definition.id()) || plugin.getPetService().hasCollectionBypass(player);
            String template = selected ? "cosmetic_selected" : unlocked ? "cosmetic_unlocked" : definition.unlockOnLevel() ? "cosmetic_locked" : "cosmetic_locked_expedition";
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
            // The unlock and template rules match the cosmetics list.
            boolean unlocked = state.hasAppearance(definition.id()) || plugin.getPetService().hasCollectionBypass(player);
            String template = selected ? "appearance_selected" : unlocked ? "appearance_unlocked" : definition.unlockOnLevel() ? "appearance_locked" : "appearance_locked_expedition";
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

    /**
     * Turns an entity type name into words, so ZOMBIE_VILLAGER becomes Zombie Villager. A null
     * type gives Mob.
     */
    private String friendlyEntityType(EntityType type) {
        if (type == null) return "Mob";
        String[] words = type.name().toLowerCase(Locale.ROOT).split("_");
        StringBuilder result = new StringBuilder();
        for (String word : words) {
            if (word.isBlank()) continue;
            if (!result.isEmpty()) result.append(' ');
            result.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return result.toString();
    }

    /**
     * Reports an appearance result. Success sends the updated message with type, mob and skin,
     * where skin is the texture source or, when that is blank, the player name.
     */
    private void sendPetAppearanceResult(Player player, ApiResult<PetAppearanceSnapshot> result) {
        if (player == null || result == null) return;
        if (result.success()) {
            Map<String, String> values = new HashMap<>();
            result.valueOptional().ifPresent(appearance -> {
                values.put("type", appearance.type().name());
                values.put("mob", appearance.mobType());
                values.put("skin", appearance.skullSource().isBlank() ? appearance.skullPlayer() : appearance.skullSource());
            });
            plugin.getLanguageService().send(player, "pet.appearance.updated", values);
            return;
        }
        // Failure codes map to message paths, and unknown codes get the generic failure message.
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
        // Hidden or disabled pets also close the inventory.
        if (result.code().equals("PET_HIDDEN") || result.code().equals("PET_DISABLED")) {
            player.closeInventory();
        }
    }

    /**
     * Checks the pet feature. When it is off, or the service is absent, a message is sent and the
     * inventory closed.
     */
    private boolean ensurePetEnabled(Player player) {
        if (player == null) return false;
        if (plugin.getPetService() == null || !plugin.getPetService().enabled()) {
            plugin.getLanguageService().send(player, "pet.disabled");
            player.closeInventory();
            return false;
        }
        return true;
    }

    private boolean ensurePetAppearanceAccess(Player player, Island island) {
        return ensurePetAppearanceAccess(player, island, true);
    }

    /**
     * Returns whether the pet service grants appearance access. The failure message is sent only
     * when sendFailure is true.
     */
    private boolean ensurePetAppearanceAccess(Player player, Island island, boolean sendFailure) {
        if (player == null) return false;
        ApiResult<PetAppearanceSnapshot> access = plugin.getPetService().appearanceAccess(player, island);
        if (!access.success() && sendFailure) {
            sendPetAppearanceResult(player, access);
        }
        return access.success();
    }

    private List<MenuEntry> selectedMarketOrderEntries(Map<String, String> context) {
        // The context order id, or -1 if unparsable, becomes a single detail entry, or no entries
        // when the order no longer exists.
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
            // The icon comes from the order's template item, and a missing or air template shows a
            // chest. Only lists with openDetails get OPEN_MARKET_ORDER actions.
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
        // The material placeholder is the template's type name, or CHEST when there is no
        // template.
        String material = template == null ? "CHEST" : template.getType().name();
        // A missing seller shows the language service's waiting text.
        String seller = order.sellerName() == null ? plugin.getLanguageService().get("market.common.waiting") : order.sellerName();
        // The buyer's island name, or its id when the island is not loaded.
        String buyerIsland = plugin.getIslandManager().getIsland(order.buyerIslandId())
                .map(Island::getName)
                .orElse(order.buyerIslandId().toString());
        // Share of the amount collected, rounded and clamped to 0 to 100, so 30 of 64 gives 47. An
        // amount of 0 divides by 1.
        int progress = Math.max(0, Math.min(100, (int) Math.round(order.collected() * 100.0D / Math.max(1, order.amount()))));
        // Price per unit, so 640 for 64 items gives 10.
        double unitPrice = order.totalPrice() / Math.max(1, order.amount());
        // Creation time in the server's default time zone, formatted as day/month/year
        // hours:minutes.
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
            // Only overworld schematics can start an island. A blank permission means everyone may
            // use the schematic.
            if (type.dimension() != IslandDimension.OVERWORLD) continue;
            boolean allowed = type.permission().isBlank() || player.hasPermission(type.permission());
            // The lore gets one extra line, a create hint or a no-permission note.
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
        // The biome currently selected for the dimension being listed.
        String selected = island.getBiomeId(dimension);
        for (BiomeDefinition biome : plugin.getBiomeService().all()) {
            // Biomes not allowed in the listed dimension are left out.
            if (!biome.allowedDimensions().contains(dimension)) continue;
            boolean current = biome.id().equalsIgnoreCase(selected);
            // A biome is allowed with no permission configured, with the permission, or when the
            // island setting biome_unlocked_<id> is true.
            boolean allowed = biome.permission().isBlank()
                    || player.hasPermission(biome.permission())
                    || island.setting("biome_unlocked_" + biome.id(), false);
            // Locked biomes show a barrier. Only allowed, unselected biomes get SELECT_BIOME, with
            // the dimension appended.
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

    private List<MenuEntry> missionCategoryEntries(Player player, Island island, boolean admin) {
        if (island == null) return List.of();
        // Admin views read the owner's progress; player views read the clicking player's.
        UUID progressOwner = admin ? island.getOwner() : player.getUniqueId();
        List<MenuEntry> entries = new ArrayList<>();
        for (MissionCategory category : plugin.getMissionService().categories()) {
            int total = plugin.getMissionService().missionsInCategory(category.id()).size();
            // Empty categories are left out, which also keeps the percentage below from dividing
            // by zero.
            if (total <= 0) continue;
            int completed = plugin.getMissionService().completedInCategory(progressOwner, island, category.id());
            // Completed share in whole percent, so 3 of 8 gives 37.
            int percent = (int) Math.min(100, completed * 100.0 / total);
            Mission active = plugin.getMissionService().activeMission(progressOwner, island, category.id());
            String status = completed >= total ? plugin.getLanguageService().get("mission.status.completed") : plugin.getLanguageService().get("mission.status.active");
            String action = (admin ? "OPEN_ADMIN_MISSION_CATEGORY:" : "OPEN_MISSION_CATEGORY:") + category.id();
            entries.add(new MenuEntry(category.icon(), null, null, category.displayName(), category.description(), 1,
                    completed >= total, null, List.of(action),
                    Map.ofEntries(
                            Map.entry("item_id", category.id()),
                            Map.entry("category", category.id()),
                            Map.entry("category_id", category.id()),
                            Map.entry("category_name", category.displayName()),
                            Map.entry("category_completed", String.valueOf(completed)),
                            Map.entry("category_total", String.valueOf(total)),
                            Map.entry("category_percent", String.valueOf(percent)),
                            Map.entry("category_status", status),
                            Map.entry("category_active_mission", active == null ? "-" : active.displayName()),
                            Map.entry("category_admin", String.valueOf(admin))),
                    completed >= total ? "mission_category_completed" : "mission_category"));
        }
        return entries;
    }

    private List<MenuEntry> missionEntries(Player player, Island island, String category) {
        if (island == null) return List.of();
        List<MenuEntry> entries = new ArrayList<>();
        for (Mission mission : plugin.getMissionService().all()) {
            // Only missions in the requested category are listed, compared ignoring case.
            if (!mission.category().equalsIgnoreCase(category)) continue;
            long progress = plugin.getMissionService().progressOf(player, island, mission);
            int percent = plugin.getMissionService().percent(player, island, mission);
            boolean completed = plugin.getMissionService().isCompleted(player, island, mission);
            boolean unlocked = plugin.getMissionService().isUnlocked(player, island, mission);
            boolean active = plugin.getMissionService().isActive(player, island, mission);
            // Deliver actions exist only for active DELIVER_ITEM missions.
            boolean deliver = mission.type() == MissionType.DELIVER_ITEM && active;
            Mission previous = plugin.getMissionService().previousMission(mission);
            String status = !unlocked ? plugin.getLanguageService().get("mission.status.locked") : completed ? plugin.getLanguageService().get("mission.status.completed") : plugin.getLanguageService().get("mission.status.active");

            // Locked missions show a barrier and hide their name, description and numbers behind
            // language texts and question marks.
            entries.add(new MenuEntry(
                    !unlocked ? Material.BARRIER : completed ? Material.LIME_DYE : mission.icon(),
                    null,
                    null,
                    unlocked ? mission.displayName() : plugin.getLanguageService().get("mission.hidden_name"),
                    unlocked ? mission.description() : List.of(),
                    1, completed, null,
                    deliver ? List.of("DELIVER_MISSION:" + mission.id()) : List.of(),
                    Map.ofEntries(
                            Map.entry("item_id", mission.id()),
                            Map.entry("mission_id", mission.id()),
                            Map.entry("mission_name", unlocked ? mission.displayName() : plugin.getLanguageService().get("mission.hidden_name")),
                            Map.entry("mission_progress", unlocked ? String.valueOf(progress) : "?"),
                            Map.entry("mission_required", unlocked ? String.valueOf(mission.amount()) : "?"),
                            Map.entry("mission_percent", unlocked ? String.valueOf(percent) : "?"),
                            Map.entry("mission_scope", unlocked ? mission.scope().name() : "?"),
                            Map.entry("mission_target", unlocked ? mission.targetDisplayName() : "???"),
                            Map.entry("mission_objective", unlocked ? plugin.getMissionService().objectiveText(mission) : "???"),
                            Map.entry("mission_rewards", unlocked ? plugin.getMissionService().rewardSummary(mission) : "???"),
                            Map.entry("mission_status", status),
                            Map.entry("mission_previous", previous == null ? "-" : previous.displayName()),
                            Map.entry("mission_order", String.valueOf(plugin.getMissionService().missionOrder(mission))),
                            Map.entry("mission_total", String.valueOf(plugin.getMissionService().missionCount(mission))),
                            Map.entry("mission_category", mission.category()),
                            Map.entry("mission_category_name", plugin.getMissionService().category(mission.category()) == null ? mission.category() : plugin.getMissionService().category(mission.category()).displayName())
                    ),
                    !unlocked ? "mission_locked" : completed ? "mission_completed" : deliver ? "mission_deliver" : "mission_progress"));
        }
        return entries;
    }

    private List<MenuEntry> upgradeEntries(Island island, boolean admin) {
        if (island == null) return List.of();
        List<MenuEntry> entries = new ArrayList<>();
        for (Upgrade upgrade : plugin.getUpgradeService().all()) {
            int current = island.getUpgradeLevel(upgrade.id());
            int nextLevel = current + 1;
            // next is null at the last configured level, which marks the upgrade as maxed.
            Upgrade.Level next = upgrade.level(nextLevel);
            Upgrade.Level currentLevel = upgrade.level(current);
            int maxLevel = Math.max(1, upgrade.maxLevel());
            // Level as a share of the maximum, so level 3 of 5 gives 60. maxLevel is at least 1.
            int percent = Math.max(0, Math.min(100, (int) Math.round((current * 100.0) / maxLevel)));
            String templateId = next == null ? "upgrade_max" : "upgrade_available";
            // Admin entries set the next level, or the current one when maxed. Players get
            // BUY_UPGRADE only while a next level exists.
            List<String> actions = admin
                    ? List.of("ADMIN_SET_UPGRADE:" + upgrade.id() + ":" + (next == null ? current : nextLevel))
                    : (next == null ? List.of() : List.of("BUY_UPGRADE:" + upgrade.id()));
            // Requirements of the next level joined with separators, or Nenhum.
            String requirements = next == null || next.requirements().isEmpty() ? "&aNenhum" : String.join(" &8| ", next.requirements());
            entries.add(new MenuEntry(upgrade.icon(), null, null, upgrade.displayName(), List.of(), 1, next == null, null, actions,
                    Map.ofEntries(
                            Map.entry("item_id", upgrade.id()),
                            Map.entry("upgrade_id", upgrade.id()),
                            Map.entry("upgrade_name", upgrade.displayName()),
                            Map.entry("upgrade_level", String.valueOf(current)),
                            Map.entry("upgrade_max_level", String.valueOf(maxLevel)),
                            Map.entry("upgrade_percent", String.valueOf(percent)),
                            Map.entry("upgrade_progress_bar", progressBar(percent, 10)),
                            Map.entry("upgrade_current_value", String.valueOf(currentLevel == null ? current : currentLevel.value())),
                            Map.entry("upgrade_next_level", String.valueOf(next == null ? current : nextLevel)),
                            Map.entry("upgrade_next_value", String.valueOf(next == null ? (currentLevel == null ? current : currentLevel.value()) : next.value())),
                            Map.entry("upgrade_price", String.valueOf(next == null ? 0D : next.price())),
                            Map.entry("upgrade_price_formatted", next == null ? "&aMAX" : TextUtil.money(next.price())),
                            Map.entry("upgrade_requirements", requirements),
                            Map.entry("upgrade_status", next == null ? "&6Nível máximo" : "&aDisponível para compra"),
                            Map.entry("upgrade_admin_action", admin ? "true" : "false")
                    ),
                    templateId));
        }
        return entries;
    }

    /**
     * Text bar with a number of segments, so 60 percent over 10 segments fills 6 and leaves 4
     * empty. Percent is clamped to 0 to 100, and segments to at least 1.
     */
    private String progressBar(int percent, int segments) {
        int safeSegments = Math.max(1, segments);
        int filled = Math.max(0, Math.min(safeSegments, (int) Math.round((Math.max(0, Math.min(100, percent)) / 100.0) * safeSegments)));
        return "&a" + "▰".repeat(filled) + "&8" + "▱".repeat(safeSegments - filled);
    }

    private List<MenuEntry> memberEntries(Island island, boolean admin) {
        if (island == null) return List.of();
        List<MenuEntry> entries = new ArrayList<>();
        // Every member is listed, with the owner glowing. A click opens the role menu for that
        // member.
        for (IslandMember member : island.getMembers().values()) {
            entries.add(new MenuEntry(Material.PLAYER_HEAD, member.getName(), null, "&a" + member.getName(), List.of(), 1, member.getRole() == IslandRole.DONO, null,
                    List.of("OPEN_MEMBER:" + member.getUuid()),
                    Map.of("item_id", member.getUuid().toString(), "member_uuid", member.getUuid().toString(), "member_name", member.getName(), "role_name", member.getRole().name(),
                            "member_admin_action", admin ? "true" : "false"),
                    "member"));
        }
        return entries;
    }

    private List<MenuEntry> roleEntries(Island island, String memberId) {
        if (island == null || memberId == null) return List.of();
        // The UUID from the context is parsed, and an unknown member gives no entries.
        IslandMember member = island.getMembers().get(UUID.fromString(memberId));
        if (member == null) return List.of();
        List<MenuEntry> entries = new ArrayList<>();
        for (IslandRole role : IslandRole.values()) {
            // Owner and coop roles are never offered, matching the checks in setMemberRole.
            if (role == IslandRole.DONO || role == IslandRole.COOP) continue;
            boolean current = member.getRole() == role;
            entries.add(new MenuEntry(Material.NAME_TAG, null, null, "&e" + role.name(), List.of(), 1, current, null,
                    List.of("SET_MEMBER_ROLE:" + member.getUuid() + ":" + role.name()),
                    Map.of("item_id", role.name(), "role_name", role.name(), "member_uuid", member.getUuid().toString(), "member_name", member.getName(),
                            "role_current", String.valueOf(current)),
                    "role"));
        }
        // A final entry opens the permission editor for the member's current role.
        entries.add(new MenuEntry(Material.BOOK, null, null, "&bPermissões do cargo atual", List.of(), 1, false, null,
                List.of("OPEN_MEMBER_PERMISSIONS:" + member.getRole().name()),
                Map.of("item_id", "permissions", "role_name", member.getRole().name()),
                "role_permissions"));
        return entries;
    }

    private List<MenuEntry> rolePermissionEntries(Island island, String roleName) {
        if (island == null || roleName == null) return List.of();
        IslandRole role = IslandRole.parse(roleName, null);
        // Owner permissions are not listed, matching toggleRolePermission's refusal to edit them.
        if (role == null || role == IslandRole.DONO) return List.of();
        List<MenuEntry> entries = new ArrayList<>();
        for (IslandPermission permission : IslandPermission.values()) {
            // The effective permission decides the dye colour and the template.
            boolean active = plugin.getIslandManager().roleHasPermission(island, role, permission);
            entries.add(new MenuEntry(active ? Material.LIME_DYE : Material.GRAY_DYE, null, null, "&e" + permission.name(), List.of(), 1, false, null,
                    List.of("TOGGLE_ROLE_PERMISSION:" + role.name() + ":" + permission.name()),
                    Map.of("item_id", permission.name(), "role_name", role.name(), "role_permission_name", permission.name(), "role_permission_status", active ? "Ativa" : "Inativa"),
                    active ? "role_permission_enabled" : "role_permission_disabled"));
        }
        return entries;
    }

    private List<MenuEntry> settingEntries(Island island, String menuId, boolean admin) {
        if (island == null) return List.of();
        ConfigurationSection section = plugin.getConfigService().get("settings.yml").getConfigurationSection("settings");
        if (section == null) return List.of();
        // Category filter chosen by menu id, where null means no filter. Admin settings and the
        // player overview both use no filter, but the overview returns category buttons instead of
        // settings.
        String category = menuId.equals("settings") && !admin ? null : switch (menuId) {
            case "settings_general" -> "GENERAL";
            case "settings_protection", "admin_settings" -> admin ? null : "PROTECTION";
            case "settings_visitors" -> "VISITORS";
            case "settings_mobs" -> "MOBS";
            case "settings_redstone" -> "REDSTONE";
            case "settings_environment" -> "ENVIRONMENT";
            case "settings_security" -> "SECURITY";
            default -> null;
        };
        List<MenuEntry> entries = new ArrayList<>();
        // Player overview: seven fixed buttons, each opening one category menu.
        if (menuId.equals("settings") && !admin) {
            entries.add(new MenuEntry(Material.COMPASS, null, null, "&aGeral", List.of("&7Abrir configurações gerais"), 1, false, null, List.of("OPEN_SETTINGS_CATEGORY:settings_general"), Map.of("item_id", "settings_general"), "settings_category"));
            entries.add(new MenuEntry(Material.SHIELD, null, null, "&6Proteção", List.of("&7Abrir configurações de proteção"), 1, false, null, List.of("OPEN_SETTINGS_CATEGORY:settings_protection"), Map.of("item_id", "settings_protection"), "settings_category"));
            entries.add(new MenuEntry(Material.OAK_DOOR, null, null, "&eVisitantes", List.of("&7Abrir regras de visitantes"), 1, false, null, List.of("OPEN_SETTINGS_CATEGORY:settings_visitors"), Map.of("item_id", "settings_visitors"), "settings_category"));
            entries.add(new MenuEntry(Material.ZOMBIE_HEAD, null, null, "&2Mobs", List.of("&7Abrir configurações de mobs"), 1, false, null, List.of("OPEN_SETTINGS_CATEGORY:settings_mobs"), Map.of("item_id", "settings_mobs"), "settings_category"));
            entries.add(new MenuEntry(Material.REDSTONE, null, null, "&4Redstone", List.of("&7Abrir máquinas e redstone"), 1, false, null, List.of("OPEN_SETTINGS_CATEGORY:settings_redstone"), Map.of("item_id", "settings_redstone"), "settings_category"));
            entries.add(new MenuEntry(Material.SUNFLOWER, null, null, "&bAmbiente", List.of("&7Abrir tempo e clima"), 1, false, null, List.of("OPEN_SETTINGS_CATEGORY:settings_environment"), Map.of("item_id", "settings_environment"), "settings_category"));
            entries.add(new MenuEntry(Material.IRON_DOOR, null, null, "&cSegurança", List.of("&7Abrir proteções sensíveis"), 1, false, null, List.of("OPEN_SETTINGS_CATEGORY:settings_security"), Map.of("item_id", "settings_security"), "settings_category"));
            return entries;
        }
        for (String id : section.getKeys(false)) {
            // A setting without a category counts as GENERAL. The icon defaults to LEVER, and
            // invalid icon names fall back to it too.
            String itemCategory = section.getString(id + ".category", "GENERAL").toUpperCase(Locale.ROOT);
            if (category != null && !category.equals(itemCategory)) continue;
            Material icon = Material.matchMaterial(section.getString(id + ".icon", "LEVER"));
            // Value from the settings service, with the configured default.
            boolean value = plugin.getIslandSettingsService().value(island, id, section.getBoolean(id + ".default", false));
            entries.add(new MenuEntry(icon == null ? Material.LEVER : icon, null, null, section.getString(id + ".display_name", id), section.getStringList(id + ".description"), 1, false, null,
                    List.of((admin ? "ADMIN_TOGGLE_SETTING:" : "TOGGLE_ISLAND_SETTING:") + id),
                    Map.of("item_id", id, "setting_name", id, "setting_display", section.getString(id + ".display_name", id), "setting_status", value ? "Ativado" : "Desativado", "setting_category", itemCategory),
                    value ? "setting_enabled" : "setting_disabled"));
        }
        return entries;
    }

    private List<MenuEntry> borderEntries(Island island) {
        if (island == null) return List.of();
        List<MenuEntry> entries = new ArrayList<>();
        for (BorderType border : plugin.getBorderService().all()) {
            // Selected when the island's border id matches, ignoring case. Every border gets a
            // SELECT_BORDER action, selected or not.
            boolean selected = island.getSelectedBorder().equalsIgnoreCase(border.id());
            entries.add(new MenuEntry(border.icon(), null, null, border.displayName(), List.of(), 1, selected, null, List.of("SELECT_BORDER:" + border.id()),
                    Map.of("item_id", border.id(), "border_id", border.id(), "border_icon", border.icon().name(), "border_name", border.displayName(), "border_selected", String.valueOf(selected)),
                    selected ? "border_selected" : "border_available"));
        }
        return entries;
    }

    private List<MenuEntry> topCategoryEntries() {
        List<MenuEntry> entries = new ArrayList<>();
        for (String type : plugin.getTopService().categories()) {
            entries.add(new MenuEntry(topCategoryIcon(type), null, null, plugin.getTopService().displayName(type), List.of(), 1, false, null,
                    List.of("OPEN_TOP_CATEGORY:" + type),
                    Map.of("item_id", type, "top_type", type, "top_category_name", plugin.getTopService().displayName(type), "top_limit", String.valueOf(plugin.getTopService().limit(type)), "top_icon", topCategoryIcon(type).name()),
                    "top_entry"));
        }
        return entries;
    }

    private Material topCategoryIcon(String type) {
        // Icon per ranking type, matched ignoring case. LEVEL and unknown types show an experience
        // bottle.
        return switch (type == null ? "" : type.toUpperCase(Locale.ROOT)) {
            case "BANK" -> Material.GOLD_INGOT;
            case "MISSIONS" -> Material.WRITABLE_BOOK;
            case "MEMBERS" -> Material.PLAYER_HEAD;
            case "UPGRADES" -> Material.NETHERITE_UPGRADE_SMITHING_TEMPLATE;
            case "RESETS" -> Material.RECOVERY_COMPASS;
            case "PLAYTIME" -> Material.CLOCK;
            case "BLOCKS_BROKEN" -> Material.DIAMOND_PICKAXE;
            case "GENERATOR_MINED" -> Material.COBBLESTONE;
            case "BLOCKS_OVERWORLD" -> Material.GRASS_BLOCK;
            case "BLOCKS_NETHER" -> Material.NETHERRACK;
            case "BLOCKS_END" -> Material.END_STONE;
            default -> Material.EXPERIENCE_BOTTLE;
        };
    }

    private List<MenuEntry> topEntries(String type) {
        List<MenuEntry> entries = new ArrayList<>();
        for (TopEntry entry : plugin.getTopService().entries(type)) {
            // Island of the ranking entry. If it no longer loads, its extra values all show as
            // zero.
            Island rankedIsland = plugin.getIslandManager().getIsland(entry.islandId()).orElse(null);
            ReputationStats reputation = rankedIsland == null
                    ? new ReputationStats(0, 0, 0D)
                    : plugin.getReputationService().stats(rankedIsland);
            // Positions 1 to 3 get their own templates and medal colours, and they glow.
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

    private String formatTopValue(String type, double value) {
        // BANK is shown as money. BLOCKS_* types are shown as whole numbers with dot grouping, so
        // 1234567 becomes 1.234.567 pontos. Everything else is truncated to a whole number.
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
            // With reputation on, a click opens the neighbour's reputation menu; otherwise it
            // visits the island directly.
            boolean reputationEnabled = plugin.getReputationService().isEnabled();
            List<String> actions = reputationEnabled ? List.of("OPEN_REPUTATION:" + target.getId()) : List.of("VISIT_ISLAND:" + target.getOwnerName());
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
            // The viewer's own vote in each category decides the vote text, the symbol and the
            // glow.
            ReputationVote current = plugin.getReputationService().voteOf(target.getId(), player.getUniqueId(), category.id());
            String currentText = current == null ? "&7Nenhum" : current.value() > 0 ? "&aPositivo" : "&cNegativo";
            String currentSymbol = current == null ? "&7●" : current.value() > 0 ? "&a✔" : "&c✖";
            // The description lines are joined into one placeholder, with a default text when
            // empty.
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
        // visits.require_welcome_sign, default true, is passed to the island manager when it lists
        // public islands.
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
        // Warp names are sorted ignoring case.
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
        // Up to 28 transactions are loaded from storage on the calling thread while the menu
        // renders.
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
            // A null or blank category lists every mission.
            if (category != null && !category.isBlank() && !mission.category().equalsIgnoreCase(category)) continue;
            UUID ownerId = island.getOwner();
            long progress = plugin.getMissionService().progressOf(ownerId, island, mission);
            boolean completed = plugin.getMissionService().isCompleted(ownerId, island, mission);
            boolean unlocked = plugin.getMissionService().isUnlocked(ownerId, island, mission);
            // In the admin view, an unlocked mission that is not completed counts as active.
            boolean active = !completed && unlocked;
            Mission previous = plugin.getMissionService().previousMission(mission);
            // Share of the required amount, capped at 100. Missions requiring 0 or less show 0.
            int percent = mission.amount() <= 0 ? 0 : (int) Math.min(100D, (progress * 100D) / mission.amount());
            // Completed missions offer a reset, active ones a completion, and locked ones nothing.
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

    /**
     * Builds a static item from its section. A disabled section gives null.
     */
    private ItemStack buildItem(Player player, String itemId, ConfigurationSection section, Map<String, String> placeholders) {
        if (section == null || !section.getBoolean("enabled", true)) return null;
        // The material text goes through placeholders, so a material can depend on the context.
        // Unknown names become STONE.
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
        // Skull fields are applied only when their keys exist.
        if (section.contains("head_player")) builder.skullOwnerName(applyRaw(player, section.getString("head_player", ""), placeholders));
        if (section.contains("head_base64")) builder.skullBase64(applyRaw(player, section.getString("head_base64", ""), placeholders));
        return builder.build();
    }

    /**
     * Builds an entry's item. Each template key overrides the matching entry field only when the
     * key is present.
     */
    private ItemStack buildDynamicItem(Player player, MenuEntry entry, ConfigurationSection template, Map<String, String> placeholders) {
        if (template != null && !template.getBoolean("enabled", true)) return null;
        Material material = templateMaterial(player, entry, template, placeholders);
        // The template name replaces the entry name only if the key exists.
        String name = template != null && template.contains("name") ? applyText(player, template.getString("name", entry.name), placeholders) : applyText(player, entry.name, placeholders);
        List<String> baseLore = applyText(player, entry.lore, placeholders);
        List<String> lore = baseLore;
        if (template != null && template.contains("lore")) {
            List<String> configuredLore = applyText(player, template.getStringList("lore"), placeholders);
            String loreMode = template.getString("lore_mode", "OVERRIDE").toUpperCase(Locale.ROOT);
            // Combine the template lore with the entry lore according to lore_mode
            lore = switch (loreMode) {
                case "APPEND" -> append(baseLore, configuredLore);
                case "PREPEND" -> append(configuredLore, baseLore);
                default -> configuredLore;
            };
        }
        // A template amount is at least 1, while the entry's amount is used as is.
        int amount = template != null && template.contains("amount") ? Math.max(1, template.getInt("amount", entry.amount)) : entry.amount;
        // glow defaults to the entry's flag.
        boolean glow = template != null ? template.getBoolean("glow", entry.glow) : entry.glow;
        // The template's custom model data wins when set.
        Integer customModelData = template != null && readCustomModelData(template) != null ? readCustomModelData(template) : entry.customModelData;

        String headPlayer = entry.headPlayer;
        String headBase64 = entry.headBase64;
        // Template head keys go through placeholders. Blank results mean no skull data.
        if (template != null && template.contains("head_player")) headPlayer = applyRaw(player, template.getString("head_player", headPlayer), placeholders);
        if (template != null && template.contains("head_base64")) headBase64 = applyRaw(player, template.getString("head_base64", headBase64), placeholders);

        // Unbreakable, item flags and enchantments come only from the template. The tag stores
        // item_id, or the rendered name when item_id is absent.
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
        if (headPlayer != null && !headPlayer.isBlank()) builder.skullOwnerName(headPlayer);
        if (headBase64 != null && !headBase64.isBlank()) builder.skullBase64(headBase64);
        return builder.build();
    }

    /**
     * The entry's material, or STONE when null. A template material that does not resolve keeps
     * the entry's.
     */
    private Material templateMaterial(Player player, MenuEntry entry, ConfigurationSection template, Map<String, String> placeholders) {
        Material material = entry.material == null ? Material.STONE : entry.material;
        if (template != null && template.contains("material")) {
            Material configured = Material.matchMaterial(applyRaw(player, template.getString("material", material.name()), placeholders));
            if (configured != null) material = configured;
        }
        return material;
    }

    /**
     * Keys without a namespace are lower-cased under minecraft:, so sharpness becomes
     * minecraft:sharpness; keys containing a colon are used as written. Unknown keys are skipped,
     * and levels are at least 1.
     */
    private Map<Enchantment, Integer> readEnchantments(ConfigurationSection section) {
        ConfigurationSection enchantments = section.getConfigurationSection("enchantments");
        if (enchantments == null) return Map.of();
        Map<Enchantment, Integer> result = new LinkedHashMap<>();
        for (String rawKey : enchantments.getKeys(false)) {
            String normalized = rawKey.contains(":") ? rawKey : "minecraft:" + rawKey.toLowerCase(Locale.ROOT);
            NamespacedKey key = NamespacedKey.fromString(normalized);
            if (key == null) continue;
            Enchantment enchantment = RegistryAccess.registryAccess().getRegistry(RegistryKey.ENCHANTMENT).get(key);
            if (enchantment != null) result.put(enchantment, Math.max(1, enchantments.getInt(rawKey, 1)));
        }
        return result;
    }

    /**
     * customModelData is read before custom_model_data. null means neither key is present.
     */
    private Integer readCustomModelData(ConfigurationSection section) {
        if (section.contains("customModelData")) return section.getInt("customModelData");
        if (section.contains("custom_model_data")) return section.getInt("custom_model_data");
        return null;
    }

    private ConfigurationSection menuConfig(String menuId) {
        return plugin.getConfigService().get("menus/" + menuId + ".yml");
    }

    /**
     * Rounds down to a multiple of 9 within 9 to 54, so 30 becomes 27, 5 becomes 9 and 60 becomes
     * 54.
     */
    private int normalizeSize(int size) {
        return Math.min(54, Math.max(9, size - (size % 9)));
    }

    /**
     * Hides items that do not apply: the main pet button when pets are off, the pet visual button
     * when that toggle is off, and market order buttons the player may not use.
     */
    private boolean canViewContextualItem(Player player, Island island, MenuHolder holder, String itemId) {
        if (player == null || holder == null || itemId == null) return true;
        if (holder.menuId().equalsIgnoreCase("main") && itemId.equalsIgnoreCase("pet") && !plugin.getPetService().enabled()) return false;
        if (holder.menuId().equalsIgnoreCase("pet") && itemId.equalsIgnoreCase("visual") && !plugin.getPetService().playerVisualToggleEnabled()) return false;
        if (!holder.menuId().equalsIgnoreCase("market_order")) return true;

        long orderId = NumberUtil.parseLong(holder.context().get("market_order_id"), -1L);
        Optional<MarketOrder> orderOptional = plugin.getMarketService().order(orderId);
        // An order that no longer exists hides accept, cancel and process_order but keeps the
        // other items.
        if (orderOptional.isEmpty()) {
            return !itemId.equalsIgnoreCase("accept") && !itemId.equalsIgnoreCase("cancel") && !itemId.equalsIgnoreCase("process_order");
        }
        MarketOrder order = orderOptional.get();
        boolean admin = player.hasPermission("pilhas.admin.market");
        boolean buyer = order.buyerId().equals(player.getUniqueId());
        boolean seller = player.getUniqueId().equals(order.sellerId());
        return switch (itemId.toLowerCase(Locale.ROOT)) {
            // accept needs an open order, a player who is not the buyer, and a player who owns the
            // context island.
            case "accept" -> order.status() == MarketOrderStatus.OPEN
                    && !buyer
                    && island != null
                    && island.getOwner().equals(player.getUniqueId());
            // cancel is for open orders by the buyer or an admin, and for active orders by the
            // seller or an admin.
            case "cancel" -> (order.status() == MarketOrderStatus.OPEN && (buyer || admin))
                    || (order.status() == MarketOrderStatus.ACTIVE && (seller || admin));
            // process_order needs a participant or an admin, with the order active, ready,
            // cancelling or paid.
            case "process_order" -> (admin || buyer || seller) && (order.status() == MarketOrderStatus.ACTIVE
                    || order.status() == MarketOrderStatus.READY
                    || order.status() == MarketOrderStatus.CANCELLING
                    || order.status() == MarketOrderStatus.PAID);
            default -> true;
        };
    }

    /**
     * view_permission is used when present, otherwise permission. Both island requirements default
     * to off.
     */
    private boolean canView(Player player, Island island, ConfigurationSection section) {
        if (section.getBoolean("require_island", false) && island == null) return false;
        if (section.getBoolean("require_no_island", false) && island != null) return false;
        return hasMenuPermission(player, section.getString("view_permission", section.getString("permission", "")));
    }

    /**
     * Only click_permission matters here; the island is not checked.
     */
    private boolean canClick(Player player, Island island, ConfigurationSection section) {
        return hasMenuPermission(player, section.getString("click_permission", ""));
    }

    /**
     * An empty permission always passes. Besides the node itself, any pilhas.pet. node passes with
     * pilhas.admin.pet or pilhas.admin, and the pet appearance node and its children pass with
     * pilhas.admin.pet.appearance.
     */
    private boolean hasMenuPermission(Player player, String permission) {
        if (permission == null || permission.isBlank()) return true;
        if (player != null && player.hasPermission(permission)) return true;
        String lower = permission.trim().toLowerCase(Locale.ROOT);
        if (player != null && lower.startsWith("pilhas.pet.") && (player.hasPermission("pilhas.admin.pet") || player.hasPermission("pilhas.admin"))) return true;
        String appearanceRoot = "pilhas." + "pe" + "t.appearance";
        if ((lower.equals(appearanceRoot) || lower.startsWith(appearanceRoot + ".")) && player != null && player.hasPermission("pilhas.admin.pet.appearance")) return true;
        return false;
    }

    /**
     * slots is used before slot, and slots may mix numbers and ranges.
     */
    private List<Integer> readSlots(ConfigurationSection section) {
        if (section.contains("slots")) {
            return section.getList("slots", List.of()).stream().flatMap(raw -> parseSlotValue(raw).stream()).toList();
        }
        if (section.contains("slot")) {
            return parseSlotValue(section.get("slot"));
        }
        return List.of();
    }

    /**
     * Numbers are taken as ints. Strings are a single slot or a range a-b in either order, so
     * 16-10 gives 10 to 16. A string such as -1 is split at the dash and yields nothing, and
     * unparsable text or any other type also gives nothing.
     */
    private List<Integer> parseSlotValue(Object raw) {
        if (raw instanceof Number number) {
            return List.of(number.intValue());
        }
        if (raw instanceof String text) {
            String value = text.trim();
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
     * Builds the shared placeholder map, where later puts win: island values first, then season
     * and market values, then the context map, then category names.
     */
    private Map<String, String> basePlaceholders(Player player, Island island, Map<String, String> extra) {
        Map<String, String> placeholders = new LinkedHashMap<>();
        placeholders.put("player", player.getName());
        placeholders.put("player_uuid", player.getUniqueId().toString());
        if (island != null) {
            // The dimension the player stands in, used for the dimension and biome placeholders.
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
            // Reputation values fall back to zeros and default texts when there is no reputation
            // service.
            ReputationStats reputationStats = plugin.getReputationService() == null
                    ? new ReputationStats(0, 0, 0.0)
                    : plugin.getReputationService().stats(island);
            placeholders.put("reputation_positive", String.valueOf(reputationStats.positive()));
            placeholders.put("reputation_negative", String.valueOf(reputationStats.negative()));
            placeholders.put("reputation_total", String.valueOf(reputationStats.total()));
            placeholders.put("reputation_score", plugin.getReputationService() == null
                    ? "0"
                    : plugin.getReputationService().formattedScore(reputationStats));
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
            putDimensionPlaceholders(placeholders, island, IslandDimension.NETHER);
            putDimensionPlaceholders(placeholders, island, IslandDimension.END);
            // Pet service keys are prefixed with pet_, so level becomes pet_level.
            if (plugin.getPetService() != null) {
                for (Map.Entry<String, String> entry : plugin.getPetService().placeholders(island, player).entrySet()) {
                    placeholders.put("pet_" + entry.getKey(), entry.getValue());
                }
            }
        }
        // Season placeholders are added even without an island.
        if (plugin.getSeasonService() != null) {
            placeholders.putAll(plugin.getSeasonService().placeholders(island));
        }
        putMarketPlaceholders(placeholders, player, island, extra);
        // Context values override everything above them.
        placeholders.putAll(extra);
        // A category in the context adds its id and display name.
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
        // Account values are for the clicking player, whichever island the menu shows.
        MarketAccount account = plugin.getMarketService().account(player.getUniqueId());
        MarketChestLink chest = island == null ? null : plugin.getMarketService().chestLink(island.getId()).orElse(null);
        // Access shows as allowed only when the market is enabled, Vault is present and the player
        // may access the market.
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
        // A context order id adds that order's placeholders, overriding keys with the same names.
        if (extra != null) {
            long orderId = NumberUtil.parseLong(extra.get("market_order_id"), -1L);
            plugin.getMarketService().order(orderId).ifPresent(order -> placeholders.putAll(marketOrderPlaceholders(order)));
        }
    }

    private void sendMarketResult(Player player, MarketActionResult result) {
        if (player == null || result == null) {
            return;
        }
        // Uses a specific message per result code when the language file defines one, otherwise
        // the generic success or failure message, filled with the order id and amount.
        String key = "market.result." + result.code();
        if (!plugin.getLanguageService().has(key)) {
            key = result.success() ? "market.result.success" : "market.result.failure";
        }
        plugin.getLanguageService().send(player, key, Map.of(
                "id", result.order() == null ? "-" : String.valueOf(result.order().id()),
                "amount", TextUtil.money(result.amount())));
    }

    private void putDimensionPlaceholders(Map<String, String> placeholders, Island island, IslandDimension dimension) {
        // Placeholders prefixed with the dimension's config key: status, unlock cost (never
        // negative) and the two flags.
        IslandDimensionData data = plugin.getDimensionService().ensureData(island, dimension);
        String key = dimension.configKey();
        double cost = Math.max(0D, plugin.getConfig().getDouble("dimensions." + key + ".unlock_cost", 0D));
        // The status text is Bloqueada, Desbloqueada or Gerada, from the unlocked and generated
        // flags.
        placeholders.put(key + "_status", data.unlocked() ? (data.generated() ? "Gerada" : "Desbloqueada") : "Bloqueada");
        placeholders.put(key + "_cost", TextUtil.money(cost));
        placeholders.put(key + "_unlocked", String.valueOf(data.unlocked()));
        placeholders.put(key + "_generated", String.valueOf(data.generated()));
    }

    /**
     * Placeholders first, then colour codes.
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
     * Each placeholder key is replaced in both {key} and <key> form, with null values as empty
     * text. PlaceholderAPI then fills its own placeholders when that plugin is enabled and its
     * classes load.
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

    /**
     * Both append variants return a new list and leave their inputs unchanged.
     */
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

    /**
     * Plays open_sound only when enabled is explicitly true, passing name, volume and pitch as one
     * spec.
     */
    private void playConfiguredMenuSound(Player player, ConfigurationSection section) {
        if (section == null || !section.getBoolean("enabled", false)) {
            return;
        }
        String sound = section.getString("sound", "UI_BUTTON_CLICK");
        float volume = (float) section.getDouble("volume", 1.0D);
        float pitch = (float) section.getDouble("pitch", 1.0D);
        playActionSound(player, sound + ":" + volume + ":" + pitch);
    }

    /**
     * The spec is name[:volume[:pitch]], split on every colon. For example,
     * ENTITY_PLAYER_LEVELUP:0.5:1.2 plays at volume 0.5 and pitch 1.2. Missing parts default to 1.
     */
    private void playActionSound(Player player, String spec) {
        if (spec == null || spec.isBlank()) {
            return;
        }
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

    /**
     * Resolves a sound by registry key first, then by constant name.
     */
    private Sound resolveSound(NamespacedKey key, String rawName) {
        if (key == null) {
            return null;
        }
        // Tries whichever of these static Registry fields exists and returns the first Sound found
        // for the key. Errors only move on to the next field.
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
        // Fallback constant name: upper case, with colons, dots and dashes turned into
        // underscores, so entity.player.levelup becomes ENTITY_PLAYER_LEVELUP.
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

    /**
     * pilhas.admin grants every admin action; otherwise the mapped node is needed.
     */
    private boolean hasAdminActionPermission(Player player, String action) {
        if (player.hasPermission("pilhas.admin")) {
            return true;
        }
        String permission = adminPermissionForAction(action);
        return permission != null && player.hasPermission(permission);
    }

    /**
     * Maps an admin action to its node by case-sensitive prefix, so ADMIN_PET_ADD_XP_PROMPT needs
     * pilhas.admin.pet. Unmapped actions need pilhas.admin.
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
     * Resolves the island a menu is about: island_id first, then the island of admin_target_uuid,
     * then the island found by admin_target_name, and finally the player's own island.
     */
    private Island contextIsland(Player player, Map<String, String> context) {
        if (context != null) {
            String raw = context.get("island_id");
            if (raw != null) {
                try {
                    // A well-formed island_id returns its lookup result even when empty, without
                    // trying the other keys. Only a malformed id falls through.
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
     * Admin context: the three keys contextIsland reads, plus back_menu. admin_target_uuid also
     * marks the context as admin for isAdminContext.
     */
    private Map<String, String> adminContext(Island island, String backMenu) {
        return Map.of(
                "island_id", island.getId().toString(),
                "admin_target_uuid", island.getOwner().toString(),
                "admin_target_name", island.getOwnerName(),
                "back_menu", backMenu
        );
    }

    private boolean isAdminContext(Map<String, String> context) {
        return context != null && context.containsKey("admin_target_uuid");
    }

    /**
     * Both merges copy into a new map with the later values winning, so the base map is not
     * modified.
     */
    private Map<String, String> mergeContext(Map<String, String> base, String key, String value) {
        Map<String, String> copy = new HashMap<>();
        if (base != null) {
            copy.putAll(base);
        }
        copy.put(key, value);
        return copy;
    }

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
}
