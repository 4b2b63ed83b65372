package br.com.bravotia.p_ilhas.api;

/**
 * Immutable Pet state exposed to external integrations.
 *
 * @param name Pet name
 * @param mode Active mode identifier
 * @param mood Mood label
 * @param hunger Current hunger
 * @param happiness Current happiness
 * @param level Current Pet evolution level
 * @param experience Accumulated Pet experience
 * @param experienceIntoLevel Progress inside the current level
 * @param experienceToNextLevel Experience to the next level
 * @param foodsEaten Total foods eaten by the Pet
 * @param petsReceived Total pets received by the Pet
 */
public record PetSnapshot(
        String name,
        String mode,
        String mood,
        int hunger,
        int happiness,
        int level,
        long experience,
        long experienceIntoLevel,
        long experienceToNextLevel,
        long foodsEaten,
        long petsReceived) {}
