/*
 * Holds one pet appearance option. The compact constructor normalizes every input, so readers
 * never get null strings, a DEFAULT visual type, or out-of-range levels and weights.
 */
package br.com.bravotia.p_ilhas.pet;

import br.com.bravotia.p_ilhas.api.PetVisualType;

import java.util.Locale;

import org.bukkit.Material;

public record PetAppearanceDefinition(
        String id,
        String displayName,
        Material icon,
        PetVisualType visualType,
        String mobType,
        String skullSource,
        String skullPlayer,
        int unlockLevel,
        boolean unlockOnLevel,
        double expeditionWeight
) {

    public PetAppearanceDefinition {
        id = normalize(id);
        displayName = displayName == null || displayName.isBlank() ? id : displayName;
        icon = icon == null ? Material.ARMOR_STAND : icon;
        // A null or DEFAULT visual type both become MOB.
        visualType = visualType == null || visualType == PetVisualType.DEFAULT ? PetVisualType.MOB : visualType;
        // The mob type is trimmed and upper-cased, so " zombie " becomes "ZOMBIE". Null becomes an
        // empty string.
        mobType = mobType == null ? "" : mobType.trim().toUpperCase(Locale.ROOT);
        skullSource = skullSource == null ? "" : skullSource.trim();
        skullPlayer = skullPlayer == null ? "" : skullPlayer.trim();
        unlockLevel = Math.max(1, unlockLevel);
        // A weight that is non-finite or not positive becomes 0, so NaN and -2 both end as 0.0.
        expeditionWeight = Double.isFinite(expeditionWeight) && expeditionWeight > 0.0D
                ? expeditionWeight : 0.0D;
    }

    /**
     * Trims and lower-cases the id, so " Cat " becomes "cat". The display name falls back to this
     * normalized id.
     */
    private static String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }
}
