// Stand-in for the Paper API: something thrown or shot, which remembers who launched it.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.projectiles.ProjectileSource;

public class Projectile extends Entity {

    private ProjectileSource shooter;

    public Projectile(EntityType type, Location location) {
        super(type, location);
    }

    public ProjectileSource getShooter() {
        return shooter;
    }

    public void setShooter(ProjectileSource shooter) {
        this.shooter = shooter;
    }
}
