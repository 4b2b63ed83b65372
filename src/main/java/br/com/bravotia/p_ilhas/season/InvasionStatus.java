package br.com.bravotia.p_ilhas.season;

import java.util.Locale;

/**
 * The name is persisted, so the constants must not be renamed.
 */
public enum InvasionStatus {
    PREPARING,
    ACTIVE,
    READY,
    CLAIMING,
    REVIEW_REQUIRED;

    /**
     * Case-insensitive; blank or unknown text returns the fallback instead of throwing.
     */
    public static InvasionStatus parse(String raw, InvasionStatus fallback) {
        if (raw == null || raw.isBlank()) return fallback;
        try { return InvasionStatus.valueOf(raw.trim().toUpperCase(Locale.ROOT)); }
        catch (IllegalArgumentException ignored) { return fallback; }
    }
}
