/*
 * Immutable definition of one mission: which event type and target it counts, how much is needed,
 * the island and visitor rules that apply, the items it requires and what it pays.
 */
package br.com.bravotia.p_ilhas.mission;

import java.util.List;

import org.bukkit.Material;

public record Mission(
        String id,
        String category,
        int order,
        String displayName,
        Material icon,
        MissionType type,
        String target,
        String targetDisplayName,
        MissionTarget targetMatcher,
        long amount,
        boolean requireOwnIsland,
        boolean countVisitors,
        boolean countForVisitedIsland,
        String countMode,
        boolean antiDupe,
        boolean antiReusePosition,
        MissionScope scope,
        List<RequiredItem> requiredItems,
        List<String> description,
        Reward reward) {

    /**
     * One required item type paired with the quantity needed.
     */
    public record RequiredItem(Material material, int amount) {
    }

    /**
     * Payouts granted on completion.
     */
    public record Reward(double money, double islandBank, long islandXp, List<String> commands, List<String> items) {
    }
}
