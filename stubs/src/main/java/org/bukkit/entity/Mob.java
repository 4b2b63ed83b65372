// Stand-in for the Paper API: a living entity with a mind (it can have a target).
package org.bukkit.entity;

import org.bukkit.Location;

public class Mob extends LivingEntity {

    private LivingEntity target;

    public Mob(EntityType type, Location location) {
        super(type, location);
    }

    public LivingEntity getTarget() {
        return target;
    }

    public void setTarget(LivingEntity target) {
        this.target = target;
    }
}
