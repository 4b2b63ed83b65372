/*
 * Carries the creating player and the new island to listeners once creation is done. getHandlers
 * and the static getHandlerList return the same HANDLERS list, which is the pair Bukkit's event
 * system requires of every event class.
 */
package br.com.bravotia.p_ilhas.event;

import br.com.bravotia.p_ilhas.island.Island;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Not cancellable: fired after the island exists, and only while its creator is online.
 */
public final class IslandCreateEvent extends Event {

    /**
     * One list shared by every instance, so registering a listener covers all fired events of this
     * type.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final Player player;
    private final Island island;

    public IslandCreateEvent(Player player, Island island) {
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
