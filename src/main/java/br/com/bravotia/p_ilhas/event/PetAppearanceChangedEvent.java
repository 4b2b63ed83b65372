/*
 * Notification-only Bukkit event carrying the island id, the actor id, the snapshot before the
 * change, the snapshot now in effect, and a source label. It has no cancel flag, so listeners can
 * react but cannot undo the change through it. Every field is final and set once in the
 * constructor.
 */
package br.com.bravotia.p_ilhas.event;

import br.com.bravotia.p_ilhas.api.PetAppearanceSnapshot;

import java.util.UUID;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/** Disparado depois de uma alteracao de aparencia ter sido aplicada com sucesso. */
public final class PetAppearanceChangedEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();
    private final UUID islandId;
    private final UUID actorId;
    private final PetAppearanceSnapshot previous;
    private final PetAppearanceSnapshot current;
    private final String source;

    public PetAppearanceChangedEvent(UUID islandId, UUID actorId, PetAppearanceSnapshot previous, PetAppearanceSnapshot current, String source) {
        this.islandId = islandId;
        this.actorId = actorId;
        this.previous = previous;
        this.current = current;
        // Null, empty or whitespace-only sources such as " " all become "API". Any other text,
        // even with surrounding spaces, is stored unchanged.
        this.source = source == null || source.isBlank() ? "API" : source;
    }

    public UUID getIslandId() { return islandId; }
    public UUID getActorId() { return actorId; }
    public PetAppearanceSnapshot getPrevious() { return previous; }
    public PetAppearanceSnapshot getCurrent() { return current; }
    public String getSource() { return source; }

    @Override public @NotNull HandlerList getHandlers() { return HANDLERS; }
    public static @NotNull HandlerList getHandlerList() { return HANDLERS; }
}
