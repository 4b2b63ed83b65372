// Stand-in for the Paper API: a player writes a sign; listeners read and rewrite its lines.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class SignChangeEvent extends BlockEvent implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();

    private final Player player;
    private final String[] lines;
    private boolean cancelled;

    /** lines holds the four lines the player wrote (a line may be null). */
    public SignChangeEvent(Block sign, Player player, String[] lines) {
        super(sign);
        this.player = player;
        this.lines = lines.clone();
    }

    public Player getPlayer() {
        return player;
    }

    public String[] getLines() {
        return lines.clone();
    }

    public String getLine(int index) {
        return lines[index];
    }

    public void setLine(int index, String line) {
        lines[index] = line;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
