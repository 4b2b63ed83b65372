package br.com.bravotia.p_ilhas.operation;

import java.util.UUID;

/**
 * Immutable journal row for one operation, holding its ids, limited text fields, state and
 * millisecond timestamps.
 */
public record OperationRecord(UUID operationId, UUID islandId, UUID actorId, String type,
                       String phase, OperationState state, String details, long createdAt, long updatedAt) {
}
