package br.com.bravotia.p_ilhas.api;

import java.util.Locale;

public enum PetVisualType {
    /**
     * No appearance override: the pet keeps its default mob.
     */
    DEFAULT,
    MOB,
    SKULL;

    /**
     * Case-insensitive; blank or unknown text returns the fallback instead of throwing.
     */
    public static PetVisualType parse(String raw, PetVisualType fallback) {
        if (raw == null || raw.isBlank()) return fallback;
        try { return PetVisualType.valueOf(raw.trim().toUpperCase(Locale.ROOT)); }
        catch (IllegalArgumentException ignored) { return fallback; }
    }
}
