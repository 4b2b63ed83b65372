// Stand-in for the Paper API: whatever can launch a projectile (a living entity, a dispenser).
package org.bukkit.projectiles;

public interface ProjectileSource {
}
