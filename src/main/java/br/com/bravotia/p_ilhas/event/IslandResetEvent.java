/*
 * Bukkit event carrying the player, the island and a flag for whether the reset is marked as an
 * admin reset. It does not implement Cancellable, so listeners can read these values but cannot
 * block anything through it.
 */
package br.com.bravotia.p_ilhas.event;

import br.com.bravotia.p_ilhas.island.Island;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public final class IslandResetEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();

    private final Player player;
    private final Island island;
    private final boolean admin;

    public IslandResetEvent(Player player, Island island, boolean admin) {
        this.player = player;
        this.island = island;
        this.admin = admin;
    }

    public Player getPlayer() {
        return player;
    }

    public Island getIsland() {
        return island;
    }

    public boolean isAdminReset() {
        return admin;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    /**
     * Bukkit finds listeners through this static method, so it and getHandlers must return the
     * same shared list.
     */
    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
