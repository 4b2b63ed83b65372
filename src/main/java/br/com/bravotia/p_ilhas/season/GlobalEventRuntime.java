/*
 * Tracks a running global event's definition id, time window and per-island contribution totals.
 * The constructor sanitizes restored values, addContribution grows totals with saturation, and
 * readers get one island's total or an immutable copy of all.
 */
package br.com.bravotia.p_ilhas.season;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public final class GlobalEventRuntime {
    private final String definitionId;
    private final long startedAt;
    private final long endsAt;
    private final Map<UUID, Long> contributions = new LinkedHashMap<>();

    /**
     * A null id becomes empty and a negative start becomes 0. An end before the start is raised to
     * it, so endsAt is never below startedAt. Only non-null islands with positive totals are kept.
     */
    public GlobalEventRuntime(String definitionId, long startedAt, long endsAt, Map<UUID, Long> contributions) {
        this.definitionId = definitionId == null ? "" : definitionId;
        this.startedAt = Math.max(0, startedAt);
        this.endsAt = Math.max(this.startedAt, endsAt);
        if (contributions != null) contributions.forEach((id, value) -> { if (id != null && value != null && value > 0) this.contributions.put(id, value); });
    }

    public String definitionId() { return definitionId; }
    public long startedAt() { return startedAt; }
    public long endsAt() { return endsAt; }
    public Map<UUID, Long> contributions() { return Map.copyOf(contributions); }
    public long contribution(UUID islandId) { return contributions.getOrDefault(islandId, 0L); }
    public void addContribution(UUID islandId, long amount) {
        if (islandId == null || amount <= 0) return;
        long current = contributions.getOrDefault(islandId, 0L);
        // Saturates instead of wrapping: with current at MAX-5 and amount 10, the total stays at
        // Long.MAX_VALUE.
        contributions.put(islandId, current > Long.MAX_VALUE - amount ? Long.MAX_VALUE : current + amount);
    }
}
