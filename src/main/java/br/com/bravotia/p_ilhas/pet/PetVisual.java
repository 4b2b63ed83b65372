/*
 * Immutable holder of the entity UUIDs that make up one displayed pet (body, anchor and optional
 * name), plus a flag for the skull form.
 */
package br.com.bravotia.p_ilhas.pet;

import java.util.UUID;

public final class PetVisual {

    private final UUID bodyId;
    private final UUID anchorId;
    private final UUID nameId;
    private final boolean skull;

    public PetVisual(UUID bodyId, UUID anchorId, boolean skull) {
        // This form leaves nameId null, so callers of nameId must handle null.
        this(bodyId, anchorId, null, skull);
    }

    public PetVisual(UUID bodyId, UUID anchorId, UUID nameId, boolean skull) {
        this.bodyId = bodyId;
        this.anchorId = anchorId;
        this.nameId = nameId;
        this.skull = skull;
    }

    public UUID bodyId() {
        return bodyId;
    }

    public UUID anchorId() {
        return anchorId;
    }

    public UUID nameId() {
        return nameId;
    }

    public boolean skull() {
        return skull;
    }
}
