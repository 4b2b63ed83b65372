/*
 * Holds one configured biome option: the biome to paint, its menu icon and lore, unlock
 * permission, price and the island dimensions it may be used in.
 */
package br.com.bravotia.p_ilhas.biome;

import br.com.bravotia.p_ilhas.island.IslandDimension;

import java.util.List;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.block.Biome;

public record BiomeDefinition(String id, String displayName, Material material, Biome biome, String permission, double cost, Set<IslandDimension> allowedDimensions, List<String> lore) {
}
