/*
 * Record binding an island to a chest location, with who linked it and when.
 */
package br.com.bravotia.p_ilhas.market;

import br.com.bravotia.p_ilhas.util.LocationData;

import java.util.UUID;

public record MarketChestLink(UUID islandId, UUID linkedBy, LocationData location, long updatedAt) {
}
