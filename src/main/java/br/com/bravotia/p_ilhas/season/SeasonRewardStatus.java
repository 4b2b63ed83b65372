/*
 * Lists the stages of a season reward operation. It parses stored text back into a status, tells
 * which states are terminal or need review, and picks where a reviewed operation resumes.
 */
package br.com.bravotia.p_ilhas.season;

import java.util.Locale;

public enum SeasonRewardStatus {
    PENDING,
    INTERNAL_APPLIED,
    COMMANDS_RESERVED,
    COMPLETED,
    REVIEW_REQUIRED_INTERNAL,
    REVIEW_REQUIRED_COMMANDS,
    REVIEW_REQUIRED;

    public static SeasonRewardStatus parse(String raw, SeasonRewardStatus fallback) {
        if (raw == null || raw.isBlank()) return fallback;
        // Input is trimmed and uppercased with ROOT, so " completed " parses to COMPLETED, and any
        // unknown text returns the fallback.
        try { return SeasonRewardStatus.valueOf(raw.trim().toUpperCase(Locale.ROOT)); }
        catch (IllegalArgumentException ignored) { return fallback; }
    }

    /**
     * Every review state also counts as terminal.
     */
    public boolean terminal() {
        return this == COMPLETED || needsReview();
    }

    public boolean needsReview() {
        return this == REVIEW_REQUIRED_INTERNAL
                || this == REVIEW_REQUIRED_COMMANDS
                || this == REVIEW_REQUIRED;
    }

    public SeasonRewardStatus retryFromReview() {
        // An internal review restarts from the beginning; any other review
        // resumes after the internal step.
        return this == REVIEW_REQUIRED_INTERNAL ? PENDING : INTERNAL_APPLIED;
    }
}
