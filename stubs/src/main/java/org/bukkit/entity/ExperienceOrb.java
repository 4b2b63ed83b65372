// Stand-in for the Paper API: an experience orb.
package org.bukkit.entity;

import org.bukkit.Location;

public class ExperienceOrb extends Entity {

    private int experience;

    public ExperienceOrb(EntityType type, Location location) {
        super(type, location);
    }

    public int getExperience() {
        return experience;
    }

    public void setExperience(int experience) {
        this.experience = experience;
    }
}
