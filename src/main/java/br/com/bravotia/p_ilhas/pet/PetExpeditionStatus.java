package br.com.bravotia.p_ilhas.pet;

import java.util.Locale;

public enum PetExpeditionStatus {
    NONE,
    ACTIVE,
    CLAIMING,
    REWARDS_PERSISTED;

    /** Parses a stored status leniently; falls back to ACTIVE when expedition data exists, otherwise NONE. */
    public static PetExpeditionStatus parse(String raw, boolean hasExpeditionData) {
        // valueOf is case-sensitive, so the input is trimmed and upper-cased first. A stored NONE
        // with expedition data present is read as ACTIVE; for example, "none" with data gives
        // ACTIVE.
        if (raw != null && !raw.isBlank()) {
            try {
                PetExpeditionStatus parsed = valueOf(raw.trim().toUpperCase(Locale.ROOT));
                if (parsed != NONE || !hasExpeditionData) {
                    return parsed;
                }
            } catch (IllegalArgumentException ignored) {
                // A corrupt status string should not erase a durable expedition record.
            }
        }
        return hasExpeditionData ? ACTIVE : NONE;
    }
}
