package br.com.bravotia.p_ilhas.mission;

import java.util.Locale;

public enum MissionProgressionMode {
    GLOBAL,
    PER_CATEGORY,
    NONE;

    /**
     * Case-insensitive. A null, blank or unknown mode falls back to the legacy boolean:
     * sequential progression gives PER_CATEGORY, otherwise NONE.
     */
    public static MissionProgressionMode parse(String raw, boolean sequentialProgression) {
        MissionProgressionMode fallback = sequentialProgression ? PER_CATEGORY : NONE;
        if (raw == null || raw.isBlank()) return fallback;
        try { return MissionProgressionMode.valueOf(raw.trim().toUpperCase(Locale.ROOT)); }
        catch (IllegalArgumentException ignored) { return fallback; }
    }
}
