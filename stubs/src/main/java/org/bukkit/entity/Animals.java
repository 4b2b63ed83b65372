// Stand-in for the Paper API: a mob that can breed.
package org.bukkit.entity;

import org.bukkit.Location;

public class Animals extends Mob {

    private int age;

    public Animals(EntityType type, Location location) {
        super(type, location);
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public boolean isAdult() {
        return age >= 0;
    }

    public void setBaby() {
        // Here an entity that is already a baby also has its age lowered to -24000. Paper changes
        // the age only when the entity is an adult.
        age = Math.min(age, -24000);
    }

    public void setAdult() {
        age = Math.max(age, 0);
    }
}
