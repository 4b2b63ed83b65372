package br.com.bravotia.p_ilhas.menu;

import br.com.bravotia.p_ilhas.P_Ilhas;
import br.com.bravotia.p_ilhas.api.ApiResult;
import br.com.bravotia.p_ilhas.api.PetAppearanceSnapshot;
import br.com.bravotia.p_ilhas.api.PetEvolutionSnapshot;
import br.com.bravotia.p_ilhas.api.PetVisualType;
import br.com.bravotia.p_ilhas.island.Island;
import br.com.bravotia.p_ilhas.island.IslandDimension;
import br.com.bravotia.p_ilhas.island.IslandPermission;
import br.com.bravotia.p_ilhas.island.IslandRole;
import br.com.bravotia.p_ilhas.island.IslandStatus;
import br.com.bravotia.p_ilhas.market.MarketActionResult;
import br.com.bravotia.p_ilhas.pet.PetSkillType;
import br.com.bravotia.p_ilhas.util.NumberUtil;
import br.com.bravotia.p_ilhas.util.TextUtil;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;

/**
 * Routes configured menu actions to the plugin's services and then navigates, reopens or closes
 * menus.
 */
public class MenuService {

    private final P_Ilhas plugin;

    /*
     * Dispatches a clicked menu action string: checks permissions and state, then opens menus,
     * runs commands, or changes island, market, pet, bank and admin data.
     */
    private void executeAction(Player player, MenuHolder holder, Island island, String action, InventoryClickEvent clickEvent) {
        // Null or blank actions are ignored. Matching below uses the trimmed, upper-cased copy,
        // except branches that test action directly; those are case-sensitive unless they use
        // equalsIgnoreCase, and they see any surrounding whitespace.
        if (action == null || action.isBlank()) return;
        String raw = action.trim();
        String upper = raw.toUpperCase(Locale.ROOT);

        // This check must stay first. It covers every ADMIN_ action before any branch runs, so the
        // admin branches below repeat no permission test.
        if (upper.startsWith("ADMIN_") && !hasAdminActionPermission(player, raw)) {
            plugin.getLanguageService().send(player, "general.no_permission");
            return;
        }

        if (upper.equals("CLOSE")) {
            // Outside a root menu, when lockSubmenuClose holds, CLOSE acts like BACK. Otherwise
            // the history is cleared so a later BACK has nothing to return to.
            if (!isRootMenu(holder.menuId()) && lockSubmenuClose()) {
                back(player, holder);
            }
            else { clearHistory(player); closeForAction(player); }
            return;
        }
        if (upper.equals("BACK")) { back(player, holder); return; }
        // A page number that does not parse falls back to page 0. The menu and context stay the
        // same.
        if (upper.startsWith("PAGE:")) { openMenu(holder.menuId(), player, holder.context(), NumberUtil.parseInt(raw.substring("PAGE:".length()), 0)); return; }
        if (upper.startsWith("OPEN_MENU:")) {
            // The target menu id is lower-cased, and the current menu is recorded as back_menu.
            navigate(player, holder, raw.substring("OPEN_MENU:".length()).toLowerCase(Locale.ROOT), mergeContext(holder.context(), "back_menu", holder.menuId()), 0);
            return;
        }
        if (upper.equals("OPEN_MAIN")) { clearHistory(player); openMenu("main", player, Map.of(), 0); return; }
        if (upper.startsWith("PLAYER_COMMAND:") || upper.startsWith("COMMAND:")) {
            // Neither prefix is a prefix of the other, so the chosen one gives the exact length to
            // strip.
            String prefix = upper.startsWith("COMMAND:") ? "COMMAND:" : "PLAYER_COMMAND:";
            player.performCommand(raw.substring(prefix.length()).trim());
            return;
        }
        if (upper.startsWith("CONSOLE_COMMAND:") || upper.startsWith("CONSOLE:")) {
            // The prefix is chosen the same way as for player commands. The command runs as the
            // console, not as the clicking player.
            String prefix = upper.startsWith("CONSOLE:") ? "CONSOLE:" : "CONSOLE_COMMAND:";
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), raw.substring(prefix.length()).trim());
            return;
        }
        if (upper.startsWith("OP_COMMAND:")) {
            // Op is granted only to a player who does not already have it. The finally block
            // revokes it even if the command throws, and a player who was already op keeps it.
            boolean temporaryOp = !player.isOp();
            try {
                if (temporaryOp) player.setOp(true);
                player.performCommand(raw.substring("OP_COMMAND:".length()).trim());
            } finally {
                if (temporaryOp) player.setOp(false);
            }
            return;
        }
        if (upper.startsWith("MESSAGE:")) { player.sendMessage(TextUtil.color(raw.substring("MESSAGE:".length()))); return; }
        if (upper.startsWith("BROADCAST:")) {
            // Parsed once with '&' colour codes, then sent to every online player and to the
            // console.
            TextComponent component = LegacyComponentSerializer.legacyAmpersand().deserialize(raw.substring("BROADCAST:".length()));
            Bukkit.getOnlinePlayers().forEach(target -> target.sendMessage(component));
            Bukkit.getConsoleSender().sendMessage(component);
            return;
        }
        if (upper.startsWith("SOUND:")) { playActionSound(player, raw.substring("SOUND:".length())); return; }
        // The menu closes before the island is created.
        if (upper.startsWith("CREATE_ISLAND:")) { closeForAction(player); plugin.getIslandManager().createIsland(player, raw.substring("CREATE_ISLAND:".length())); return; }
        // Without a home location nothing happens. The border is applied after the teleport, so it
        // matches the new position.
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
            // The loaded history is not used here. The load only has to succeed before the history
            // menu opens, and a failure shows the storage error instead.
            plugin.getMarketService().historyAsync(player.getUniqueId(), 50).whenComplete((history, throwable) -> {
                if (throwable != null) plugin.getLanguageService().send(player, "island.storage_error");
                else navigate(player, holder, "market_history", mergeContext(holder.context(), "back_menu", holder.menuId()), 0);
            });
            return;
        }
        if (upper.startsWith("OPEN_MARKET_ORDER:")) {
            // An id that does not parse becomes -1 and goes through the same missing-order path as
            // an unknown id.
            long orderId = NumberUtil.parseLong(raw.substring("OPEN_MARKET_ORDER:".length()), -1L);
            if (plugin.getMarketService().order(orderId).isEmpty()) {
                plugin.getLanguageService().send(player, "market.menu.order_missing");
                // The order is gone, so the player lands on the order list with back_menu pointing
                // to market.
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
            plugin.getMarketService().acceptOrder(player, island, orderId).whenComplete((result, throwable) -> {
                // A thrown exception or a null result both count as a "storage" failure, so the
                // message and the menu reopen always happen.
                MarketActionResult safe = throwable == null && result != null ? result : MarketActionResult.fail("storage");
                sendMarketResult(player, safe);
                // On success the player goes to their own orders. On failure the current menu
                // reopens on the same page.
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
                // A failed cancel reopens the current menu at page 0, unlike accept, which keeps
                // the page.
                openMenu(safe.success() ? "market_my_orders" : holder.menuId(), player,
                        safe.success() ? Map.of("back_menu", "market") : holder.context(), 0);
            });
            return;
        }
        if (upper.equals("MARKET_LINK_CHEST")) {
            // Uses the block the player targets within 6 blocks. Bukkit returns null when no block
            // is in range, and that null is passed on.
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
            // Runs synchronously, and the confirmation is sent whatever the processing did.
            plugin.getMarketService().processPlayerOrders(player.getUniqueId());
            plugin.getLanguageService().send(player, "market.processed");
            openMenu(holder.menuId(), player, holder.context(), holder.page());
            return;
        }
        if (upper.startsWith("MARKET_PROCESS_ORDER:")) {
            long orderId = NumberUtil.parseLong(raw.substring("MARKET_PROCESS_ORDER:".length()), -1L);
            MarketActionResult result = plugin.getMarketService().processOrder(player, orderId);
            sendMarketResult(player, result);
            // The order is looked up again after processing. If it still exists the current menu
            // stays; if it is gone, the player goes to their order list.
            if (plugin.getMarketService().order(orderId).isPresent()) openMenu(holder.menuId(), player, holder.context(), holder.page());
            else openMenu("market_my_orders", player, Map.of("back_menu", "market"), 0);
            return;
        }
        if (upper.equals("MARKET_CREATE_HELP")) {
            plugin.getLanguageService().send(player, "market.menu.create_help_material");
            plugin.getLanguageService().send(player, "market.menu.create_help_hand");
            return;
        }
        if (upper.equals("OPEN_SEASON")) { navigate(player, holder, "season", mergeContext(holder.context(), "back_menu", holder.menuId()), 0); return; }
        if (upper.equals("OPEN_SEASON_RANKING")) { navigate(player, holder, "season_ranking", mergeContext(holder.context(), "back_menu", holder.menuId()), 0); return; }
        if (upper.equals("OPEN_GLOBAL_EVENTS")) { navigate(player, holder, "global_events", mergeContext(holder.context(), "back_menu", holder.menuId()), 0); return; }
        if (upper.equals("OPEN_INVASIONS")) { navigate(player, holder, "invasions", mergeContext(holder.context(), "back_menu", holder.menuId()), 0); return; }
        if (upper.equals("OPEN_TROPHIES")) { navigate(player, holder, "trophies", mergeContext(holder.context(), "back_menu", holder.menuId()), 0); return; }
        if (upper.equals("OPEN_SEASON_HISTORY")) { navigate(player, holder, "season_history", mergeContext(holder.context(), "back_menu", holder.menuId()), 0); return; }
        if (upper.startsWith("START_INVASION:")) {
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
        // With no island this branch falls through to the unknown-action warning at the end.
        if (upper.startsWith("DELIVER_MISSION:") && island != null) { plugin.getMissionService().deliver(player, island, raw.substring("DELIVER_MISSION:".length())); openMenu(holder.menuId(), player, holder.context(), holder.page()); return; }
        if (upper.equals("OPEN_ABILITIES")) {
            if (!player.hasPermission("pilhas.abilities")) { plugin.getLanguageService().send(player, "general.no_permission"); return; }
            // A null ability service is treated the same as a disabled one.
            if (plugin.getAbilityService() == null || !plugin.getAbilityService().isEnabled()) { plugin.getLanguageService().send(player, "abilities.disabled"); return; }
            navigate(player, holder, "abilities", mergeContext(holder.context(), "back_menu", holder.menuId()), 0);
            return;
        }
        if (upper.startsWith("TOGGLE_ABILITY:")) {
            plugin.getAbilityService().toggle(player, raw.substring("TOGGLE_ABILITY:".length()));
            openMenu("abilities", player, holder.context(), holder.page());
            return;
        }
        if (upper.equals("OPEN_UPGRADES")) { navigate(player, holder, "upgrades", mergeContext(holder.context(), "back_menu", holder.menuId()), 0); return; }
        // This gate covers every OPEN_PET* action, so it must stay before the specific OPEN_PET
        // branches.
        if (upper.startsWith("OPEN_PET") && !ensurePetEnabled(player)) return;
        if (upper.equals("OPEN_PET")) { navigate(player, holder, "pet", mergeContext(holder.context(), "back_menu", holder.menuId()), 0); return; }
        if (upper.equals("OPEN_PET_APPEARANCE")) {
            // The appearance, mobs and skull menus also need appearance access on top of the pet
            // being enabled.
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
        // This gate covers every PET_ action below, so no pet action runs while pets are disabled.
        if (upper.startsWith("PET_") && !ensurePetEnabled(player)) return;
        if (upper.startsWith("PET_UPGRADE_SKILL:") && island != null) {
            PetSkillType skill = PetSkillType.parse(
                    raw.substring("PET_UPGRADE_SKILL:".length()));
            ApiResult<PetEvolutionSnapshot> result = plugin.getPetService().upgradeSkill(player, island, skill);
            plugin.getPetService().sendEvolutionResult(player, result);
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
            // An unknown visual type falls back to PetVisualType.DEFAULT instead of failing.
            PetVisualType type = PetVisualType.parse(raw.substring("PET_SET_VISUAL:".length()), PetVisualType.DEFAULT);
            ApiResult<PetAppearanceSnapshot> result = plugin.getPetService().setVisualType(player, island, type);
            sendPetAppearanceResult(player, result);
            // Only a successful change reopens the appearance menu, at page 0.
            if (result.success()) openMenu("pet_appearance", player, holder.context(), 0);
            return;
        }
        if (upper.startsWith("PET_SET_MOB:") && island != null) {
            try {
                String id = raw.substring("PET_SET_MOB:".length()).trim().toLowerCase(Locale.ROOT);
                // An id that is not a valid key, or one that names no entity type, both end as
                // IllegalArgumentException and give the invalid_mob message.
                EntityType type = Registry.ENTITY_TYPE.get(NamespacedKey.minecraft(id));
                if (type == null) throw new IllegalArgumentException("Unknown entity type: " + id);
                ApiResult<PetAppearanceSnapshot> result = plugin.getPetService().setMobType(player, island, type);
                sendPetAppearanceResult(player, result);
            } catch (IllegalArgumentException exception) {
                plugin.getLanguageService().send(player, "pet.appearance.invalid_mob");
            }
            // The mob menu reopens after both success and failure, but only while appearance
            // access still holds.
            if (ensurePetAppearanceAccess(player, island, false)) openMenu("pet_mobs", player, holder.context(), holder.page());
            return;
        }
        if (upper.equals("PET_SKULL_TEXTURE_PROMPT") && island != null) {
            // Only the island id is captured. The island is looked up again when the chat answer
            // arrives, and it may be null if it no longer exists.
            UUID islandId = island.getId();
            // The menu closes so the player can type the answer in chat.
            closeForAction(player);
            plugin.getChatPromptService().request(player, plugin.getLanguageService().get("pet.appearance.texture_prompt"), (promptPlayer, input) -> {
                Island current = plugin.getIslandManager().getIsland(islandId).orElse(null);
                ApiResult<PetAppearanceSnapshot> result = plugin.getPetService().setSkullTexture(promptPlayer, current, input);
                sendPetAppearanceResult(promptPlayer, result);
                // The skull menu reopens only on success and only if the player is still online.
                // Its context is fresh, with back_menu set to pet_appearance.
                if (result.success() && promptPlayer.isOnline()) openMenu("pet_skull", promptPlayer, Map.of("back_menu", "pet_appearance"), 0);
            });
            return;
        }
        if (upper.equals("PET_SKULL_PLAYER_PROMPT") && island != null) {
            // Same capture-by-id and re-lookup as the texture prompt above.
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
        // This catch-all handles every remaining PET_ action while there is an island. Unknown
        // PET_ names map to "" and are dropped here without the unknown-action warning.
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
                // The pet menu is redrawn only if it is still the open inventory after
                // handleMenuAction, so anything that action opened or closed is left alone.
                if (player.isOnline() && player.getOpenInventory().getTopInventory().getHolder() instanceof MenuHolder current
                        && current.menuId().equalsIgnoreCase("pet")) {
                    openMenu("pet", player, holder.context(), 0);
                }
            }
            return;
        }
        if (upper.startsWith("BUY_UPGRADE:") && island != null) {
            plugin.getUpgradeService().buy(player, island, raw.substring("BUY_UPGRADE:".length()));
            openMenu("upgrades", player, holder.context(), holder.page());
            return;
        }
        // The member and permission branches below match case-sensitively against the untrimmed
        // action. Their payloads keep their original case.
        if (action.equalsIgnoreCase("OPEN_MEMBERS")) { navigate(player, holder, "members", mergeContext(holder.context(), "back_menu", holder.menuId()), 0); return; }
        if (action.startsWith("OPEN_MEMBER:")) {
            navigate(player, holder, "member_role", mergeContext(holder.context(), Map.of(
                    "member_uuid", action.substring("OPEN_MEMBER:".length()),
                    "back_menu", holder.menuId())), 0);
            return;
        }
        // Format is SET_MEMBER_ROLE:<uuid>:<role>. Fields after the third are ignored, and with
        // fewer than three nothing happens.
        if (action.startsWith("SET_MEMBER_ROLE:") && island != null) { String[] p = action.split(":"); if (p.length >= 3) setMemberRole(player, island, UUID.fromString(p[1]), IslandRole.parse(p[2], null), holder.context()); return; }
        if (action.startsWith("OPEN_MEMBER_PERMISSIONS:")) {
            navigate(player, holder, "member_permissions", mergeContext(holder.context(), Map.of(
                    "role", action.substring("OPEN_MEMBER_PERMISSIONS:".length()),
                    "back_menu", holder.menuId())), 0);
            return;
        }
        // Format is TOGGLE_ROLE_PERMISSION:<role>:<permission>, with the same length rule as
        // above.
        if (action.startsWith("TOGGLE_ROLE_PERMISSION:") && island != null) { String[] p = action.split(":"); if (p.length >= 3) toggleRolePermission(player, island, IslandRole.parse(p[1], null), p[2], holder.context()); return; }
        if (action.equalsIgnoreCase("OPEN_SETTINGS")) { navigate(player, holder, "settings", mergeContext(holder.context(), "back_menu", holder.menuId()), 0); return; }
        if (upper.startsWith("OPEN_SETTINGS_CATEGORY:")) {
            // The target menu id is used as written, unlike OPEN_MENU, which lower-cases it.
            // back_menu is always settings, whatever menu was open.
            navigate(player, holder, raw.substring("OPEN_SETTINGS_CATEGORY:".length()), mergeContext(holder.context(), "back_menu", "settings"), 0);
            return;
        }
        if (upper.startsWith("TOGGLE_ISLAND_SETTING:") && island != null) { toggleSetting(player, island, raw.substring("TOGGLE_ISLAND_SETTING:".length()), holder.menuId(), false); return; }
        if (action.equalsIgnoreCase("OPEN_BORDERS")) { navigate(player, holder, "borders", mergeContext(holder.context(), "back_menu", holder.menuId()), 0); return; }
        // Records the dimension at the player's current location so the biome menu opens for that
        // dimension.
        if (upper.equals("OPEN_BIOMES")) { navigate(player, holder, "biomes", mergeContext(holder.context(), Map.of("back_menu", holder.menuId(),
            "dimension", plugin.getDimensionService().dimensionAt(player.getLocation()).name())), 0); return; }
        if (upper.equals("OPEN_DIMENSIONS")) { navigate(player, holder, "dimensions", mergeContext(holder.context(), "back_menu", holder.menuId()), 0); return; }
        if (upper.startsWith("TELEPORT_DIMENSION:") && island != null) {
            closeForAction(player);
            // An unknown dimension name falls back to OVERWORLD. The menu closes before the
            // teleport.
            IslandDimension dimension = IslandDimension.parse(raw.substring("TELEPORT_DIMENSION:".length()), IslandDimension.OVERWORLD);
            plugin.getDimensionService().teleport(player, island, dimension);
            return;
        }
        if (upper.startsWith("SELECT_BIOME:") && island != null) {
            // Format is SELECT_BIOME:<biome>[:<dimension>]. A missing or unparsable dimension
            // falls back to the dimension at the player's location.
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
            // A false result is reported as missing permission and plays the error sound. The menu
            // reopens either way.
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
        if (action.equalsIgnoreCase("BANK_DEPOSIT_PROMPT")) { plugin.getLanguageService().send(player, "bank.deposit_prompt"); return; }
        if (action.equalsIgnoreCase("BANK_WITHDRAW_PROMPT")) { plugin.getLanguageService().send(player, "bank.withdraw_prompt"); return; }
        if (action.equalsIgnoreCase("OPEN_TOP")) {
            clearHistory(player);
            // The top menu always starts on the LEVEL category. History is cleared, and back_menu
            // is main.
            String type = "LEVEL";
            openMenu("top_category", player, Map.of(
                    "top_type", type,
                    "top_category_name", plugin.getTopService().displayName(type),
                    "back_menu", "main"), 0);
            return;
        }
        if (action.startsWith("OPEN_TOP_CATEGORY:")) {
            // The category comes from the action and is upper-cased. Unlike OPEN_TOP, the history
            // is not cleared.
            String type = action.substring("OPEN_TOP_CATEGORY:".length()).toUpperCase(Locale.ROOT);
            openMenu("top_category", player, Map.of(
                    "top_type", type,
                    "top_category_name", plugin.getTopService().displayName(type),
                    "back_menu", "main"), 0);
            return;
        }
        if (action.equalsIgnoreCase("OPEN_NEIGHBORS")) {
            if (!player.hasPermission("pilhas.neighbors")) { plugin.getLanguageService().send(player, "general.no_permission"); return; }
            if (island == null) { plugin.getLanguageService().send(player, "neighbors.no_island"); return; }
            if (!plugin.getNeighborService().isEnabled()) { plugin.getLanguageService().send(player, "neighbors.disabled"); return; }
            // The context is replaced, not merged. The neighbors menu sees only island_id and
            // back_menu.
            navigate(player, holder, "neighbors", Map.of("island_id", island.getId().toString(), "back_menu", holder.menuId()), 0);
            return;
        }
        if (action.equalsIgnoreCase("OPEN_REPUTATION")) {
            if (!player.hasPermission("pilhas.reputation")) { plugin.getLanguageService().send(player, "general.no_permission"); return; }
            // Unlike neighbors, the enabled check runs before the island check, so which message a
            // player gets depends on this order.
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
                // An id that is not a UUID throws IllegalArgumentException and is reported the
                // same way as an island that does not exist.
                Island target = plugin.getIslandManager().getIsland(UUID.fromString(rawId)).orElse(null);
                if (target == null) { plugin.getLanguageService().send(player, "island.not_found"); return; }
                navigate(player, holder, "reputation", Map.of("island_id", target.getId().toString(), "back_menu", holder.menuId()), 0);
            } catch (IllegalArgumentException exception) {
                plugin.getLanguageService().send(player, "island.not_found");
            }
            return;
        }
        if (upper.startsWith("VOTE_REPUTATION:") && island != null) {
            // Format is VOTE_REPUTATION:<target>:<direction>. The limit of 3 keeps any further
            // colons inside parts[2].
            String[] parts = raw.split(":", 3);
            if (parts.length == 3) {
                // CLICK maps right click to +1 and left click to -1, and any other click or a
                // missing event to 0. A number that does not parse also gives 0. A direction of 0
                // casts no vote. For example, "VOTE_REPUTATION:x:CLICK" with a right click votes
                // +1.
                int direction = parts[2].equalsIgnoreCase("CLICK")
                        ? clickEvent != null && clickEvent.isRightClick() ? 1 : clickEvent != null && clickEvent.isLeftClick() ? -1 : 0
                        : NumberUtil.parseInt(parts[2], 0);
                if (direction != 0) plugin.getReputationService().vote(player, island, parts[1], direction);
            }
            return;
        }
        if (action.equalsIgnoreCase("VISIT_CONTEXT_ISLAND") && island != null) {
            if (!player.hasPermission("pilhas.visit")) { plugin.getLanguageService().send(player, "general.no_permission"); return; }
            closeForAction(player);
            // Visits the owner of the island in the menu context, not the player's own island.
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
            plugin.getIslandManager().visitIsland(player, action.substring("VISIT_ISLAND:".length()));
            return;
        }
        if (action.startsWith("SET_WARP:")) {
            closeForAction(player);
            // The menu closes first, so a storage error arrives as a chat message with no menu
            // open.
            if (!plugin.getIslandManager().setWarp(player, action.substring("SET_WARP:".length())))
                plugin.getLanguageService().send(player, "island.storage_error");
            return;
        }
        if (action.startsWith("DELETE_WARP:") && island != null) {
            // In an admin context the DELETE_WARP island permission is skipped.
            if (!isAdminContext(holder.context()) && !plugin.getIslandManager().can(player, island, IslandPermission.DELETE_WARP)) {
                plugin.getLanguageService().send(player, "island.no_permission_island");
                return;
            }
            // The name is lower-cased before the lookup and delete, so "Farm" and "farm" refer to
            // the same key.
            String warpName = action.substring("DELETE_WARP:".length()).toLowerCase(Locale.ROOT);
            if (!island.getWarps().containsKey(warpName)) {
                plugin.getLanguageService().send(player, "warps.not_found");
                return;
            }
            if (!plugin.getIslandManager().deleteWarp(island, warpName)) {
                plugin.getLanguageService().send(player, "island.storage_error");
                return;
            }
            openMenu(holder.menuId(), player, holder.context(), holder.page());
            return;
        }
        if (action.startsWith("TELEPORT_WARP:") && island != null) {
            // An unknown warp does nothing and sends no message.
            plugin.getIslandManager().findWarp(island, action.substring("TELEPORT_WARP:".length())).ifPresent(location -> { player.teleport(location); plugin.getBorderService().applyBorder(player, island); });
            return;
        }
        if (action.equalsIgnoreCase("CONFIRM_DELETE")) { closeForAction(player); plugin.getIslandManager().deleteIsland(player, true); return; }
        if (action.equalsIgnoreCase("CONFIRM_RESET")) { closeForAction(player); plugin.getIslandManager().resetIsland(player, true, null); return; }

        // The admin branches from here on compare against action, so their payloads keep their
        // original case.
        if (action.startsWith("ADMIN_OPEN_ISLAND:")) { openAdminMain(player, action.substring("ADMIN_OPEN_ISLAND:".length())); return; }
        if (action.equalsIgnoreCase("ADMIN_EDIT_ISLAND") && island != null) { navigate(player, holder, "admin_island", adminContext(island, holder.menuId()), 0); return; }
        if (action.equalsIgnoreCase("ADMIN_EDIT_SETTINGS") && island != null) { navigate(player, holder, "admin_settings", adminContext(island, holder.menuId()), 0); return; }
        if (action.equalsIgnoreCase("ADMIN_EDIT_MEMBERS") && island != null) { navigate(player, holder, "admin_members", adminContext(island, holder.menuId()), 0); return; }
        if (action.equalsIgnoreCase("ADMIN_EDIT_UPGRADES") && island != null) { navigate(player, holder, "admin_upgrades", adminContext(island, holder.menuId()), 0); return; }
        if (action.equalsIgnoreCase("ADMIN_EDIT_MISSIONS") && island != null) { navigate(player, holder, "admin_missions", adminContext(island, holder.menuId()), 0); return; }
        if (action.equalsIgnoreCase("ADMIN_EDIT_BANK") && island != null) { navigate(player, holder, "admin_bank", adminContext(island, holder.menuId()), 0); return; }
        if (action.equalsIgnoreCase("ADMIN_EDIT_PET") && island != null) { navigate(player, holder, "admin_pet", adminContext(island, holder.menuId()), 0); return; }
        if (action.equalsIgnoreCase("ADMIN_PET_SET_XP_PROMPT") && island != null) {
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
            plugin.getPetService().resetEvolutionAdmin(island); plugin.getLanguageService().send(player, "admin.updated");
            openMenu("admin_pet", player, holder.context(), 0); return;
        }
        if (action.equalsIgnoreCase("ADMIN_PET_RESET_SKILLS") && island != null) {
            plugin.getPetService().resetSkillsAdmin(island); plugin.getLanguageService().send(player, "admin.updated");
            openMenu("admin_pet", player, holder.context(), 0); return;
        }
        if (action.equalsIgnoreCase("ADMIN_PET_FINISH_EXPEDITION") && island != null) {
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
        // With no home location this branch falls through to the unknown-action warning.
        if (action.equalsIgnoreCase("ADMIN_TELEPORT_ISLAND") && island != null && island.getHome().toLocation() != null) { closeForAction(player); player.teleport(island.getHome().toLocation()); plugin.getBorderService().applyBorder(player, island); return; }
        if (action.equalsIgnoreCase("ADMIN_DELETE_ISLAND") && island != null) {
            closeForAction(player);
            // Removal reports through callbacks, so the result message may arrive after this
            // method returns.
            plugin.getIslandManager().removeIsland(island, true,
                    () -> plugin.getLanguageService().send(player, "admin.deleted"),
                    () -> plugin.getLanguageService().send(player, "island.storage_error"));
            return;
        }
        if (action.equalsIgnoreCase("ADMIN_RESET_ISLAND") && island != null) { closeForAction(player); plugin.getIslandManager().resetIsland(player, island, island.getSchematicId(), true); return; }
        if (action.equalsIgnoreCase("ADMIN_RESET_LIMIT") && island != null) {
            Integer oldOverride = island.getResetLimitOverride();
            int oldUsed = island.getResetsUsed();
            long oldLast = island.getLastResetAt();
            // The in-memory island is changed first and saved. On a failed save the old values are
            // restored, so memory does not move ahead of storage.
            island.setResetLimitOverride(null); island.setResetsUsed(0); island.setLastResetAt(0L);
            if (!plugin.getIslandManager().saveIslandCritical(island)) {
                island.setResetLimitOverride(oldOverride); island.setResetsUsed(oldUsed); island.setLastResetAt(oldLast);
                plugin.getLanguageService().send(player, "island.storage_error"); return;
            }
            openAdminMain(player, island); return;
        }
        if (action.equalsIgnoreCase("ADMIN_LOCK_ISLAND") && island != null) {
            // The lock uses the same change, save and restore-on-failure pattern. Visitors are
            // ejected only after the save succeeds.
            boolean oldLocked = island.isLocked(); IslandStatus oldStatus = island.getStatus();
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
                // Levels below 1 are raised to 1 and fractions are cut off, so -5 gives 1 and 3.9
                // gives 3. A failed save restores the old level.
                int old = island.getLevel(); island.setLevel((int) Math.max(1D, value));
                if (plugin.getIslandManager().saveIslandCritical(island)) return true;
                island.setLevel(old); return false;
            }); return;
        }
        if (action.equalsIgnoreCase("ADMIN_SET_XP_PROMPT") && island != null) {
            requestNumericPrompt(player, island, "admin.prompt_xp", "admin.invalid_number", "admin.updated", "admin_main", value -> {
                // XP is floored at 0 and truncated, so -20 gives 0 and 7.5 gives 7.
                long old = island.getXp(); island.setXp((long) Math.max(0D, value));
                if (plugin.getIslandManager().saveIslandCritical(island)) return true;
                island.setXp(old); return false;
            }); return;
        }
        if (action.equalsIgnoreCase("ADMIN_SET_BANK_PROMPT") && island != null) { requestNumericPrompt(player, island, "admin.prompt_bank_set","bank.invalid_amount","admin.updated","admin_bank", v -> plugin.getBankService().setBalance(player, island, v, "ADMIN_SET")); return; }
        // The bank balance is read when the answer arrives, not when the prompt opens. A balance
        // of 100 plus 25 is set to 125.
        if (action.equalsIgnoreCase("ADMIN_ADD_BANK_PROMPT") && island != null) { requestNumericPrompt(player, island, "admin.prompt_bank_add","bank.invalid_amount","admin.updated","admin_bank", v -> plugin.getBankService().setBalance(player, island, island.getBank()+v, "ADMIN_ADD")); return; }
        // Removal is floored at 0, so a balance of 100 minus 250 is set to 0, not -150.
        if (action.equalsIgnoreCase("ADMIN_REMOVE_BANK_PROMPT") && island != null) { requestNumericPrompt(player, island, "admin.prompt_bank_remove","bank.invalid_amount","admin.updated","admin_bank", v -> plugin.getBankService().setBalance(player, island, Math.max(0.0,island.getBank()-v), "ADMIN_REMOVE")); return; }
        if (action.equalsIgnoreCase("ADMIN_SET_BORDER_SIZE_PROMPT") && island != null) {
            requestNumericPrompt(player, island, "admin.prompt_border_size","admin.invalid_number","admin.updated","admin_main", v -> {
                // Sizes below 10 are raised to 10 and fractions are cut off. Reindexing, the limit
                // recount and the border refresh run only after the save succeeds, so they always
                // see the stored size.
                int old = island.getBorderSize(); island.setBorderSize((int) Math.max(10D,v));
                if (!plugin.getIslandManager().saveIslandCritical(island)) { island.setBorderSize(old); return false; }
                plugin.getIslandManager().indexIsland(island); plugin.getIslandLimitService().queueRecount(island);
                plugin.getBorderService().updatePlayersInsideIsland(island); return true;
            }); return;
        }
        // Format is ADMIN_SET_UPGRADE:<upgrade>:<level>. A level that does not parse becomes 1.
        if (action.startsWith("ADMIN_SET_UPGRADE:") && island != null) { String[] p = action.split(":"); if (p.length>=3) applyAdminUpgrade(player, island, p[1], NumberUtil.parseInt(p[2], 1)); return; }
        if (action.startsWith("ADMIN_COMPLETE_MISSION:") && island != null) {
            // A successful completion redraws the current menu on the same page. A failure only
            // sends the storage error.
            if (completeMission(island, action.substring("ADMIN_COMPLETE_MISSION:".length()))) openMenu(holder.menuId(), player, holder.context(), holder.page());
            else plugin.getLanguageService().send(player, "island.storage_error"); return;
        }
        if (action.startsWith("ADMIN_RESET_MISSION:") && island != null) {
            if (resetMission(island, action.substring("ADMIN_RESET_MISSION:".length()))) openMenu(holder.menuId(), player, holder.context(), holder.page());
            else plugin.getLanguageService().send(player, "island.storage_error"); return;
        }
        if (action.startsWith("ADMIN_TOGGLE_SETTING:") && island != null) { toggleSetting(player, island, action.substring("ADMIN_TOGGLE_SETTING:".length()), holder.menuId(), true); return; }

        // Also reached by island-guarded actions when island is null, because their branches are
        // skipped.
        plugin.getLogger().warning("Acao de menu desconhecida em '" + holder.menuId() + "': " + action);
    }

}
