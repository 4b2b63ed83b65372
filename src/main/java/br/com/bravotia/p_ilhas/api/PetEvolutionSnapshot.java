/*
 * Immutable record holding an island pet's level, experience, skill points, skills, cosmetics and
 * expedition data for the public API. Its constructor turns null collections into empty immutable
 * copies and null strings into defaults.
 */
package br.com.bravotia.p_ilhas.api;

import java.util.Map;
import java.util.Set;

public record PetEvolutionSnapshot(
        int level,
        long experience,
        long experienceIntoLevel,
        long experienceToNextLevel,
        int earnedSkillPoints,
        int spentSkillPoints,
        int availableSkillPoints,
        Map<String, Integer> skills,
        String activeCosmetic,
        Set<String> unlockedCosmetics,
        Set<String> unlockedAppearances,
        PetExpeditionSnapshot expedition,
        long expeditionsCompleted,
        String lastExpeditionReward) {

    public PetEvolutionSnapshot {
        skills = skills == null ? Map.of() : Map.copyOf(skills);
        unlockedCosmetics = unlockedCosmetics == null ? Set.of() : Set.copyOf(unlockedCosmetics);
        unlockedAppearances = unlockedAppearances == null ? Set.of() : Set.copyOf(unlockedAppearances);
        // A null or blank active cosmetic becomes the literal "none" (for example "  " gives
        // "none"), but a null last reward becomes "".
        activeCosmetic = activeCosmetic == null || activeCosmetic.isBlank() ? "none" : activeCosmetic;
        lastExpeditionReward = lastExpeditionReward == null ? "" : lastExpeditionReward;
    }
}
