/*
 * Holds one pet cosmetic option. The compact constructor clamps the particle settings, unlock
 * level and weight, and replaces null strings and icons with defaults.
 */
package br.com.bravotia.p_ilhas.pet;

import java.util.Locale;

import org.bukkit.Material;
import org.bukkit.Particle;

public record PetCosmeticDefinition(
        String id,
        String displayName,
        Material icon,
        Particle particle,
        int particleCount,
        long particleIntervalTicks,
        boolean glowing,
        String namePrefix,
        int unlockLevel,
        boolean unlockOnLevel,
        double expeditionWeight
) {

    public PetCosmeticDefinition {
        id = normalize(id);
        displayName = displayName == null || displayName.isBlank() ? id : displayName;
        icon = icon == null ? Material.NETHER_STAR : icon;
        // Clamps the particle count to 0 through 100, so 250 becomes 100 and -5 becomes 0.
        particleCount = Math.max(0, Math.min(100, particleCount));
        // The interval is at least one tick, so 0 or a negative value becomes 1.
        particleIntervalTicks = Math.max(1L, particleIntervalTicks);
        // Unlike the id, the prefix is only null-checked and is neither trimmed nor lower-cased.
        namePrefix = namePrefix == null ? "" : namePrefix;
        unlockLevel = Math.max(1, unlockLevel);
        expeditionWeight = Double.isFinite(expeditionWeight) && expeditionWeight > 0.0D
                ? expeditionWeight : 0.0D;
    }

    private static String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }
}
