/*
 * One ranked leaderboard row with a 1-based position and the metric value.
 */
package br.com.bravotia.p_ilhas.top;

import java.util.UUID;

public record TopEntry(int position, UUID islandId, String ownerName, String islandName, double value) {}
