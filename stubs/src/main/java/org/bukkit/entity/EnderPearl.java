// Stand-in for the Paper API: a thrown ender pearl.
package org.bukkit.entity;

import org.bukkit.Location;

public class EnderPearl extends Projectile {

    public EnderPearl(EntityType type, Location location) {
        super(type, location);
    }
}
