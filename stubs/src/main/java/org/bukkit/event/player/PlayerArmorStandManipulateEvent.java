// Stand-in for the Paper API: a player takes or puts items on an armor stand.
package org.bukkit.event.player;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.EquipmentSlot;

public class PlayerArmorStandManipulateEvent extends PlayerInteractEntityEvent {

    private static final HandlerList HANDLERS = new HandlerList();

    public PlayerArmorStandManipulateEvent(Player who, Entity armorStand, EquipmentSlot hand) {
        super(who, armorStand, hand);
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
