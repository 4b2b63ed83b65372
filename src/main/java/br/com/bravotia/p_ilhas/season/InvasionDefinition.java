/*
 * Configured invasion: minimum island level, cooldown, completion season points, trophy and reward
 * commands, and numbered waves of mob groups with an amount plus health and damage multipliers.
 */
package br.com.bravotia.p_ilhas.season;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.EntityType;

public record InvasionDefinition(String id, String displayName, Material icon, int minimumIslandLevel, long cooldownSeconds, long completionSeasonPoints, String trophyId, List<String> rewardCommands, List<Wave> waves) {
    public record Wave(int number, List<MobGroup> mobs) {}
    public record MobGroup(EntityType type, int amount, double healthMultiplier, double damageMultiplier) {}
}
