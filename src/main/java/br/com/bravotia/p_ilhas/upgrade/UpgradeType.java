/*
 * Kinds an upgrade can declare in upgrades.yml; unknown names fall back to BORDER_SIZE when
 * loading.
 */
package br.com.bravotia.p_ilhas.upgrade;

public enum UpgradeType {
    BORDER_SIZE,
    MEMBER_LIMIT,
    WARP_LIMIT,
    HOME_LIMIT,
    HOPPER_LIMIT,
    SPAWNER_LIMIT,
    MOB_LIMIT,
    CROP_GROWTH,
    GENERATOR_LEVEL,
    ISLAND_BANK_LIMIT,
    MISSION_BONUS,
    FLY_TIME,
    REDSTONE_LIMIT,
    CHEST_LIMIT,
    VISITOR_LIMIT
}
