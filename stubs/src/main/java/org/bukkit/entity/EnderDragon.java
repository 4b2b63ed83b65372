// Stand-in for the Paper API: the ender dragon, with its flight phase and portal podium.
package org.bukkit.entity;

import org.bukkit.Location;

public class EnderDragon extends Mob {

    public enum Phase {
        CIRCLING, STRAFING, FLY_TO_PORTAL, LAND_ON_PORTAL, LEAVE_PORTAL, BREATH_ATTACK, SEARCH_FOR_BREATH_ATTACK_TARGET, ROAR_BEFORE_ATTACK,
        CHARGE_PLAYER, DYING, HOVER
    }

    private Phase phase = Phase.CIRCLING;
    private Location podium;

    public EnderDragon(EntityType type, Location location) {
        super(type, location);
    }

    public Phase getPhase() {
        return phase;
    }

    public void setPhase(Phase phase) {
        this.phase = phase;
    }

    public Location getPodium() {
        // This stays null until setPodium is called. In Paper the podium has a default location,
        // and getPodium never returns null.
        return podium == null ? null : podium.clone();
    }

    public void setPodium(Location podium) {
        this.podium = podium == null ? null : podium.clone();
    }
}
