// Stand-in for the Paper API: an entity with health, attributes and potion effects.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.projectiles.ProjectileSource;

public class LivingEntity extends Entity implements ProjectileSource {

    private final Map<Attribute, AttributeInstance> attributes = new EnumMap<>(Attribute.class);
    private final Map<PotionEffectType, PotionEffect> effects = new java.util.LinkedHashMap<>();
    private double health;
    private boolean removeWhenFarAway = true;
    private boolean ai = true;
    private boolean dead;
    private boolean collidable = true;
    private Player killer;
    private EntityEquipment equipment;

    public LivingEntity(EntityType type, Location location) {
        this(type, location, UUID.randomUUID());
    }

    protected LivingEntity(EntityType type, Location location, UUID uniqueId) {
        super(type, location, uniqueId);
        // Only these types get their own max health, and every other type gets 20. In the game, a
        // sheep has 8 and an enderman has 40.
        double maxHealth = switch (type) {
            case ENDER_DRAGON -> 200.0D;
            case WITHER -> 300.0D;
            case IRON_GOLEM -> 100.0D;
            case COW, PIG, SHEEP, MOOSHROOM, GOAT -> 10.0D;
            case CHICKEN -> 4.0D;
            default -> 20.0D;
        };
        for (Attribute attribute : Attribute.values()) {
            attributes.put(attribute, new AttributeInstance(attribute, attribute == Attribute.MAX_HEALTH ? maxHealth : attribute.getDefaultValue()));
        }
        this.health = maxHealth;
    }

    /** What the entity holds and wears. */
    public EntityEquipment getEquipment() {
        if (equipment == null) {
            equipment = new EntityEquipment();
        }
        return equipment;
    }

    public boolean isCollidable() {
        return collidable;
    }

    public void setCollidable(boolean collidable) {
        this.collidable = collidable;
    }

    /** The player who killed the entity, or null. */
    public Player getKiller() {
        return killer;
    }

    public void setKiller(Player killer) {
        this.killer = killer;
    }

    public AttributeInstance getAttribute(Attribute attribute) {
        return attributes.get(attribute);
    }

    public double getHealth() {
        return health;
    }

    /** Sets the health, 0 up to the max-health attribute; 0 kills the entity. */
    public void setHealth(double health) {
        double max = getAttribute(Attribute.MAX_HEALTH).getValue();
        if (health < 0 || health > max) {
            throw new IllegalArgumentException("Health must be between 0 and " + max + " (was " + health + ")");
        }
        this.health = health;
        if (health <= 0) {
            dead = true;
        }
    }

    public void damage(double amount) {
        if (isInvulnerable() || amount <= 0) {
            return;
        }
        // The amount is subtracted straight from health. No EntityDamageEvent is fired, and armour
        // and resistance are not applied.
        setHealth(Math.max(0, health - amount));
    }

    @Override
    public boolean isDead() {
        return dead || super.isDead();
    }

    public boolean getRemoveWhenFarAway() {
        return removeWhenFarAway;
    }

    public void setRemoveWhenFarAway(boolean removeWhenFarAway) {
        this.removeWhenFarAway = removeWhenFarAway;
    }

    public boolean hasAI() {
        return ai;
    }

    public void setAI(boolean ai) {
        this.ai = ai;
    }

    public synchronized boolean addPotionEffect(PotionEffect effect) {
        // The new effect always replaces any effect of the same type, and the call always returns
        // true. In the game, a weaker or shorter effect does not override a stronger one.
        effects.put(effect.getType(), effect);
        return true;
    }

    public synchronized boolean hasPotionEffect(PotionEffectType type) {
        return effects.containsKey(type);
    }

    public synchronized PotionEffect getPotionEffect(PotionEffectType type) {
        return effects.get(type);
    }

    public synchronized void removePotionEffect(PotionEffectType type) {
        effects.remove(type);
    }

    public synchronized Collection<PotionEffect> getActivePotionEffects() {
        return new ArrayList<>(effects.values());
    }
}
