/*
 * Holds one pet expedition. The compact constructor clamps the level, duration, experience, chance
 * and rolls into range and stores an unmodifiable copy of the commands.
 */
package br.com.bravotia.p_ilhas.pet;

import java.util.List;
import java.util.Locale;

import org.bukkit.Material;

public record PetExpeditionDefinition(
        String id,
        String displayName,
        Material icon,
        int minimumLevel,
        long durationSeconds,
        long petExperience,
        double unlockChance,
        int unlockRolls,
        List<String> commands
) {

    public PetExpeditionDefinition {
        id = normalize(id);
        displayName = displayName == null || displayName.isBlank() ? id : displayName;
        icon = icon == null ? Material.COMPASS : icon;
        minimumLevel = Math.max(1, minimumLevel);
        durationSeconds = Math.max(1L, durationSeconds);
        petExperience = Math.max(0L, petExperience);
        // The chance is clamped to 0 through 1, so 1.5 becomes 1.0. NaN and infinities become 0.0.
        unlockChance = Double.isFinite(unlockChance) ? Math.max(0.0D, Math.min(1.0D, unlockChance)) : 0.0D;
        // Rolls are clamped to 0 through 100.
        unlockRolls = Math.max(0, Math.min(100, unlockRolls));
        // List.copyOf gives an unmodifiable copy and throws NullPointerException if any command is
        // null.
        commands = commands == null ? List.of() : List.copyOf(commands);
    }

    private static String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }
}
