/*
 * Record of a finished global event, with its ranked winning islands, participant count and summed
 * contribution.
 */
package br.com.bravotia.p_ilhas.season;

import java.util.List;
import java.util.UUID;

public record GlobalEventHistoryEntry(String eventId, String displayName, long startedAt, long endedAt, List<Winner> winners, long participatingIslands, long totalContribution) {
    public record Winner(int position, UUID islandId, String islandName, String ownerName, long contribution) {}
}
