package br.com.bravotia.p_ilhas.event;

import br.com.bravotia.p_ilhas.island.Island;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Not cancellable: fired once storage has confirmed the delete and the island has left memory.
 */
public final class IslandDeleteEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();

    private final Island island;

    public IslandDeleteEvent(Island island) {
        this.island = island;
    }

    public Island getIsland() {
        return island;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
