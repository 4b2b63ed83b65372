package br.com.bravotia.p_ilhas.api;

import java.util.Set;
import java.util.UUID;

/**
 * Stable immutable view of an island.
 *
 * @param id island identifier
 * @param name optional island name
 * @param ownerId owner UUID
 * @param ownerName last known owner name
 * @param level current level
 * @param experience total XP
 * @param bankBalance bank balance
 * @param status status name at snapshot time
 * @param members immutable copy of the member ids
 */
public record IslandSnapshot(
        UUID id,
        String name,
        UUID ownerId,
        String ownerName,
        int level,
        long experience,
        double bankBalance,
        String status,
        Set<UUID> members) {
    /**
     * Normalizes collection and string fields into immutable defensive copies.
     */
    public IslandSnapshot {
        // Null strings become empty strings, so API consumers never need to null-check them.
        name = name == null ? "" : name;
        ownerName = ownerName == null ? "" : ownerName;
        status = status == null ? "" : status;
        // Set.copyOf detaches the snapshot from the island's live member map, so later membership
        // changes do not show here; it rejects null ids.
        members = members == null ? Set.of() : Set.copyOf(members);
    }
}
