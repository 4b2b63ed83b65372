package br.com.bravotia.p_ilhas.season;

import java.util.UUID;

/** Immutable ranking row. */
public record SeasonRankingEntry(int position, UUID islandId, String islandName,
                                 String ownerName, long points) {
}
