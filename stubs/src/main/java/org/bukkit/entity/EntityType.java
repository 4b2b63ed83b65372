// Stand-in for the Paper API: every kind of entity, with the class that the stand-in uses for it.
package org.bukkit.entity;

import java.util.Locale;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

/**
 * Several types share one broad class here, such as Monster, Animals, Mob or Entity. Paper gives
 * each type its own interface, such as Zombie. So with fromEntityClass, Monster.class gives
 * ZOMBIE, Animals.class gives COW, Mob.class gives VILLAGER and LivingEntity.class also gives
 * ZOMBIE, being the first spawnable type in declaration order.
 */
public enum EntityType implements Keyed {
    ZOMBIE(Monster.class, true, true),
    HUSK(Monster.class, true, true),
    DROWNED(Monster.class, true, true),
    ZOMBIE_VILLAGER(Monster.class, true, true),
    SKELETON(Monster.class, true, true),
    STRAY(Monster.class, true, true),
    WITHER_SKELETON(Monster.class, true, true),
    BOGGED(Monster.class, true, true),
    CREEPER(Monster.class, true, true),
    SPIDER(Monster.class, true, true),
    CAVE_SPIDER(Monster.class, true, true),
    ENDERMAN(Monster.class, true, true),
    BLAZE(Monster.class, true, true),
    WITCH(Monster.class, true, true),
    SILVERFISH(Monster.class, true, true),
    ENDERMITE(Monster.class, true, true),
    GUARDIAN(Monster.class, true, true),
    ELDER_GUARDIAN(Monster.class, true, true),
    PILLAGER(Monster.class, true, true),
    VINDICATOR(Monster.class, true, true),
    EVOKER(Monster.class, true, true),
    RAVAGER(Monster.class, true, true),
    VEX(Monster.class, true, true),
    PIGLIN(Monster.class, true, true),
    PIGLIN_BRUTE(Monster.class, true, true),
    ZOMBIFIED_PIGLIN(Monster.class, true, true),
    ZOGLIN(Monster.class, true, true),
    WITHER(Monster.class, true, true),
    WARDEN(Monster.class, true, true),
    BREEZE(Monster.class, true, true),
    GIANT(Monster.class, true, true),
    COW(Animals.class, true, true),
    SHEEP(Animals.class, true, true),
    PIG(Animals.class, true, true),
    CHICKEN(Animals.class, true, true),
    HORSE(Animals.class, true, true),
    DONKEY(Animals.class, true, true),
    MULE(Animals.class, true, true),
    LLAMA(Animals.class, true, true),
    TRADER_LLAMA(Animals.class, true, true),
    MOOSHROOM(Animals.class, true, true),
    RABBIT(Animals.class, true, true),
    GOAT(Animals.class, true, true),
    CAMEL(Animals.class, true, true),
    FROG(Animals.class, true, true),
    BEE(Animals.class, true, true),
    WOLF(Animals.class, true, true),
    CAT(Animals.class, true, true),
    OCELOT(Animals.class, true, true),
    FOX(Animals.class, true, true),
    PANDA(Animals.class, true, true),
    POLAR_BEAR(Animals.class, true, true),
    PARROT(Animals.class, true, true),
    TURTLE(Animals.class, true, true),
    AXOLOTL(Animals.class, true, true),
    HOGLIN(Animals.class, true, true),
    STRIDER(Animals.class, true, true),
    SNIFFER(Animals.class, true, true),
    ARMADILLO(Animals.class, true, true),
    SKELETON_HORSE(Animals.class, true, true),
    ZOMBIE_HORSE(Animals.class, true, true),
    VILLAGER(Mob.class, true, true),
    WANDERING_TRADER(Mob.class, true, true),
    IRON_GOLEM(Mob.class, true, true),
    SNOW_GOLEM(Mob.class, true, true),
    SQUID(Mob.class, true, true),
    GLOW_SQUID(Mob.class, true, true),
    BAT(Mob.class, true, true),
    DOLPHIN(Mob.class, true, true),
    COD(Mob.class, true, true),
    SALMON(Mob.class, true, true),
    TROPICAL_FISH(Mob.class, true, true),
    PUFFERFISH(Mob.class, true, true),
    TADPOLE(Mob.class, true, true),
    ALLAY(Mob.class, true, true),
    SLIME(Mob.class, true, true),
    MAGMA_CUBE(Mob.class, true, true),
    GHAST(Mob.class, true, true),
    PHANTOM(Mob.class, true, true),
    SHULKER(Mob.class, true, true),
    ENDER_DRAGON(EnderDragon.class, true, true),
    ARMOR_STAND(ArmorStand.class, true, true),
    PLAYER(Player.class, true, false),
    ITEM(Item.class, false, true),
    EXPERIENCE_ORB(ExperienceOrb.class, false, true),
    ENDER_PEARL(EnderPearl.class, false, true),
    ARROW(Projectile.class, false, true),
    SPECTRAL_ARROW(Projectile.class, false, true),
    TRIDENT(Projectile.class, false, true),
    SNOWBALL(Projectile.class, false, true),
    EGG(Projectile.class, false, true),
    FIREBALL(Projectile.class, false, true),
    SMALL_FIREBALL(Projectile.class, false, true),
    FISHING_BOBBER(Projectile.class, false, false),
    ITEM_FRAME(Entity.class, false, true),
    GLOW_ITEM_FRAME(Entity.class, false, true),
    PAINTING(Entity.class, false, true),
    LEASH_KNOT(Entity.class, false, true),
    FALLING_BLOCK(Entity.class, false, true),
    TNT(Entity.class, false, true),
    END_CRYSTAL(Entity.class, false, true),
    MINECART(Entity.class, false, true),
    FIREWORK_ROCKET(Entity.class, false, true),
    LIGHTNING_BOLT(Entity.class, false, true),
    AREA_EFFECT_CLOUD(Entity.class, false, true),
    ITEM_DISPLAY(Entity.class, false, true),
    BLOCK_DISPLAY(Entity.class, false, true),
    TEXT_DISPLAY(Entity.class, false, true),
    INTERACTION(Entity.class, false, true),
    MARKER(Entity.class, false, true),
    UNKNOWN(Entity.class, false, false);

    private final Class<? extends Entity> entityClass;
    private final boolean alive;
    private final boolean spawnable;

    EntityType(Class<? extends Entity> entityClass, boolean alive, boolean spawnable) {
        this.entityClass = entityClass;
        this.alive = alive;
        this.spawnable = spawnable;
    }

    public Class<? extends Entity> getEntityClass() {
        return entityClass;
    }

    public boolean isAlive() {
        return alive;
    }

    public boolean isSpawnable() {
        return spawnable;
    }

    @Override
    public NamespacedKey getKey() {
        // Every constant gets a key, so UNKNOWN gives minecraft:unknown. In Paper, UNKNOWN has no
        // key and getKey throws.
        return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }

    /** The type a spawn(Location, Class) call makes: the first spawnable type of exactly that class, else of a subclass. */
    public static EntityType fromEntityClass(Class<? extends Entity> type) {
        for (EntityType candidate : values()) {
            if (candidate.spawnable && candidate.entityClass == type) {
                return candidate;
            }
        }
        for (EntityType candidate : values()) {
            if (candidate.spawnable && type.isAssignableFrom(candidate.entityClass)) {
                return candidate;
            }
        }
        throw new IllegalArgumentException("No spawnable entity type for " + type.getSimpleName());
    }
}
