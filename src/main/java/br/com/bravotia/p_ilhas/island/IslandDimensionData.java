/*
 * Immutable per-dimension state of an island: dimension, world name, home location, biome and
 * schematic ids, generated and unlocked flags, and creation and update times. Each with-method
 * returns a copy with one field replaced and updatedAt set to the current epoch milliseconds,
 * while createdAt is always carried over unchanged.
 */
package br.com.bravotia.p_ilhas.island;

import br.com.bravotia.p_ilhas.util.LocationData;

/**
 * dimension and worldName have no with-method, so changing them means building a new record
 * directly.
 */
public record IslandDimensionData(
        IslandDimension dimension,
        String worldName,
        LocationData home,
        String biomeId,
        String schematicId,
        boolean generated,
        boolean unlocked,
        long createdAt,
        long updatedAt
) {
    public IslandDimensionData withHome(LocationData value) {
        // updatedAt is refreshed even when the new value equals the old one, so withHome with the
        // same location still produces a newer timestamp.
        return new IslandDimensionData(this.dimension, this.worldName, value, this.biomeId, this.schematicId, this.generated, this.unlocked, this.createdAt, System.currentTimeMillis());
    }

    public IslandDimensionData withBiome(String value) {
        return new IslandDimensionData(this.dimension, this.worldName, this.home, value, this.schematicId, this.generated, this.unlocked, this.createdAt, System.currentTimeMillis());
    }

    public IslandDimensionData withSchematic(String value) {
        return new IslandDimensionData(this.dimension, this.worldName, this.home, this.biomeId, value, this.generated, this.unlocked, this.createdAt, System.currentTimeMillis());
    }

    public IslandDimensionData withGenerated(boolean value) {
        return new IslandDimensionData(this.dimension, this.worldName, this.home, this.biomeId, this.schematicId, value, this.unlocked, this.createdAt, System.currentTimeMillis());
    }

    public IslandDimensionData withUnlocked(boolean value) {
        return new IslandDimensionData(this.dimension, this.worldName, this.home, this.biomeId, this.schematicId, this.generated, value, this.createdAt, System.currentTimeMillis());
    }
}
