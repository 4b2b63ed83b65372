/*
 * Names the distinct island actions as enum constants, from building and breaking through bank,
 * warp, coop, role, reset and deletion operations.
 */
package br.com.bravotia.p_ilhas.island;

public enum IslandPermission {
    BUILD,
    BREAK,
    CONTAINER,
    INTERACT,
    REDSTONE,
    SPAWNER,
    MOB_DAMAGE,
    INVITE,
    KICK,
    UPGRADE,
    MISSIONS,
    BANK,
    BANK_DEPOSIT,
    BANK_WITHDRAW,
    BANK_MANAGE,
    SET_HOME,
    SET_WARP,
    DELETE_WARP,
    CHANGE_SETTINGS,
    CHANGE_ROLES,
    VISIT_PRIVATE,
    USE_WARP,
    RESET_ISLAND,
    RENAME_ISLAND,
    USE_COOP,
    MANAGE_COOP,
    DELETE_ISLAND
}
