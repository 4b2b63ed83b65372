package br.com.bravotia.p_ilhas.ability;

import java.util.Locale;

public enum AbilityType {
    AUTO_PICKUP,
    AUTO_SMELT,
    TREE_FELLER,
    VEIN_MINER,
    AUTO_REPLANT;

    /**
     * Case-insensitive; null, blank or unknown text returns null so the caller can skip the
     * ability.
     */
    public static AbilityType parse(String raw) {
        if (raw == null || raw.isBlank()) return null;
        try { return AbilityType.valueOf(raw.trim().toUpperCase(Locale.ROOT)); }
        catch (IllegalArgumentException ignored) { return null; }
    }
}
