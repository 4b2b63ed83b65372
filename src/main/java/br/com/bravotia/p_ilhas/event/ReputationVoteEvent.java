/*
 * Bukkit event reporting a reputation vote with the voting player, the target island, a category
 * name and an integer value. It is not cancellable and does not check its inputs, so the category
 * may be null and the value may be any int, including zero or negative.
 */
package br.com.bravotia.p_ilhas.event;

import br.com.bravotia.p_ilhas.island.Island;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public final class ReputationVoteEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();

    private final Player voter;
    private final Island island;
    private final String category;
    private final int value;

    public ReputationVoteEvent(Player voter, Island island, String category, int value) {
        this.voter = voter;
        this.island = island;
        this.category = category;
        this.value = value;
    }

    public Player getVoter() {
        return voter;
    }

    public Island getIsland() {
        return island;
    }

    public String getCategory() {
        return category;
    }

    public int getValue() {
        return value;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
