package br.com.bravotia.p_ilhas.season;

import java.util.Locale;

/**
 * The names are stored as keys (season points, progression goals), so they must not change.
 */
public enum SeasonActionType {
    BLOCK_BREAK,
    BLOCK_PLACE,
    MOB_KILL,
    FISH,
    MISSION_COMPLETE,
    INVASION,
    ALL;

    /**
     * Case-insensitive; blank or unknown text returns the fallback instead of throwing.
     */
    public static SeasonActionType parse(String raw, SeasonActionType fallback) {
        if (raw == null || raw.isBlank()) return fallback;
        try { return SeasonActionType.valueOf(raw.trim().toUpperCase(Locale.ROOT)); }
        catch (IllegalArgumentException ignored) { return fallback; }
    }

    /**
     * ALL matches every action; any other type matches only itself.
     */
    public boolean matches(SeasonActionType action) {
        return this == ALL || this == action;
    }
}
