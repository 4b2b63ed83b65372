/*
 * One neighbor row: island, rounded distance, localized direction and online member count.
 */
package br.com.bravotia.p_ilhas.neighbor;

import br.com.bravotia.p_ilhas.island.Island;

public record NeighborEntry(Island island, int distance, String direction, int onlineMembers) {}
