/*
 * Treats an entity as the current pet only when its logical id equals the expected one and its
 * entity id is in the current set. Any null argument gives false.
 */
package br.com.bravotia.p_ilhas.pet;

import java.util.Set;
import java.util.UUID;

/** Identity checks for pet entities. */
final class PetIdentityPolicy {

    private PetIdentityPolicy() {
    }

    static boolean isCurrent(UUID expectedLogicalId, Set<UUID> currentEntityIds,
                             UUID entityLogicalId, UUID entityId) {
        // The null checks come before equals and contains, so neither call can throw on null
        // input.
        return expectedLogicalId != null
                && entityLogicalId != null
                && expectedLogicalId.equals(entityLogicalId)
                && entityId != null
                && currentEntityIds != null
                && currentEntityIds.contains(entityId);
    }
}
