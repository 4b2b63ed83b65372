// Stand-in for the Paper API: damage dealt by another entity; shares EntityDamageEvent's handlers.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

public class EntityDamageByEntityEvent extends EntityDamageEvent {

    private final Entity damager;

    public EntityDamageByEntityEvent(Entity damager, Entity damagee, DamageCause cause, double damage) {
        super(damagee, cause, damage);
        this.damager = damager;
    }

    /** The attacker, or the projectile when the hit came from one. */
    public Entity getDamager() {
        return damager;
    }
}
