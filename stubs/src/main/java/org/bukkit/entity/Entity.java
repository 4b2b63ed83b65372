// Stand-in for the Paper API: a thing in a world that is not a block.
package org.bukkit.entity;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataHolder;

public class Entity implements PersistentDataHolder {

    private final EntityType type;
    private final UUID uniqueId;
    private final PersistentDataContainer persistentData = new PersistentDataContainer();
    private final Map<String, Object> metadata = new ConcurrentHashMap<>();
    private Location location;
    private String customName;
    private boolean customNameVisible;
    private boolean invulnerable;
    private boolean persistent = true;
    private boolean gravity = true;
    private boolean silent;
    private boolean glowing;
    private boolean removed;
    private EntityDamageEvent lastDamageCause;

    public Entity(EntityType type, Location location) {
        this(type, location, UUID.randomUUID());
    }

    protected Entity(EntityType type, Location location, UUID uniqueId) {
        this.type = type;
        this.location = location == null ? null : location.clone();
        this.uniqueId = uniqueId;
    }

    /** Makes a new entity of a type, with the class the type names. */
    public static Entity create(EntityType type, Location location) {
        Class<? extends Entity> entityClass = type.getEntityClass();
        try {
            return entityClass.getConstructor(EntityType.class, Location.class).newInstance(type, location);
        } catch (NoSuchMethodException | InstantiationException | IllegalAccessException | InvocationTargetException exception) {
            throw new IllegalArgumentException("Cannot create an entity of type " + type, exception);
        }
    }

    public EntityType getType() {
        return type;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    /** The custom name when there is one, otherwise the type's name. */
    public String getName() {
        if (customName != null) {
            return customName;
        }
        // The name is built from the constant, with only the first letter capitalised, so
        // ZOMBIE_VILLAGER gives "Zombie villager". Paper's default names capitalise every word, as
        // in "Zombie Villager".
        String name = type.name().toLowerCase(Locale.ROOT).replace('_', ' ');
        return Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }

    public Location getLocation() {
        return location == null ? null : location.clone();
    }

    public World getWorld() {
        return location == null ? null : location.getWorld();
    }

    /** Stand-in helper: places the entity without teleport semantics (used by the server for a joining player). */
    public void setLocation(Location location) {
        World from = getWorld();
        this.location = location == null ? null : location.clone();
        World to = getWorld();
        if (from != to) {
            if (from != null) {
                from.removeEntity(this);
            }
            if (to != null && !removed) {
                to.addEntity(this);
            }
        }
        if (this instanceof Player && to != null) {
            to.loadChunksAround(this.location);
        }
    }

    public boolean teleport(Location destination) {
        if (destination == null || destination.getWorld() == null || removed) {
            return false;
        }
        setLocation(destination);
        return true;
    }

    public boolean teleport(Entity destination) {
        return teleport(destination.getLocation());
    }

    /** The height of the entity's box, by type. */
    public double getHeight() {
        // The height is a fixed value per type and ignores age, size and pose. Any type not listed
        // gets 1.0. A player gets 1.95, whereas a standing player in the game is 1.8 tall.
        return switch (type) {
            case PLAYER, ZOMBIE, HUSK, DROWNED, ZOMBIE_VILLAGER, VILLAGER, WANDERING_TRADER, WITCH, PILLAGER, VINDICATOR, EVOKER,
                 PIGLIN, PIGLIN_BRUTE, ZOMBIFIED_PIGLIN -> 1.95D;
            case SKELETON, STRAY, BOGGED -> 1.99D;
            case WITHER_SKELETON -> 2.4D;
            case ENDERMAN -> 2.9D;
            case IRON_GOLEM -> 2.7D;
            case CREEPER -> 1.7D;
            case COW, MOOSHROOM -> 1.4D;
            case SHEEP, GOAT -> 1.3D;
            case PIG, WOLF -> 0.9D;
            case CHICKEN -> 0.7D;
            case CAT, OCELOT, RABBIT -> 0.5D;
            case HORSE, DONKEY, MULE, SKELETON_HORSE, ZOMBIE_HORSE -> 1.6D;
            case SPIDER -> 0.9D;
            case ENDER_DRAGON -> 8.0D;
            case GHAST -> 4.0D;
            case ITEM, EXPERIENCE_ORB -> 0.25D;
            default -> 1.0D;
        };
    }

    public List<Entity> getNearbyEntities(double x, double y, double z) {
        List<Entity> result = new ArrayList<>(getWorld().getNearbyEntities(location, x, y, z));
        result.remove(this);
        return result;
    }

    public String getCustomName() {
        return customName;
    }

    public void setCustomName(String customName) {
        this.customName = customName;
    }

    public boolean isCustomNameVisible() {
        return customNameVisible;
    }

    public void setCustomNameVisible(boolean customNameVisible) {
        this.customNameVisible = customNameVisible;
    }

    public boolean isInvulnerable() {
        return invulnerable;
    }

    public void setInvulnerable(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

    public boolean isPersistent() {
        return persistent;
    }

    public void setPersistent(boolean persistent) {
        this.persistent = persistent;
    }

    public boolean hasGravity() {
        return gravity;
    }

    public void setGravity(boolean gravity) {
        this.gravity = gravity;
    }

    public boolean isSilent() {
        return silent;
    }

    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    public boolean isGlowing() {
        return glowing;
    }

    public void setGlowing(boolean glowing) {
        this.glowing = glowing;
    }

    public EntityDamageEvent getLastDamageCause() {
        return lastDamageCause;
    }

    public void setLastDamageCause(EntityDamageEvent event) {
        this.lastDamageCause = event;
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return persistentData;
    }

    public boolean hasMetadata(String key) {
        return metadata.containsKey(key);
    }

    /** Stand-in helper: marks the entity with a metadata key (e.g. "NPC" for a fake player). */
    public void putMetadata(String key, Object value) {
        metadata.put(key, value);
    }

    public void remove() {
        removed = true;
        World world = getWorld();
        if (world != null) {
            world.removeEntity(this);
        }
    }

    public boolean isDead() {
        return removed;
    }

    public boolean isValid() {
        return !isDead();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Entity that && uniqueId.equals(that.uniqueId);
    }

    @Override
    public int hashCode() {
        return uniqueId.hashCode();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{type=" + type + ",uuid=" + uniqueId + "}";
    }
}
