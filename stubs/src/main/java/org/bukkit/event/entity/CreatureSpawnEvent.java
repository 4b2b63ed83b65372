// Stand-in for the Paper API: a living entity is about to spawn; cancelling stops the spawn.
package org.bukkit.event.entity;

import org.bukkit.Location;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class CreatureSpawnEvent extends EntityEvent implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();

    /** Why the creature spawns. */
    public enum SpawnReason {
        /**
         * This stub lists eleven reasons, while Bukkit's SpawnReason has many more, such as
         * LIGHTNING and JOCKEY, which code built against it cannot name.
         */
        NATURAL,
        CHUNK_GEN,
        SPAWNER,
        SPAWNER_EGG,
        EGG,
        BREEDING,
        BUILD_IRONGOLEM,
        BUILD_SNOWMAN,
        COMMAND,
        CUSTOM,
        DEFAULT
    }

    private final SpawnReason spawnReason;
    private boolean cancelled;

    public CreatureSpawnEvent(LivingEntity spawnee, SpawnReason spawnReason) {
        super(spawnee);
        this.spawnReason = spawnReason;
    }

    @Override
    public LivingEntity getEntity() {
        return (LivingEntity) entity;
    }

    public Location getLocation() {
        return entity.getLocation();
    }

    public SpawnReason getSpawnReason() {
        return spawnReason;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
