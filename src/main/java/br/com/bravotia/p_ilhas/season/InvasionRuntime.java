/*
 * Mutable state of one island's invasion: who started it and when, its status, current wave, kill
 * count, next wave time and the UUIDs of spawned entities still alive. The constructor restores
 * these with defaults and clamps, and the setters and entity calls update them afterwards.
 * aliveEntities returns an immutable copy, so the tracked set can only change through addEntity,
 * removeEntity or clearEntities.
 */
package br.com.bravotia.p_ilhas.season;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

public final class InvasionRuntime {
    private final UUID islandId;
    private final String definitionId;
    private final UUID startedBy;
    private final long startedAt;
    private InvasionStatus status;
    private int wave;
    private long kills;
    private long nextWaveAt;
    private final Set<UUID> aliveEntities = new LinkedHashSet<>();

    /**
     * Restoring clamps start, wave, kills and nextWaveAt to at least 0 and turns a null status
     * into PREPARING. A null entity set leaves tracking empty.
     */
    public InvasionRuntime(UUID islandId, String definitionId, UUID startedBy, long startedAt, InvasionStatus status, int wave, long kills, long nextWaveAt, Set<UUID> aliveEntities) {
        this.islandId = islandId;
        this.definitionId = definitionId == null ? "" : definitionId;
        this.startedBy = startedBy;
        this.startedAt = Math.max(0, startedAt);
        this.status = status == null ? InvasionStatus.PREPARING : status;
        this.wave = Math.max(0, wave);
        this.kills = Math.max(0, kills);
        this.nextWaveAt = Math.max(0, nextWaveAt);
        if (aliveEntities != null) this.aliveEntities.addAll(aliveEntities);
    }

    public UUID islandId() { return islandId; }
    public String definitionId() { return definitionId; }
    public UUID startedBy() { return startedBy; }
    public long startedAt() { return startedAt; }
    public InvasionStatus status() { return status; }
    public int wave() { return wave; }
    public long kills() { return kills; }
    public long nextWaveAt() { return nextWaveAt; }
    public Set<UUID> aliveEntities() { return Set.copyOf(aliveEntities); }

    public void setStatus(InvasionStatus status) { this.status = status; }
    public void setWave(int wave) { this.wave = Math.max(0, wave); }
    /**
     * Stops at Long.MAX_VALUE rather than overflowing.
     */
    public void incrementKills() { if (kills < Long.MAX_VALUE) kills++; }
    public void setNextWaveAt(long value) { this.nextWaveAt = Math.max(0, value); }
    /**
     * Null ids are ignored, and a duplicate id is stored only once in the set.
     */
    public void addEntity(UUID id) { if (id != null) aliveEntities.add(id); }
    public void removeEntity(UUID id) { if (id != null) aliveEntities.remove(id); }
    public void clearEntities() { aliveEntities.clear(); }
}
