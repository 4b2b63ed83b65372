/*
 * Holds one island schematic definition as read from schematics.yml: the file name under
 * schematics/islands, menu icon, permission, description, paste and spawn offsets, dimension and
 * an optional default_for dimension.
 */
package br.com.bravotia.p_ilhas.schematic;

import br.com.bravotia.p_ilhas.island.IslandDimension;

import java.util.List;

import org.bukkit.Material;

public record SchematicType(
        String id,
        String displayName,
        String schematic,
        Material icon,
        String permission,
        List<String> description,
        int pasteOffsetX,
        int pasteOffsetY,
        int pasteOffsetZ,
        int spawnOffsetX,
        int spawnOffsetY,
        int spawnOffsetZ,
        IslandDimension dimension,
        IslandDimension defaultFor
) {
}
