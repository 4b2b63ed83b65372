package br.com.bravotia.p_ilhas.menu;

import br.com.bravotia.p_ilhas.P_Ilhas;
import br.com.bravotia.p_ilhas.border.BorderType;
import br.com.bravotia.p_ilhas.island.Island;
import br.com.bravotia.p_ilhas.island.IslandMember;
import br.com.bravotia.p_ilhas.island.IslandPermission;
import br.com.bravotia.p_ilhas.island.IslandRole;
import br.com.bravotia.p_ilhas.mission.Mission;
import br.com.bravotia.p_ilhas.mission.MissionCategory;
import br.com.bravotia.p_ilhas.mission.MissionType;
import br.com.bravotia.p_ilhas.upgrade.Upgrade;
import br.com.bravotia.p_ilhas.util.TextUtil;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

public class MenuService {

    private final P_Ilhas plugin;

    /**
     * One menu item before rendering: its icon or head source, text, click actions, placeholder
     * values, and the template id chosen from its state.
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
            // A null name becomes "&fItem". Null lore, actions and placeholders become empty
            // immutable collections, so these fields are never null after construction.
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
     * Like the other island builders, this returns an empty list when there is no island.
     */
    private List<MenuEntry> missionCategoryEntries(Player player, Island island, boolean admin) {
        if (island == null) return List.of();
        // Admins see the island owner's progress, not their own.
        UUID progressOwner = admin ? island.getOwner() : player.getUniqueId();
        List<MenuEntry> entries = new ArrayList<>();
        for (MissionCategory category : plugin.getMissionService().categories()) {
            int total = plugin.getMissionService().missionsInCategory(category.id()).size();
            // Categories with no missions are skipped. This also keeps the percent below from
            // dividing by zero.
            if (total <= 0) continue;
            int completed = plugin.getMissionService().completedInCategory(progressOwner, island, category.id());
            // For example, 3 of 4 completed gives 75. The cap keeps the percent at 100 if the
            // completed count ever exceeds the total.
            int percent = (int) Math.min(100, completed * 100.0 / total);
            Mission active = plugin.getMissionService().activeMission(progressOwner, island, category.id());
            String status = completed >= total ? plugin.getLanguageService().get("mission.status.completed") : plugin.getLanguageService().get("mission.status.active");
            String action = (admin ? "OPEN_ADMIN_MISSION_CATEGORY:" : "OPEN_MISSION_CATEGORY:") + category.id();
            // Map.ofEntries and Map.of reject null keys and values and throw on duplicate keys.
            // Every id, display name and status placed in these maps must therefore be non-null
            // and each key must appear once. Completed categories glow.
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
            // The category match ignores case.
            if (!mission.category().equalsIgnoreCase(category)) continue;
            long progress = plugin.getMissionService().progressOf(player, island, mission);
            int percent = plugin.getMissionService().percent(player, island, mission);
            boolean completed = plugin.getMissionService().isCompleted(player, island, mission);
            boolean unlocked = plugin.getMissionService().isUnlocked(player, island, mission);
            boolean active = plugin.getMissionService().isActive(player, island, mission);
            // Only an active DELIVER_ITEM mission gets a click action. All other missions are
            // display-only.
            boolean deliver = mission.type() == MissionType.DELIVER_ITEM && active;
            Mission previous = plugin.getMissionService().previousMission(mission);
            String status = !unlocked ? plugin.getLanguageService().get("mission.status.locked") : completed ? plugin.getLanguageService().get("mission.status.completed") : plugin.getLanguageService().get("mission.status.active");

            // A locked mission hides its name and description, and its placeholders show "?" or
            // "???" instead of real values. When choosing icon, status and template, locked takes
            // precedence over completed, and completed over deliver.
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
            // A null next level means the maximum has been reached. That decides the template,
            // glow, action, price and status text.
            Upgrade.Level next = upgrade.level(nextLevel);
            Upgrade.Level currentLevel = upgrade.level(current);
            int maxLevel = Math.max(1, upgrade.maxLevel());
            // Percent of the maximum level already owned, rounded and clamped to 0..100. For
            // example, level 3 of 8 gives 37.5, which is shown as 38. maxLevel is held at 1 or
            // more, so a zero or negative maximum cannot divide by zero.
            int percent = Math.max(0, Math.min(100, (int) Math.round((current * 100.0) / maxLevel)));
            String templateId = next == null ? "upgrade_max" : "upgrade_available";
            // Admins set the level directly: to the next level, or to the current one again when
            // already at the maximum. Players get a buy action only while a next level exists.
            List<String> actions = admin
                    ? List.of("ADMIN_SET_UPGRADE:" + upgrade.id() + ":" + (next == null ? current : nextLevel))
                    : (next == null ? List.of() : List.of("BUY_UPGRADE:" + upgrade.id()));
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

    private String progressBar(int percent, int segments) {
        int safeSegments = Math.max(1, segments);
        // The percent is clamped to 0..100 and the segment count is held at 1 or more. Filled
        // segments are the percent scaled to the bar length and rounded. For example, 38% over 10
        // segments gives 3.8, so 4 are filled and 6 are empty.
        int filled = Math.max(0, Math.min(safeSegments, (int) Math.round((Math.max(0, Math.min(100, percent)) / 100.0) * safeSegments)));
        return "&a" + "▰".repeat(filled) + "&8" + "▱".repeat(safeSegments - filled);
    }

    private List<MenuEntry> memberEntries(Island island, boolean admin) {
        if (island == null) return List.of();
        List<MenuEntry> entries = new ArrayList<>();
        for (IslandMember member : island.getMembers().values()) {
            // Member heads use the member's name, and the DONO entry glows. Entries follow the
            // iteration order of the members map.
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
        // memberId must be a UUID string, or UUID.fromString throws IllegalArgumentException. An
        // unknown member gives an empty list.
        IslandMember member = island.getMembers().get(UUID.fromString(memberId));
        if (member == null) return List.of();
        List<MenuEntry> entries = new ArrayList<>();
        for (IslandRole role : IslandRole.values()) {
            // DONO and COOP are never offered as assignable roles.
            if (role == IslandRole.DONO || role == IslandRole.COOP) continue;
            boolean current = member.getRole() == role;
            entries.add(new MenuEntry(Material.NAME_TAG, null, null, "&e" + role.name(), List.of(), 1, current, null,
                    List.of("SET_MEMBER_ROLE:" + member.getUuid() + ":" + role.name()),
                    Map.of("item_id", role.name(), "role_name", role.name(), "member_uuid", member.getUuid().toString(), "member_name", member.getName(),
                            "role_current", String.valueOf(current)),
                    "role"));
        }
        // This trailing button opens the permissions of the member's current role, whichever role
        // entry is highlighted.
        entries.add(new MenuEntry(Material.BOOK, null, null, "&bPermissões do cargo atual", List.of(), 1, false, null,
                List.of("OPEN_MEMBER_PERMISSIONS:" + member.getRole().name()),
                Map.of("item_id", "permissions", "role_name", member.getRole().name()),
                "role_permissions"));
        return entries;
    }

    private List<MenuEntry> rolePermissionEntries(Island island, String roleName) {
        if (island == null || roleName == null) return List.of();
        IslandRole role = IslandRole.parse(roleName, null);
        // Unparseable role names and DONO give an empty list, so DONO permissions are never
        // toggled from this menu.
        if (role == null || role == IslandRole.DONO) return List.of();
        List<MenuEntry> entries = new ArrayList<>();
        for (IslandPermission permission : IslandPermission.values()) {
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
        // A null category means no filter, so every setting is listed. That happens for admins on
        // "settings", "settings_protection" and "admin_settings", and for any unrecognised menu
        // id. menuId must not be null, since equals is called on it.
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
        // For non-admins, "settings" is the hub. It returns fixed category buttons and reads no
        // entries from settings.yml.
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
            // The category defaults to GENERAL and is upper-cased with Locale.ROOT, so the
            // comparison does not depend on the server locale.
            String itemCategory = section.getString(id + ".category", "GENERAL").toUpperCase(Locale.ROOT);
            if (category != null && !category.equals(itemCategory)) continue;
            // Missing or unrecognised icon names fall back to LEVER.
            Material icon = Material.matchMaterial(section.getString(id + ".icon", "LEVER"));
            // The configured default, or false when absent, is passed as the fallback value.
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
            // The selected border is matched by id ignoring case. It glows and uses the
            // border_selected template.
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
        // The type is matched ignoring case. Null or unrecognised types get EXPERIENCE_BOTTLE.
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
}
