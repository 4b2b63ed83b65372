package br.com.bravotia.p_ilhas.menu;

import br.com.bravotia.p_ilhas.P_Ilhas;
import br.com.bravotia.p_ilhas.ability.AbilityDefinition;
import br.com.bravotia.p_ilhas.island.Island;
import br.com.bravotia.p_ilhas.island.IslandDimension;
import br.com.bravotia.p_ilhas.island.IslandMember;
import br.com.bravotia.p_ilhas.island.IslandPermission;
import br.com.bravotia.p_ilhas.island.IslandRole;
import br.com.bravotia.p_ilhas.mission.Mission;
import br.com.bravotia.p_ilhas.mission.MissionScope;
import br.com.bravotia.p_ilhas.permission.ManageAction;
import br.com.bravotia.p_ilhas.season.GlobalEventDefinition;
import br.com.bravotia.p_ilhas.season.InvasionDefinition;
import br.com.bravotia.p_ilhas.season.InvasionRuntime;
import br.com.bravotia.p_ilhas.season.SeasonRankingEntry;
import br.com.bravotia.p_ilhas.season.SeasonTrophy;
import br.com.bravotia.p_ilhas.upgrade.Upgrade;
import br.com.bravotia.p_ilhas.util.NumberUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;

public class MenuService {

    private final P_Ilhas plugin;

    /** A materialized inventory slot. */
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

        private MenuEntry(
                Material material, String headPlayer, String headBase64, String name, List<String> lore,
                int amount, boolean glow, Integer customModelData, List<String> actions,
                Map<String, String> placeholders, String templateId
        ) {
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

    /** Asks for a non-negative number in chat and passes it to the action. */
    private void requestNumericPrompt(
            Player player, Island island, String promptPath, String invalidPath,
            String successPath, String reopenMenu, NumericIslandAction action
    ) {
        // Only the id is captured, because the reply arrives later; the island is looked up again
        // then, so a deleted island gets "island.not_found" instead of being written to.
        UUID islandId = island.getId();
        closeForAction(player);
        plugin.getLanguageService().send(player, promptPath);
        plugin.getChatPromptService().request(player, promptPath, (admin, input) -> {
            // Unparsable input becomes NaN, which the isFinite check rejects along with the
            // infinities, so one message covers bad text, infinite values and negatives.
            double value = NumberUtil.parseDouble(input, Double.NaN);
            if (!Double.isFinite(value) || value < 0) {
                plugin.getLanguageService().send(admin, invalidPath);
                return;
            }
            Island target = plugin.getIslandManager().getIsland(islandId).orElse(null);
            if (target == null) {
                plugin.getLanguageService().send(admin, "island.not_found");
                return;
            }
            // The max turns an input of "-0" into 0.0. It passes the value < 0 check, since -0.0 <
            // 0 is false, and Math.max ranks positive zero above negative zero.
            if (!action.apply(Math.max(0D, value))) {
                plugin.getLanguageService().send(admin, "island.storage_error");
                return;
            }
            plugin.getLanguageService().send(admin, successPath);
            openMenu(reopenMenu, admin, adminContext(target, "admin_main"), 0);
        });
    }

    private void applyAdminUpgrade(Player player, Island island, String upgradeId, int requestedLevel) {
        Upgrade upgrade = plugin.getUpgradeService().get(upgradeId);
        if (upgrade == null) {
            plugin.getLanguageService().send(player, "upgrade.not_found");
            return;
        }
        // Levels below 1 are clamped to 1. A level above the configured ones falls back to the
        // highest configured level: asking for 9 with levels {1, 2, 3} sets 3.
        int level = Math.max(1, requestedLevel);
        Upgrade.Level configured = upgrade.level(level);
        if (configured == null) {
            level = upgrade.levels().keySet().stream().mapToInt(Integer::intValue).max().orElse(1);
            configured = upgrade.level(level);
        }
        // With no levels configured, the fallback is 1 and level(1) is still null, so this reports
        // a storage error and changes nothing.
        if (configured == null || !plugin.getUpgradeService().setLevelAdmin(island, upgrade, level)) {
            plugin.getLanguageService().send(player, "island.storage_error");
            return;
        }
        openAdminUpgrades(player, island);
    }

    private boolean completeMission(Island island, String missionId) {
        Mission mission = plugin.getMissionService().get(missionId);
        if (mission == null) {
            return false;
        }
        // The mission is applied as the island owner, so player-scoped missions change only the
        // owner's progress.
        UUID playerId = island.getOwner();
        // A snapshot is taken before changing anything, so a failed critical save can roll the
        // island back to what is persisted.
        MissionState previous = captureMissionState(island, playerId, mission);
        island.setMissionProgress(playerId, mission, mission.amount());
        island.completeMission(playerId, mission);
        if (plugin.getIslandManager().saveIslandCritical(island)) {
            return true;
        }
        restoreMissionState(island, playerId, mission, previous);
        return false;
    }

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

    private MissionState captureMissionState(Island island, UUID playerId, Mission mission) {
        // Mission keys are stored in lower case, so the id is normalised the same way before
        // lookups.
        String id = mission.id().toLowerCase(Locale.ROOT);
        Set<String> positions;
        if (mission.scope() == MissionScope.PLAYER) {
            // The positions are copied into a new set, so later changes to the island's own sets
            // do not alter the snapshot.
            positions = new HashSet<>(island.getPlayerMissionUniquePositions()
                    .getOrDefault(playerId, Map.of())
                    .getOrDefault(id, Set.of()));
        } else {
            positions = new HashSet<>(island.getMissionUniquePositions().getOrDefault(id, Set.of()));
        }
        return new MissionState(island.getMissionProgress(playerId, mission),
                island.isMissionCompleted(playerId, mission), positions);
    }

    private void restoreMissionState(Island island, UUID playerId, Mission mission, MissionState state) {
        String id = mission.id().toLowerCase(Locale.ROOT);
        // The mission is reset first, so restoring starts from a clean state rather than merging
        // with the failed change.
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
        // A null owner loads the positions into the island-wide set used by island-scoped
        // missions.
        UUID positionOwner = mission.scope() == MissionScope.PLAYER ? playerId : null;
        for (String position : state.positions()) {
            island.loadMissionPosition(positionOwner, id, position);
        }
        // The restore bypasses the critical save, so the island is only marked dirty for a later
        // write.
        island.markDirty();
    }

    /** Toggles a setting and applies its runtime side effects. */
    private void toggleSetting(Player player, Island island, String settingId, String reopenMenu, boolean admin) {
        // Admin toggles skip the member permission check entirely.
        if (!admin && !plugin.getIslandPermissionService().canManageIsland(player, island, ManageAction.CHANGE_SETTINGS)) {
            plugin.getLanguageService().send(player, "settings.no_permission");
            plugin.getSoundService().playConfiguredSound(player, "sounds.error");
            return;
        }
        boolean current = plugin.getIslandSettingsService().value(island, settingId, defaultSetting(settingId));
        // The whole settings map and the public flag are copied, because one toggle can change
        // several keys and all of them must roll back together.
        Map<String, Boolean> previousSettings = new HashMap<>(island.getSettings());
        boolean previousPublic = island.isPublicIsland();
        island.setSetting(settingId, !current);
        // Day and night locks are mutually exclusive, but only when one is being turned on;
        // turning one off leaves the other alone.
        if (!current && settingId.equalsIgnoreCase("always_day")) {
            island.setSetting("always_night", false);
        }
        if (!current && settingId.equalsIgnoreCase("always_night")) {
            island.setSetting("always_day", false);
        }
        boolean shouldEjectVisitors = false;
        // "visitors" and "public_island" are one switch: toggling either sets both keys and the
        // public flag to the same value.
        if (settingId.equalsIgnoreCase("visitors") || settingId.equalsIgnoreCase("public_island")) {
            island.setPublicIsland(!current);
            island.setSetting("visitors", !current);
            island.setSetting("public_island", !current);
            // Visitors are ejected only when the switch was on and is now being turned off.
            shouldEjectVisitors = current;
        }
        // Runtime effects such as ejection, borders and enter/exit state run only after a
        // successful save, so a failed save leaves nothing to undo outside the island object.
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
        plugin.getIslandSettingsService().applyRuntimeChange(island, settingId, !current);
        plugin.getBorderService().refreshPlayersInIsland(island);
        // Every online player standing on the island gets the island state reapplied, so the
        // change takes effect without waiting for them to move.
        for (Player online : Bukkit.getOnlinePlayers()) {
            if (island.contains(online.getLocation())) {
                plugin.getIslandEnterExitService().applyIslandState(online, island, false);
            }
        }
        plugin.getSoundService().playConfiguredSound(player, "sounds.setting_changed");
        plugin.getLanguageService().send(player, !current ? "settings.enabled" : "settings.disabled",
                Map.of("setting", settingId));
        openMenu(reopenMenu, player, admin ? adminContext(island, "admin_main") : Map.of("back_menu", "main"), 0);
    }

    /**
     * Returns false when the value could not be stored.
     */
    private interface NumericIslandAction {
        boolean apply(double value);
    }

    private void setMemberRole(Player player, Island island, UUID memberId, IslandRole newRole, Map<String, String> context) {
        // DONO and COOP cannot be assigned through this path, and the owner's own role is never
        // changed here.
        if (island == null || newRole == null || newRole == IslandRole.DONO || newRole == IslandRole.COOP) {
            return;
        }
        IslandMember member = island.getMembers().get(memberId);
        if (member == null || member.getRole() == IslandRole.DONO) {
            return;
        }
        if (!isAdminContext(context)) {
            IslandRole actorRole = island.getRole(player.getUniqueId());
            // Outside admin context, the actor's weight must be strictly greater than both the
            // member's current role and the new role. Equal weight is refused, so nobody can
            // promote someone to their own rank.
            if (actorRole.weight() <= member.getRole().weight() || actorRole.weight() <= newRole.weight()) {
                plugin.getLanguageService().send(player, "members.cant_manage");
                return;
            }
        }
        IslandRole previousRole = member.getRole();
        member.setRole(newRole);
        if (!plugin.getIslandManager().saveIslandCritical(island)) {
            // The old role is put back, so memory matches storage after a failed save.
            member.setRole(previousRole);
            plugin.getLanguageService().send(player, "island.storage_error");
            return;
        }
        openMenu(context.getOrDefault("back_menu", "members"), player, context, 0);
    }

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
            // An unknown permission name is ignored without any message.
            permission = IslandPermission.valueOf(permissionName.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return;
        }
        Boolean override = island.getRolePermissionOverride(role, permission);
        boolean base = plugin.getIslandManager().roleHasPermission(island, role, permission);
        // With no override, the effective value is the role default, so the toggle stores its
        // opposite. With an override, the override itself is flipped.
        boolean next = override == null ? !base : !override;
        island.setRolePermissionOverride(role, permission, next);
        if (!plugin.getIslandManager().saveIslandCritical(island)) {
            // On failure the previous override is restored, including null, which returns the role
            // to its default.
            island.setRolePermissionOverride(role, permission, override);
            plugin.getLanguageService().send(player, "island.storage_error");
            return;
        }
        plugin.getSoundService().playConfiguredSound(player, "sounds.setting_changed");
        plugin.getLanguageService().send(player, next ? "roles.permission_enabled" : "roles.permission_disabled",
                Map.of("role", role.name(), "permission", permission.name()));
        openMenu("member_permissions", player, context, 0);
    }

    private List<MenuEntry> dynamicEntries(String menuId, Player player, Island island, Map<String, String> context) {
        // Menu ids not listed here get no dynamic entries, so such menus show only their static
        // items.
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
            // The admin settings view reuses the general "settings" layout, with the admin flag
            // set.
            case "admin_settings" -> settingEntries(island, "settings", true);
            case "admin_bank" -> bankHistoryEntries(island, true);
            default -> List.of();
        };
    }

    private List<MenuEntry> abilityEntries(Player player, Island island) {
        // With the ability service absent, the menu shows no ability entries.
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
        // The ranking is capped at the top 500 islands.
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
        String activeId = plugin.getSeasonService().activeGlobalEvent()
                .map(runtime -> runtime.definitionId()).orElse("");
        List<MenuEntry> entries = new ArrayList<>();
        for (GlobalEventDefinition definition : plugin.getSeasonService().globalEvents()) {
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
        InvasionRuntime current = plugin.getSeasonService().invasion(island.getId()).orElse(null);
        List<MenuEntry> entries = new ArrayList<>();
        for (InvasionDefinition definition : plugin.getSeasonService().invasions()) {
            boolean running = current != null && current.definitionId().equals(definition.id());
            // A new invasion can start only when none is running on this island and the island
            // level meets the definition's minimum.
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
     * Holds what captureMissionState saw: the progress, the completion flag and a copy of the
     * unique positions.
     */
    private record MissionState(long progress, boolean completed, Set<String> positions) {
    }
}
