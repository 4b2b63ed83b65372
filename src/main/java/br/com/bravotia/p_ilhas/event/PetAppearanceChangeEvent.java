/*
 * Cancellable Bukkit event describing an appearance change for the pet tied to an island. It holds
 * the island and actor ids, the snapshot before the change and the snapshot requested, plus a
 * source label. Listeners veto the change by calling setCancelled, and the code that fires the
 * event reads isCancelled afterwards. Every field except the cancelled flag is final and set once
 * in the constructor.
 */
package br.com.bravotia.p_ilhas.event;

import br.com.bravotia.p_ilhas.api.PetAppearanceSnapshot;

import java.util.UUID;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/** Disparado antes de aplicar alguma alteracao. Cancelar impede a aplicacao. */
public final class PetAppearanceChangeEvent extends Event implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final UUID islandId;
    private final UUID actorId;
    private final PetAppearanceSnapshot previous;
    private final PetAppearanceSnapshot requested;
    private final String source;
    /**
     * Starts false and is the only mutable field, so every listener that receives this event
     * instance sees and can overwrite the same flag.
     */
    private boolean cancelled;

    public PetAppearanceChangeEvent(UUID islandId, UUID actorId, PetAppearanceSnapshot previous, PetAppearanceSnapshot requested, String source) {
        this.islandId = islandId;
        this.actorId = actorId;
        this.previous = previous;
        this.requested = requested;
        // Only a null source becomes "API". A blank string such as " " is kept as given, unlike in
        // PetAppearanceChangedEvent, so the two events can report different sources for the same
        // input.
        this.source = source == null ? "API" : source;
    }

    public UUID getIslandId() { return islandId; }
    public UUID getActorId() { return actorId; }
    public PetAppearanceSnapshot getPrevious() { return previous; }
    public PetAppearanceSnapshot getRequested() { return requested; }
    public String getSource() { return source; }

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancelled) { this.cancelled = cancelled; }

    @Override public @NotNull HandlerList getHandlers() { return HANDLERS; }
    public static @NotNull HandlerList getHandlerList() { return HANDLERS; }
}
