// Stand-in for the Paper API: the statistics a player keeps.
package org.bukkit;

public enum Statistic {
    PLAY_ONE_MINUTE, DEATHS, MOB_KILLS, PLAYER_KILLS, JUMP, LEAVE_GAME, TIME_SINCE_DEATH, MINE_BLOCK, USE_ITEM, BREAK_ITEM, CRAFT_ITEM, KILL_ENTITY, ENTITY_KILLED_BY
}
