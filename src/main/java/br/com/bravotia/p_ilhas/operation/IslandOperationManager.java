/*
 * Keeps at most one in-memory operation per island, keyed by island id, and turns its lifetime
 * into performance metrics. begin reserves the island atomically, phase replaces the stored
 * immutable record with new phase and progress, and finish removes it and reports elapsed time and
 * outcome to the plugin's performance service. phase and finish do nothing for an island with no
 * entry. After shutdown, begin refuses everything, and any entries still present are counted as
 * cancelled before being dropped.
 */
package br.com.bravotia.p_ilhas.operation;

import br.com.bravotia.p_ilhas.P_Ilhas;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class IslandOperationManager {

    private final P_Ilhas plugin;
    private final Map<UUID, ActiveOperation> active = new ConcurrentHashMap<>();
    private volatile boolean accepting = true;

    public IslandOperationManager(P_Ilhas plugin) {
        this.plugin = plugin;
    }

    public Optional<ActiveOperation> begin(UUID islandId, UUID actorId, String type) {
        // Once shutdown has cleared accepting, every begin returns empty.
        if (!accepting || islandId == null) return Optional.empty();
        ActiveOperation operation = new ActiveOperation(
                UUID.randomUUID(),
                islandId,
                actorId,
                normalize(type),
                "STARTED",
                0,
                System.currentTimeMillis()
        );
        // putIfAbsent makes the reservation atomic: a second begin for an island that is already
        // busy returns empty and leaves the first operation untouched.
        return active.putIfAbsent(islandId, operation) == null ? Optional.of(operation) : Optional.empty();
    }

    public Optional<ActiveOperation> current(UUID islandId) {
        return Optional.ofNullable(active.get(islandId));
    }

    public void phase(UUID islandId, String phase, int progress) {
        // Nothing happens when the island has no entry. A null phase keeps the old one, and
        // progress is clamped to 0..100, so 150 becomes 100 and -5 becomes 0.
        active.computeIfPresent(islandId, (id, old) -> new ActiveOperation(
                old.operationId(),
                id,
                old.actorId(),
                old.type(),
                phase == null ? old.phase() : phase,
                Math.max(0, Math.min(100, progress)),
                old.startedAt()
        ));
    }

    public void finish(UUID islandId, boolean success) {
        ActiveOperation removed = active.remove(islandId);
        if (removed == null || plugin.getPerformanceService() == null) return;
        // Elapsed milliseconds are converted to nanoseconds, and the metric name comes from the
        // lower-cased type, so type "RESET" records under "operation.reset".
        plugin.getPerformanceService().recordNanos(
                "operation." + removed.type().toLowerCase(),
                Math.max(0L, System.currentTimeMillis() - removed.startedAt()) * 1_000_000L
        );
        plugin.getPerformanceService().increment(success ? "operations.completed" : "operations.failed");
    }

    public int size() {
        return active.size();
    }

    public void shutdown() {
        accepting = false;
        if (plugin.getPerformanceService() != null) {
            // Adds one cancelled increment for each entry still present.
            for (int i = 0; i < active.size(); i++) {
                plugin.getPerformanceService().increment("operations.cancelled");
            }
        }
        active.clear();
    }

    /**
     * Keeps only the text before the first colon and upper-cases it, so "reset:full" becomes
     * "RESET"; null or blank becomes "UNKNOWN".
     */
    private String normalize(String type) {
        if (type == null || type.isBlank()) return "UNKNOWN";
        int separator = type.indexOf(':');
        String base = separator < 0 ? type : type.substring(0, separator);
        return base.toUpperCase();
    }

    public record ActiveOperation(UUID operationId, UUID islandId, UUID actorId,
                           String type, String phase, int progress, long startedAt) {
    }
}
