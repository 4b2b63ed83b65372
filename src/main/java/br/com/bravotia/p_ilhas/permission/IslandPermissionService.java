/*
 * Decides whether a player may perform one management action on an island. The checks run in a
 * fixed order. Null input is denied, then a global or per-action admin node grants, then the
 * island owner is granted. Otherwise the action maps to one or more island role permissions that
 * the island manager checks, and some of these are also gated by config flags.
 */
package br.com.bravotia.p_ilhas.permission;

import br.com.bravotia.p_ilhas.P_Ilhas;
import br.com.bravotia.p_ilhas.island.Island;
import br.com.bravotia.p_ilhas.island.IslandPermission;

import org.bukkit.entity.Player;

public class IslandPermissionService {

    private final P_Ilhas plugin;

    public IslandPermissionService(P_Ilhas plugin) {
        this.plugin = plugin;
    }

    public boolean canManageIsland(Player player, Island island, ManageAction action) {
        if (player == null || island == null || action == null) {
            return false;
        }
        // The admin nodes come from adminPermission, and both checks run before the owner check.
        // RENAME_ISLAND shares "pilhas.admin.settings" with CHANGE_SETTINGS.
        if (player.hasPermission("pilhas.admin") || player.hasPermission(adminPermission(action))) {
            return true;
        }
        if (island.getOwner().equals(player.getUniqueId())) {
            return true;
        }

        // A switch expression over the enum has no default, so every ManageAction constant needs a
        // case here and in adminPermission or the code will not compile.
        return switch (action) {
            // Both flags must move off their defaults before a role can change settings:
            // only_owner_can_change must be false and allow_change_settings_role_permission must
            // be true. With the defaults (true, false), only owners and admins pass.
            case CHANGE_SETTINGS -> !plugin.getConfig().getBoolean("settings_control.only_owner_can_change", true)
                    && plugin.getConfig().getBoolean("settings_control.allow_change_settings_role_permission", false)
                    && plugin.getIslandManager().can(player, island, IslandPermission.CHANGE_SETTINGS);
            // These actions have no role mapping, so only admins and the owner, handled above,
            // reach true.
            case CHANGE_ROLES, DELETE_ISLAND, RESET_ISLAND, TRANSFER_ISLAND, RENAME_ISLAND -> false;
            case MANAGE_BANK -> plugin.getIslandManager().can(player, island, IslandPermission.BANK_MANAGE);
            // Holding either KICK or INVITE is enough to manage members.
            case MANAGE_MEMBERS -> plugin.getIslandManager().can(player, island, IslandPermission.KICK)
                    || plugin.getIslandManager().can(player, island, IslandPermission.INVITE);
            // This flag is read from coop.yml rather than the main config, and its default of true
            // keeps coop management owner-only.
            case MANAGE_COOP -> !plugin.getConfigService().get("coop.yml").getBoolean("coop.only_owner_can_coop", true)
                    && plugin.getIslandManager().can(player, island, IslandPermission.MANAGE_COOP);
            case MANAGE_WARPS -> plugin.getIslandManager().can(player, island, IslandPermission.SET_WARP)
                    || plugin.getIslandManager().can(player, island, IslandPermission.DELETE_WARP);
            case BUY_UPGRADES -> plugin.getIslandManager().can(player, island, IslandPermission.UPGRADE);
        };
    }

    private String adminPermission(ManageAction action) {
        return switch (action) {
            case CHANGE_SETTINGS -> "pilhas.admin.settings";
            case CHANGE_ROLES -> "pilhas.admin.roles";
            case DELETE_ISLAND -> "pilhas.admin.delete";
            case RESET_ISLAND -> "pilhas.admin.reset";
            case TRANSFER_ISLAND -> "pilhas.admin.transfer";
            case RENAME_ISLAND -> "pilhas.admin.settings";
            case BUY_UPGRADES -> "pilhas.admin.upgrade";
            case MANAGE_BANK -> "pilhas.admin.bank";
            case MANAGE_MEMBERS -> "pilhas.admin.members";
            case MANAGE_COOP -> "pilhas.admin.coop";
            case MANAGE_WARPS -> "pilhas.admin.warps";
        };
    }
}
