// Stand-in for the Paper API: a player dies; shares EntityDeathEvent's handlers.
package org.bukkit.event.entity;

import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Unlike Bukkit, this stub has no death message or keepLevel.
 */
public class PlayerDeathEvent extends EntityDeathEvent {

    private boolean keepInventory;

    public PlayerDeathEvent(Player player, List<ItemStack> drops, int droppedExp) {
        super(player, drops, droppedExp);
    }

    @Override
    public Player getEntity() {
        return (Player) entity;
    }

    public boolean getKeepInventory() {
        return keepInventory;
    }

    public void setKeepInventory(boolean keepInventory) {
        this.keepInventory = keepInventory;
    }
}
