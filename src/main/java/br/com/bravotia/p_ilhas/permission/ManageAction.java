/*
 * Lists the island management actions that IslandPermissionService checks and maps to admin
 * permission nodes.
 */
package br.com.bravotia.p_ilhas.permission;

public enum ManageAction {
    CHANGE_SETTINGS,
    CHANGE_ROLES,
    DELETE_ISLAND,
    RESET_ISLAND,
    TRANSFER_ISLAND,
    RENAME_ISLAND,
    MANAGE_COOP,
    MANAGE_BANK,
    MANAGE_MEMBERS,
    MANAGE_WARPS,
    BUY_UPGRADES
}
