/*
 * Skill kinds, each carrying a lowercase id; parse matches either that id or the constant name,
 * ignoring case and surrounding spaces.
 */
package br.com.bravotia.p_ilhas.pet;

import java.util.Locale;

public enum PetSkillType {
    CARE("care"),
    VITALITY("vitality"),
    COMPANION("companion"),
    EXPLORER("explorer"),
    LUCK("luck");

    private final String id;

    PetSkillType(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    /**
     * Returns null rather than a default for null, blank or unmatched input, so callers must
     * handle the absent case.
     */
    public static PetSkillType parse(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        String normalized = raw.trim().toLowerCase(Locale.ROOT);
        for (PetSkillType value : values()) {
            if (value.id.equals(normalized) || value.name().equalsIgnoreCase(normalized)) {
                return value;
            }
        }
        return null;
    }
}
