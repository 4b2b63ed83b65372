/*
 * The kinds of mission progress. MissionTarget groups them: kill and animal kinds check target
 * names as EntityType, block and item kinds check them as Material, and the rest skip name checks.
 */
package br.com.bravotia.p_ilhas.mission;

public enum MissionType {
    BREAK_BLOCK,
    PLACE_BLOCK,
    FARM_HARVEST,
    FARM_PLANT,
    TREE_CHOP,
    GENERATOR_MINE,
    MOB_KILL,
    HOSTILE_MOB_KILL,
    PASSIVE_MOB_KILL,
    FISH,
    CRAFT,
    SMELT,
    BREED_ANIMALS,
    TAME_ANIMAL,
    SHEAR_ANIMAL,
    MILK_COW,
    COLLECT_ITEM,
    DELIVER_ITEM,
    CONSUME_ITEM,
    ENCHANT_ITEM,
    REPAIR_ITEM,
    BUCKET_FILL,
    BUCKET_EMPTY,
    ISLAND_LEVEL,
    ISLAND_XP,
    ISLAND_UPGRADE,
    BORDER_UPGRADE,
    VISIT_ISLAND,
    INVITE_MEMBER,
    MEMBER_JOIN,
    DIMENSION_UNLOCK,
    BIOME_CHANGE,
    SELL_ITEMS,
    COMPLETE_MISSIONS,
    PLAY_TIME_ON_ISLAND,
    BANK_DEPOSIT,
    BANK_BALANCE,
    WARP_CREATE,
    RESET_USED
}
