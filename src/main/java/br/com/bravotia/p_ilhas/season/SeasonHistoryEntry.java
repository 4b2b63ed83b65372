/*
 * Record of a finished season, with its ranked winning islands, participant count and total points
 * earned.
 */
package br.com.bravotia.p_ilhas.season;

import java.util.List;
import java.util.UUID;

public record SeasonHistoryEntry(String seasonId, String displayName, long startedAt, long endedAt, List<Winner> winners, long participatingIslands, long totalPoints) {
    public record Winner(int position, UUID islandId, String islandName, String ownerName, long points) {}
}
