package br.com.bravotia.p_ilhas.api;

/**
 * Immutable pet visual state exposed by the public API.
 *
 * @param type selected body type
 * @param mobType selected mob entity type, empty when unused
 * @param skullSource skull texture source
 * @param skullPlayer skull owner name
 * @param customized whether the appearance is customized
 */
public record PetAppearanceSnapshot(
        PetVisualType type,
        String mobType,
        String skullSource,
        String skullPlayer,
        boolean customized) {

    public PetAppearanceSnapshot {
        // DEFAULT is never exposed: null or DEFAULT is reported as MOB, so readers only ever see a
        // concrete body type.
        type = type == null || type == PetVisualType.DEFAULT ? PetVisualType.MOB : type;
        // Unused or missing texts become empty strings, never null.
        mobType = mobType == null ? "" : mobType;
        skullSource = skullSource == null ? "" : skullSource;
        skullPlayer = skullPlayer == null ? "" : skullPlayer;
    }
}
