/*
 * Hands the player, the island and the finished mission to listeners, after the mission is done.
 * getHandlers and the static getHandlerList both return the one HANDLERS list, as Bukkit requires
 * of every event class. The three fields are set once in the constructor and only read after that.
 */
package br.com.bravotia.p_ilhas.event;

import br.com.bravotia.p_ilhas.island.Island;
import br.com.bravotia.p_ilhas.mission.Mission;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Not cancellable: fired after the mission has been completed and rewarded.
 */
public final class MissionCompleteEvent extends Event {

    /**
     * Static, so every instance of this event reports the same registered listeners.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final Player player;
    private final Island island;
    private final Mission mission;

    public MissionCompleteEvent(Player player, Island island, Mission mission) {
        this.player = player;
        this.island = island;
        this.mission = mission;
    }

    public Player getPlayer() {
        return player;
    }

    public Island getIsland() {
        return island;
    }

    public Mission getMission() {
        return mission;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
