/*
 * Hands the visiting player and the visited island to listeners, after the visitor has arrived.
 * getHandlers and the static getHandlerList return the same HANDLERS list, the pair that Bukkit's
 * event registration looks up.
 */
package br.com.bravotia.p_ilhas.event;

import br.com.bravotia.p_ilhas.island.Island;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Not cancellable: fired after the visitor has been teleported to the island.
 */
public final class NeighborVisitEvent extends Event {

    /**
     * One list for the whole event type, shared by all instances.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final Player player;
    private final Island island;

    public NeighborVisitEvent(Player player, Island island) {
        this.player = player;
        this.island = island;
    }

    public Player getPlayer() {
        return player;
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
