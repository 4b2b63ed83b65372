/*
 * Bundles all season data as one value: progress and trophies keyed by UUID, season and global
 * event histories, and reward operations keyed by id. empty() builds it from immutable empty
 * collections, and isEmpty holds only when all five are empty.
 */
package br.com.bravotia.p_ilhas.season;

import java.util.List;
import java.util.Map;
import java.util.UUID;

public record SeasonDataSnapshot(Map<UUID, SeasonProgress> progress,
                                 Map<UUID, List<SeasonTrophy>> trophies,
                                 List<SeasonHistoryEntry> history,
                                 List<GlobalEventHistoryEntry> globalHistory,
                                 Map<String, SeasonRewardOperation> rewardOperations) {
    public static SeasonDataSnapshot empty() { return new SeasonDataSnapshot(Map.of(), Map.of(), List.of(), List.of(), Map.of()); }
    public boolean isEmpty() { return progress.isEmpty() && trophies.isEmpty() && history.isEmpty() && globalHistory.isEmpty() && rewardOperations.isEmpty(); }
}
