/*
 * Configured global event: its counted action type, duration, point multiplier, contribution per
 * action, start and end commands, and rewards by rank position.
 */
package br.com.bravotia.p_ilhas.season;

import java.util.List;

import org.bukkit.Material;

public record GlobalEventDefinition(String id, String displayName, Material icon, SeasonActionType type, long durationSeconds, double pointMultiplier, long contributionPerAction, List<String> startCommands, List<String> endCommands, List<RankReward> rankRewards) {
    public record RankReward(int position, long seasonPoints, String trophyId, List<String> commands) {}
}
