package br.com.bravotia.p_ilhas.mission;

import java.util.Locale;

public enum MissionScope {
    ISLAND,
    PLAYER;

    /**
     * Case-insensitive; null, blank or unknown text falls back to ISLAND.
     */
    public static MissionScope parse(String raw) {
        if (raw == null || raw.isBlank()) return ISLAND;
        try { return MissionScope.valueOf(raw.trim().toUpperCase(Locale.ROOT)); }
        catch (IllegalArgumentException ignored) { return ISLAND; }
    }
}
