package br.com.bravotia.p_ilhas.menu;

import br.com.bravotia.p_ilhas.P_Ilhas;
import br.com.bravotia.p_ilhas.island.Island;
import br.com.bravotia.p_ilhas.island.IslandRole;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;

/**
 * Opens the plugin's menus, keeps each player's navigation history and handles
 * menu close and click events.
 */
public class MenuService {

    private static final Set<String> RESERVED_DYNAMIC_ITEM_IDS = Set.of("content", "entry", "empty", "empty_item",
            "previous", "next");
    private final P_Ilhas plugin;
    private final NamespacedKey itemKey;
    /**
     * Per-player back stack; the most recent screen is at the front.
     */
    private final Map<UUID, Deque<MenuSnapshot>> historyByPlayer = new ConcurrentHashMap<>();
    private final Set<UUID> menuTransitions = ConcurrentHashMap.newKeySet();
    private final Set<UUID> intentionalClosures = ConcurrentHashMap.newKeySet();

    public MenuService(P_Ilhas plugin) {
        this.plugin = plugin;
        this.itemKey = new NamespacedKey(plugin, "menu-item");
    }

    /**
     * Every public open method clears the history first, so each command or entry point starts a
     * new navigation chain and back relies on the back_menu context until navigate records
     * screens.
     */
    public void openMain(Player player) {
        clearHistory(player);
        openMenu("main", player, Map.of(), 0);
    }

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
        openMenu("mission_category", player, Map.of("category", category.toLowerCase(Locale.ROOT), "back_menu", "missions_categories"), 0);
    }

    public void openUpgrades(Player player) {
        clearHistory(player);
        openMenu("upgrades", player, Map.of("back_menu", "main"), 0);
    }

    public void openAbilities(Player player) {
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
        if (!ensurePetEnabled(player)) return;
        clearHistory(player);
        openMenu("pet", player, Map.of("back_menu", "main"), 0);
    }

    public void openPetAppearance(Player player) {
        // A null player gives a null island; ensurePetAppearanceAccess decides whether that is
        // allowed.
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
        // A null or blank type defaults to LEVEL, and the type is upper-cased before it is looked
        // up.
        String normalizedType = type == null || type.isBlank() ? "LEVEL" : type.toUpperCase(Locale.ROOT);
        openMenu("top_category", player, Map.of("top_type", normalizedType, "top_category_name", plugin.getTopService().displayName(normalizedType), "back_menu", "main"), 0);
    }

    public void openVisits(Player player) {
        clearHistory(player);
        openMenu("visits", player, Map.of("back_menu", "main"), 0);
    }

    public void openNeighbors(Player player) {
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
        // A null or blank backMenu falls back to main.
        openMenu("reputation", player, Map.of("island_id", target.getId().toString(), "back_menu", backMenu == null || backMenu.isBlank() ? "main" : backMenu), 0);
    }

    public void openReputation(Player player, Island target) {
        openReputation(player, target, "main");
    }

    public void refreshReputation(Player player, Island target) {
        if (player == null || target == null || !player.isOnline()) return;
        // When the reputation menu is already open, its context (including back_menu) and page are
        // kept and only island_id is swapped. Otherwise a fresh reputation menu is opened with
        // main as parent. History is not cleared either way.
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
        // The menu is opened only after the asynchronous history load succeeds; on failure the
        // player gets the storage error message instead.
        plugin.getMarketService().historyAsync(player.getUniqueId(), 50).whenComplete((history, error) -> {
            if (error != null) {
                plugin.getLanguageService().send(player, "island.storage_error");
                return;
            }
            openMenu("market_history", player, Map.of("back_menu", "market"), 0);
        });
    }

    public void openMarketOrder(Player player, long orderId) {
        // An unknown order id sends the player back to the order list with a message rather than
        // opening an empty detail menu.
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
        Island island = plugin.getIslandManager().findIslandByOwnerName(targetName).orElse(null);
        if (island == null) {
            plugin.getLanguageService().send(player, "island.not_found");
            return;
        }
        openAdminMain(player, island);
    }

    public void openAdminMain(Player player, Island island) {
        clearHistory(player);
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
     * A missing or disabled menu config only sends a message; nothing is opened, and any open menu
     * and the history are left as they were.
     */
    public void openMenu(String menuId, Player player, Map<String, String> context, int page) {
        ConfigurationSection config = menuConfig(menuId);
        if (config == null) {
            plugin.getLanguageService().send(player, "general.menu_missing", Map.of("menu", menuId));
            return;
        }
        if (!config.getBoolean("enabled", true)) {
            plugin.getLanguageService().send(player, "general.menu_disabled", Map.of("menu", menuId));
            return;
        }

        Island island = contextIsland(player, context);
        Map<String, String> placeholders = basePlaceholders(player, island, context);
        ConfigurationSection dynamic = config.getConfigurationSection("dynamic");
        List<MenuEntry> entries = dynamic == null ? List.of() : dynamicEntries(menuId, player, island, context);
        List<Integer> contentSlots = dynamic == null ? List.of() : dynamic.getIntegerList("content_slots");
        // Floored at 1 so a dynamic section without content_slots does not divide by zero.
        int pageSize = Math.max(1, contentSlots.size());
        // One page per content slot set, and at least one page even with no entries. Example: 25
        // entries over 9 content slots give ceil(25 / 9) = 3 pages; 0 entries still give 1 page.
        // Menus without a dynamic section always have exactly one page.
        int pages = dynamic == null ? 1 : Math.max(1, (int) Math.ceil((double) entries.size() / pageSize));
        // Clamps the requested page into 0..pages-1, so a stale or negative page from history or a
        // click lands on the nearest valid page.
        int currentPage = Math.min(Math.max(0, page), pages - 1);
        // "page" and "page_human" are 1-based for display; "page_index" is the 0-based value kept
        // in the holder.
        placeholders.put("page", String.valueOf(currentPage + 1));
        placeholders.put("page_human", String.valueOf(currentPage + 1));
        placeholders.put("page_index", String.valueOf(currentPage));
        placeholders.put("pages", String.valueOf(pages));
        placeholders.put("pages_total", String.valueOf(pages));
        placeholders.put("entries", String.valueOf(entries.size()));
        placeholders.put("page_size", String.valueOf(contentSlots.size()));
        // Clamped, so "previous" on the first page and "next" on the last page point back to the
        // current page. Example: on page index 0 of 3, previous_page is 0 and next_page is 1.
        placeholders.put("previous_page", String.valueOf(Math.max(0, currentPage - 1)));
        placeholders.put("next_page", String.valueOf(Math.min(pages - 1, currentPage + 1)));

        // Defaults to 54 slots when the menu config has no size.
        int size = normalizeSize(config.getInt("size", 54));
        String title = applyText(player, config.getString("title", "&8P_Ilhas"), placeholders);
        MenuHolder holder = new MenuHolder(menuId, player.getUniqueId(), currentPage, context);
        Inventory inventory = Bukkit.createInventory(holder, size, LegacyComponentSerializer.legacySection().deserialize(title));
        renderStaticItems(player, island, inventory, holder, config, placeholders);
        renderDynamicItems(player, island, inventory, holder, config, placeholders, entries, contentSlots, currentPage, pages);
        // Opening over one of this plugin's menus fires a close event for the old one. Marking the
        // player as in transition makes handleClose ignore that event instead of clearing history
        // or scheduling a back step.
        boolean replacingPluginMenu = player.getOpenInventory().getTopInventory().getHolder() instanceof MenuHolder;
        if (replacingPluginMenu) menuTransitions.add(player.getUniqueId());
        player.openInventory(inventory);
        if (replacingPluginMenu) {
            // The mark is kept until the next tick so the close event raised by openInventory
            // still sees it.
            Bukkit.getScheduler().runTask(plugin, () -> menuTransitions.remove(player.getUniqueId()));
        }
        // The open sound plays after the inventory is shown.
        playConfiguredMenuSound(player, config.getConfigurationSection("open_sound"));
    }

    /**
     * Records the current menu before moving, so back can return to it. Re-opening the same menu,
     * page and context adds no entry.
     */
    private void navigate(Player player, MenuHolder current, String menuId, Map<String, String> context, int page) {
        if (player == null || current == null || menuId == null || menuId.isBlank()) return;
        MenuSnapshot target = new MenuSnapshot(menuId, context, Math.max(0, page));
        MenuSnapshot source = MenuSnapshot.from(current);
        if (!source.sameTarget(target)) {
            Deque<MenuSnapshot> history = historyByPlayer.computeIfAbsent(player.getUniqueId(), ignored -> new ArrayDeque<>());
            // push adds to the front and removeLast drops the oldest, so at most 30 screens are
            // remembered and the most recent one is popped first.
            history.push(source);
            while (history.size() > 30) {
                history.removeLast();
            }
        }
        openMenu(menuId, player, context, page);
    }

    private void back(Player player, MenuHolder holder) {
        back(player, holder, true);
    }

    private void back(Player player, MenuHolder holder, boolean notifyEmptyHistory) {
        // The top ranking always goes straight back to the main menu and starts a fresh history.
        if (holder != null && holder.menuId().equalsIgnoreCase("top_category")) {
            clearHistory(player);
            openMenu("main", player, Map.of(), 0);
            return;
        }
        Deque<MenuSnapshot> history = historyByPlayer.get(player.getUniqueId());
        MenuSnapshot current = MenuSnapshot.from(holder);
        // Entries identical to the current screen are discarded, so pressing back never reopens
        // the menu already shown.
        while (history != null && !history.isEmpty()) {
            MenuSnapshot previous = history.pop();
            if (!previous.sameTarget(current)) {
                openMenu(previous.menuId(), player, previous.context(), previous.page());
                return;
            }
        }
        // With no usable history, the menu's back_menu context value is followed. A back_menu
        // naming the menu itself falls back to main to avoid reopening the same screen.
        String fallback = holder.context().getOrDefault("back_menu", "main");
        if (fallback.equalsIgnoreCase(holder.menuId())) fallback = "main";
        if (notifyEmptyHistory) {
            plugin.getLanguageService().send(player, "menus.back_empty");
        }
        // The main menu gets an empty context; any other fallback inherits the current context,
        // such as island_id or role.
        openMenu(fallback, player, fallback.equalsIgnoreCase("main") ? Map.of() : holder.context(), 0);
    }

    private void clearHistory(Player player) {
        if (player != null) historyByPlayer.remove(player.getUniqueId());
    }

    public void handleClose(Player player, MenuHolder holder) {
        if (player == null || holder == null) return;
        UUID playerId = player.getUniqueId();
        // An intentional closure is consumed by the first close event. A transition mark is only
        // read here; it is cleared by the task scheduled in openMenu.
        if (intentionalClosures.remove(playerId) || menuTransitions.contains(playerId)) return;
        // With the lock disabled, or on a root menu, closing simply ends navigation and drops the
        // history.
        if (!lockSubmenuClose() || isRootMenu(holder.menuId())) {
            clearHistory(player);
            return;
        }
        // Deferred one tick so the check sees what the player actually has open after the close.
        // Another inventory opened in the meantime is left alone.
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (!player.isOnline()) {
                clearHistory(player);
                return;
            }
            Inventory topInventory = player.getOpenInventory().getTopInventory();
            if (topInventory.getHolder() instanceof MenuHolder) return;
            InventoryType type = topInventory.getType();
            // Only the player's own inventory view (crafting or creative) counts as "nothing
            // open", and only then is the submenu replaced by its parent.
            if (type != InventoryType.CRAFTING && type != InventoryType.CREATIVE) return;
            // No "history empty" message here, because the player closed the menu rather than
            // pressing back.
            back(player, holder, false);
        });
    }

    private void closeForAction(Player player) {
        if (player == null) return;
        UUID playerId = player.getUniqueId();
        // Marks the close as deliberate so handleClose does not reopen the parent menu; the mark
        // is dropped next tick if no close event consumed it.
        intentionalClosures.add(playerId);
        player.closeInventory();
        Bukkit.getScheduler().runTask(plugin, () -> intentionalClosures.remove(playerId));
    }

    private boolean lockSubmenuClose() {
        return plugin.getConfig().getBoolean("menu_navigation.lock_submenu_close", true);
    }

    private boolean isRootMenu(String menuId) {
        if (menuId == null) return false;
        List<String> configured = plugin.getConfig().getStringList("menu_navigation.root_menus");
        // With no configured root menus, main and admin_main are the roots.
        if (configured.isEmpty()) configured = List.of("main", "admin_main");
        return configured.stream().anyMatch(root -> root.equalsIgnoreCase(menuId));
    }

    public void handleClick(MenuHolder holder, InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;
        // Looked up by raw slot, so clicks in the player's own inventory area only act if the
        // holder has actions for those raw slots.
        List<String> actions = holder.actions(event.getRawSlot());
        if (actions == null || actions.isEmpty()) return;
        Island island = contextIsland(player, holder.context());
        Map<String, String> placeholders = basePlaceholders(player, island, holder.context());
        // Actions run in their configured order, each with placeholders resolved against the same
        // snapshot taken before the first one ran.
        for (String rawAction : actions) {
            String action = applyRaw(player, rawAction, placeholders);
            executeAction(player, holder, island, action, event);
        }
    }

    /**
     * Navigation history entry. from copies the holder's context into a new map.
     */
    private record MenuSnapshot(String menuId, Map<String, String> context, int page) {
        private static MenuSnapshot from(MenuHolder holder) {
            return new MenuSnapshot(holder.menuId(), new HashMap<>(holder.context()), holder.page());
        }

        /**
         * Menu ids compare case-insensitively; page and context must match exactly.
         */
        private boolean sameTarget(MenuSnapshot other) {
            return other != null
                    && this.menuId.equalsIgnoreCase(other.menuId)
                    && this.page == other.page
                    && this.context.equals(other.context);
        }
    }

    /**
     * One generated item for a dynamic menu section. A null name becomes "&fItem", and null lore,
     * actions or placeholders become empty collections.
     */
    private static final class MenuEntry {
        private final Material material;
        private final String headPlayer, headBase64, name, templateId;
        private final List<String> lore; private final List<String> actions; private final Map<String, String> placeholders;
        private final int amount; private final boolean glow; private final Integer customModelData;

        private MenuEntry(Material material, String headPlayer, String headBase64, String name, List<String> lore, int amount, boolean glow,
                      Integer customModelData, List<String> actions, Map<String, String> placeholders, String templateId) {
            this.material = material; this.headPlayer = headPlayer; this.headBase64 = headBase64; this.name = name == null ? "&fItem" : name;
            this.lore = lore == null ? List.of() : lore; this.amount = amount; this.glow = glow; this.customModelData = customModelData;
            this.actions = actions == null ? List.of() : actions; this.placeholders = placeholders == null ? Map.of() : placeholders;
            this.templateId = templateId;
        }
    }
}
