/*
 * Lifecycle states of an island. CREATING, RESETTING and DELETING count as busy; READY and LOCKED
 * do not.
 */
package br.com.bravotia.p_ilhas.island;

public enum IslandStatus {
    CREATING,
    READY,
    RESETTING,
    DELETING,
    LOCKED;

    public boolean isBusy() {
        return this == CREATING || this == RESETTING || this == DELETING;
    }

    public boolean isTransient() {
        return isBusy();
    }

    /**
     * Null, blank or unknown names yield fallback, and names are matched after uppercasing.
     */
    public static IslandStatus parse(String value, IslandStatus fallback) {
        if (value == null || value.isBlank()) return fallback;
        try {
            return IslandStatus.valueOf(value.toUpperCase());
        } catch (IllegalArgumentException ignored) {
            return fallback;
        }
    }
}
