/*
 * Plain immutable record of one pet expedition's id, timing, starter and status, stored as given.
 */
package br.com.bravotia.p_ilhas.api;

import java.util.UUID;

public record PetExpeditionSnapshot(
        String expeditionId,
        long startedAt,
        long endsAt,
        UUID startedBy,
        boolean active,
        boolean ready,
        long secondsRemaining) {}
