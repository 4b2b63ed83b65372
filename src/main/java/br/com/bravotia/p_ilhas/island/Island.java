/*
 * Holds the mutable in-memory state of one island: ownership, block bounds, xp and level, bank
 * totals, members, upgrades, mission progress, settings, warps, role overrides and per-dimension
 * data. Setters and most mutators call markDirty, which sets a flag and raises a version counter.
 * snapshot() copies everything together with that version, so a saver can later call
 * clearDirtyIfVersion and leave the island dirty if it changed in the meantime. Mission data is
 * split into island-wide maps and per-player maps, chosen by the mission's scope, with ids
 * lowercased. The load* methods fill state without marking it dirty.
 */
package br.com.bravotia.p_ilhas.island;

import br.com.bravotia.p_ilhas.mission.Mission;
import br.com.bravotia.p_ilhas.mission.MissionScope;
import br.com.bravotia.p_ilhas.util.LocationData;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;

public class Island {
    private final UUID id;
    private UUID owner;
    private String ownerName;
    private String name;
    private String worldName;
    private LocationData center;
    private LocationData home;
    private int borderSize;
    private int level;
    private long xp;
    private double bank;
    private boolean publicIsland;
    private String selectedBorder;
    private String schematicId;
    private long createdAt;
    private long gridIndex;
    private IslandStatus status;
    private int resetsUsed;
    private long lastResetAt;
    private Integer resetLimitOverride;
    private boolean locked;
    private boolean visitWarpEnabled;
    private LocationData visitWarp;
    private LocationData visitSign;
    private String welcomeMessage;
    private String iconMaterial;
    private long lastBankYieldAt;
    private double totalBankYield;
    private double totalBankTax;
    private double lastBalanceSnapshot;

    /**
     * Keyed by player UUID. The constructor seeds the owner as DONO, but setOwner leaves this map
     * untouched.
     */
    private final Map<UUID, IslandMember> members = new ConcurrentHashMap<>();
    private final Map<String, Integer> upgrades = new ConcurrentHashMap<>();
    /**
     * Island-scoped mission progress, keyed by lowercased mission id. Player-scoped missions use
     * playerMissionProgress instead.
     */
    private final Map<String, Long> missionProgress = new ConcurrentHashMap<>();
    private final Set<String> completedMissions = ConcurrentHashMap.newKeySet();
    private final Map<UUID, Map<String, Long>> playerMissionProgress = new ConcurrentHashMap<>();
    private final Map<UUID, Set<String>> completedPlayerMissions = new ConcurrentHashMap<>();
    /**
     * Position keys already counted per mission. A repeated key makes Set.add return false, which
     * rememberMissionPosition passes back to its caller.
     */
    private final Map<String, Set<String>> missionUniquePositions = new ConcurrentHashMap<>();
    private final Map<UUID, Map<String, Set<String>>> playerMissionUniquePositions = new ConcurrentHashMap<>();
    private final Map<String, Boolean> settings = new ConcurrentHashMap<>();
    private final Map<String, LocationData> warps = new ConcurrentHashMap<>();
    /**
     * Keys have the form ROLE:PERMISSION from the enum names, as built by
     * getRolePermissionOverride and setRolePermissionOverride.
     */
    private final Map<String, Boolean> rolePermissionOverrides = new ConcurrentHashMap<>();
    private final Map<IslandDimension, IslandDimensionData> dimensions = new ConcurrentHashMap<>();
    /**
     * Volatile so isDirty can read it without taking the lock that the other dirty methods hold.
     */
    private volatile boolean dirty;
    /**
     * Starts at 1 and is raised by each markDirty. All reads and writes go through synchronized
     * methods.
     */
    private long dirtyVersion = 1L;

    /**
     * Clamps negatives to 0 and turns NaN or infinities into 0, so -5 becomes 0 and 12.5 stays
     * 12.5.
     */
    private static double finiteNonNegative(double value) {
        return Double.isFinite(value) ? Math.max(0D, value) : 0D;
    }

    public Island(UUID id, UUID owner, String ownerName, String name, String worldName, LocationData center, LocationData home,
                  int borderSize, long gridIndex) {
        this.id = id;
        this.owner = owner;
        this.ownerName = ownerName;
        this.name = name;
        this.worldName = worldName;
        this.center = center;
        this.home = home;
        // A size of at least 1 keeps maxBlockX at or above minBlockX.
        this.borderSize = Math.max(1, borderSize);
        this.gridIndex = gridIndex;
        this.level = 1;
        this.xp = 0;
        this.bank = 0;
        this.publicIsland = true;
        this.selectedBorder = "default";
        this.schematicId = "classic";
        this.createdAt = System.currentTimeMillis();
        this.status = IslandStatus.CREATING;
        this.resetsUsed = 0;
        this.lastResetAt = 0L;
        this.resetLimitOverride = null;
        this.locked = false;
        this.visitWarpEnabled = false;
        this.visitWarp = null;
        this.visitSign = null;
        this.welcomeMessage = "";
        this.iconMaterial = "GRASS_BLOCK";
        this.lastBankYieldAt = 0L;
        this.totalBankYield = 0L;
        this.totalBankTax = 0L;
        this.lastBalanceSnapshot = 0L;
        // ConcurrentHashMap rejects null keys, so a null owner throws NullPointerException here.
        this.members.put(owner, new IslandMember(owner, ownerName, IslandRole.DONO));
        // Must run last: the overworld entry captures worldName, home, schematicId and createdAt
        // as they stand at this point.
        ensureOverworldDimension();
    }

    public UUID getId() { return id; }
    public UUID getOwner() { return owner; }
    public void setOwner(UUID owner) { this.owner = owner; markDirty(); }
    public String getOwnerName() { return ownerName; }
    public void setOwnerName(String ownerName) { this.ownerName = ownerName; markDirty(); }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; markDirty(); }
    public String getWorldName() { return worldName; }
    public LocationData getCenter() { return center; }
    public void setCenter(LocationData center) { this.center = center; markDirty(); }
    public LocationData getHome() { return home; }
    /**
     * Also replaces the overworld dimension record with a copy carrying the new home, keeping both
     * home values in step.
     */
    public void setHome(LocationData home) { this.home = home; IslandDimensionData data = dimensions.get(IslandDimension.OVERWORLD); if (data != null) dimensions.put(IslandDimension.OVERWORLD, data.withHome(home)); markDirty(); }
    public int getBorderSize() { return borderSize; }
    /**
     * Worked example: center x 100.5 and size 100 give 100.5 - 50 = 50.5, which rounds to 50, so
     * the range is 50..149. Center 0 and size 5 give -2.5, which rounds to -3, so the range is
     * -3..1, five blocks.
     */
    public int minBlockX() { return block(center.x() - borderSize / 2D); }
    public int maxBlockX() { return minBlockX() + borderSize - 1; }
    public int minBlockZ() { return block(center.z() - borderSize / 2D); }
    public int maxBlockZ() { return minBlockZ() + borderSize - 1; }
    /**
     * Rounds to the nearest integer with exact halves going down: 2.5 gives ceil(2.0) = 2, and 2.6
     * gives ceil(2.1) = 3.
     */
    private static int block(double coordinate) { return (int) Math.ceil(coordinate - 0.5D); }
    /**
     * Both ends are inclusive, and the bounds are recomputed from center and borderSize on every
     * call.
     */
    public boolean containsBlock(int x, int z) { return x >= minBlockX() && x <= maxBlockX() && z >= minBlockZ() && z <= maxBlockZ(); }
    public void setBorderSize(int borderSize) { this.borderSize = Math.max(1, borderSize); markDirty(); }
    public int getLevel() { return level; }
    public void setLevel(int level) { this.level = Math.max(1, level); markDirty(); }
    public long getXp() { return xp; }
    public void setXp(long xp) { this.xp = Math.max(0, xp); markDirty(); }
    public void addXp(long amount) {
        long positiveAmount = Math.max(0, amount);
        // xp saturates at Long.MAX_VALUE; level grows with the square root of xp
        this.xp = positiveAmount > Long.MAX_VALUE - xp ? Long.MAX_VALUE : xp + positiveAmount;
        // Level is rebuilt from total xp, replacing any value set through setLevel. For example,
        // xp 0..99 gives level 1, xp 100 gives 2, and xp 2500 gives sqrt(25) + 1 = 6. Negative
        // amounts were already clamped to 0.
        this.level = Math.max(1, (int) Math.floor(Math.sqrt((double) xp / 100D)) + 1);
        markDirty();
    }
    public double getBank() { return bank; }
    public void setBank(double bank) { this.bank = finiteNonNegative(bank); markDirty(); }
    public boolean isPublicIsland() { return publicIsland; }
    public void setPublicIsland(boolean publicIsland) { this.publicIsland = publicIsland; markDirty(); }
    public String getSelectedBorder() { return selectedBorder; }
    public void setSelectedBorder(String selectedBorder) { this.selectedBorder = selectedBorder; markDirty(); }
    public String getSchematicId() { return schematicId; }
    /**
     * Null or blank becomes "classic", and other values are lowercased. The result is copied into
     * the overworld dimension record as well.
     */
    public void setSchematicId(String schematicId) { this.schematicId = schematicId == null || schematicId.isBlank() ? "classic" : schematicId.toLowerCase(Locale.ROOT); IslandDimensionData data = dimensions.get(IslandDimension.OVERWORLD); if (data != null) dimensions.put(IslandDimension.OVERWORLD, data.withSchematic(this.schematicId)); markDirty(); }
    public long getCreatedAt() { return createdAt; }
    public void setCreatedAt(long createdAt) { this.createdAt = createdAt; markDirty(); }
    public long getGridIndex() { return gridIndex; }
    public void setGridIndex(long gridIndex) { this.gridIndex = gridIndex; markDirty(); }
    public IslandStatus getStatus() { return status; }
    /**
     * A null status is stored as READY.
     */
    public void setStatus(IslandStatus status) { this.status = status == null ? IslandStatus.READY : status; markDirty(); }
    public int getResetsUsed() { return resetsUsed; }
    public void setResetsUsed(int resetsUsed) { this.resetsUsed = Math.max(0, resetsUsed); markDirty(); }
    public long getLastResetAt() { return lastResetAt; }
    public void setLastResetAt(long lastResetAt) { this.lastResetAt = Math.max(0, lastResetAt); markDirty(); }
    public Integer getResetLimitOverride() { return resetLimitOverride; }
    public void setResetLimitOverride(Integer resetLimitOverride) { this.resetLimitOverride = resetLimitOverride; markDirty(); }
    /**
     * True if either the flag or the LOCKED status is set. isReady checks only the flag and
     * requires status READY.
     */
    public boolean isLocked() { return locked || status == IslandStatus.LOCKED; }
    public void setLocked(boolean locked) { this.locked = locked; markDirty(); }
    public boolean isVisitWarpEnabled() { return visitWarpEnabled; }
    public void setVisitWarpEnabled(boolean visitWarpEnabled) { this.visitWarpEnabled = visitWarpEnabled; markDirty(); }
    public LocationData getVisitWarp() { return visitWarp; }
    public void setVisitWarp(LocationData visitWarp) { this.visitWarp = visitWarp; markDirty(); }
    public LocationData getVisitSign() { return visitSign; }
    public void setVisitSign(LocationData visitSign) { this.visitSign = visitSign; markDirty(); }
    public String getWelcomeMessage() { return welcomeMessage; }
    public void setWelcomeMessage(String welcomeMessage) { this.welcomeMessage = welcomeMessage == null ? "" : welcomeMessage; markDirty(); }
    public String getIconMaterial() { return iconMaterial; }
    /**
     * Null or blank falls back to GRASS_BLOCK, and other values are uppercased.
     */
    public void setIconMaterial(String iconMaterial) { this.iconMaterial = iconMaterial == null || iconMaterial.isBlank() ? "GRASS_BLOCK" : iconMaterial.toUpperCase(Locale.ROOT); markDirty(); }
    public long getLastBankYieldAt() { return lastBankYieldAt; }
    public void setLastBankYieldAt(long lastBankYieldAt) { this.lastBankYieldAt = Math.max(0, lastBankYieldAt); markDirty(); }
    public double getTotalBankYield() { return totalBankYield; }
    public void setTotalBankYield(double totalBankYield) { this.totalBankYield = finiteNonNegative(totalBankYield); markDirty(); }
    public double getTotalBankTax() { return totalBankTax; }
    public void setTotalBankTax(double totalBankTax) { this.totalBankTax = finiteNonNegative(totalBankTax); markDirty(); }
    public double getLastBalanceSnapshot() { return lastBalanceSnapshot; }
    public void setLastBalanceSnapshot(double lastBalanceSnapshot) { this.lastBalanceSnapshot = finiteNonNegative(lastBalanceSnapshot); markDirty(); }
    /**
     * These getters return the live concurrent collections. Edits made through them do not call
     * markDirty, so callers must call it for isDirty to report the change.
     */
    public Map<UUID, IslandMember> getMembers() { return members; }
    public Map<String, Integer> getUpgrades() { return upgrades; }
    public Map<String, Long> getMissionProgress() { return missionProgress; }
    public Set<String> getCompletedMissions() { return completedMissions; }
    public Map<UUID, Map<String, Long>> getPlayerMissionProgress() { return playerMissionProgress; }
    public Map<UUID, Set<String>> getCompletedPlayerMissions() { return completedPlayerMissions; }
    public Map<String, Set<String>> getMissionUniquePositions() { return missionUniquePositions; }
    public Map<UUID, Map<String, Set<String>>> getPlayerMissionUniquePositions() { return playerMissionUniquePositions; }
    public Map<String, Boolean> getSettings() { return settings; }
    public Map<String, LocationData> getWarps() { return warps; }
    public Map<String, Boolean> getRolePermissionOverrides() { return rolePermissionOverrides; }
    public Map<IslandDimension, IslandDimensionData> getDimensions() { return dimensions; }

    public boolean isDirty() {
        return dirty;
    }

    public synchronized long getDirtyVersion() {
        return dirtyVersion;
    }

    /**
     * Synchronized so the flag and version change together and cannot interleave with
     * clearDirtyIfVersion or snapshot.
     */
    public synchronized void markDirty() {
        this.dirty = true;
        this.dirtyVersion++;
    }

    /**
     * Clears the flag without comparing versions and leaves dirtyVersion as it is.
     */
    public synchronized void clearDirty() {
        this.dirty = false;
    }

    /**
     * Example: a snapshot records version 7, and setName then raises it to 8 while saving runs.
     * clearDirtyIfVersion(7) returns false and the island stays dirty.
     */
    public synchronized boolean clearDirtyIfVersion(long version) {
        if (dirtyVersion != version) return false;
        this.dirty = false;
        return true;
    }

    public IslandRole getRole(UUID uuid) {
        IslandMember member = members.get(uuid);
        // Anyone without a member entry, including a null uuid, is treated as VISITANTE.
        return member == null ? IslandRole.VISITANTE : member.getRole();
    }

    public boolean isMember(UUID uuid) {
        return members.containsKey(uuid);
    }

    public boolean isReady() {
        return status == IslandStatus.READY && !locked;
    }

    public boolean isListableForVisits(boolean requireWarpEnabled) {
        if (!publicIsland) return false;
        // Private islands are never listed. When a warp is required, the warp must be enabled and
        // set.
        return !requireWarpEnabled || (visitWarpEnabled && visitWarp != null);
    }

    /**
     * Any world known to one of the island's dimensions qualifies. The same X/Z bounds are used in
     * every dimension, and Y is ignored.
     */
    public boolean contains(Location location) {
        if (location == null || location.getWorld() == null) return false;
        IslandDimension dimension = dimensionAtWorld(location.getWorld().getName());
        if (dimension == null) return false;
        return containsBlock(location.getBlockX(), location.getBlockZ());
    }

    /**
     * Matches world names case-insensitively and returns the first dimension found in map
     * iteration. If none match, it falls back to the main world name, which maps to OVERWORLD.
     */
    public IslandDimension dimensionAtWorld(String world) {
        if (world == null) return null;
        for (IslandDimensionData data : dimensions.values()) {
            if (data.worldName() != null && data.worldName().equalsIgnoreCase(world)) return data.dimension();
        }
        return world.equalsIgnoreCase(worldName) ? IslandDimension.OVERWORLD : null;
    }

    /**
     * Recreates the overworld entry if it is missing, and treats a null dimension as OVERWORLD.
     * Other dimensions return null when absent.
     */
    public IslandDimensionData getDimensionData(IslandDimension dimension) {
        ensureOverworldDimension();
        return dimensions.get(dimension == null ? IslandDimension.OVERWORLD : dimension);
    }

    public void setDimensionData(IslandDimensionData data) {
        if (data == null || data.dimension() == null) return;
        dimensions.put(data.dimension(), data);
        markDirty();
    }

    /**
     * Same as setDimensionData but without markDirty, for filling state that does not count as an
     * unsaved change.
     */
    public void loadDimensionData(IslandDimensionData data) {
        if (data == null || data.dimension() == null) return;
        dimensions.put(data.dimension(), data);
    }

    public boolean isDimensionUnlocked(IslandDimension dimension) {
        IslandDimensionData data = getDimensionData(dimension);
        return data != null && data.unlocked();
    }

    public boolean isDimensionGenerated(IslandDimension dimension) {
        IslandDimensionData data = getDimensionData(dimension);
        return data != null && data.generated();
    }

    public String getBiomeId(IslandDimension dimension) {
        IslandDimensionData data = getDimensionData(dimension);
        return data == null ? "" : data.biomeId();
    }

    /**
     * Does nothing if the dimension has no data. Null becomes an empty id and other values are
     * lowercased, and the change goes through setDimensionData so it is marked dirty.
     */
    public void setBiomeId(IslandDimension dimension, String biomeId) {
        IslandDimensionData data = getDimensionData(dimension);
        if (data == null) return;
        setDimensionData(data.withBiome(biomeId == null ? "" : biomeId.toLowerCase(Locale.ROOT)));
    }

    /**
     * Keeps the shared center's coordinates and rotation and swaps only the world. That world is
     * the dimension's own, or the main world when the dimension is absent or its world name is
     * null or blank.
     */
    public LocationData centerForDimension(IslandDimension dimension) {
        IslandDimensionData data = getDimensionData(dimension);
        String targetWorld = data == null || data.worldName() == null || data.worldName().isBlank() ? worldName : data.worldName();
        return new LocationData(targetWorld, center.x(), center.y(), center.z(), center.yaw(), center.pitch());
    }

    /**
     * Absent upgrades report level 1. The id is lowercased, so it must not be null.
     */
    public int getUpgradeLevel(String id) {
        return upgrades.getOrDefault(id.toLowerCase(Locale.ROOT), 1);
    }

    public void setUpgradeLevel(String id, int level) {
        if (id == null || id.isBlank()) return;
        // Levels below 1 are stored as 1, matching the default that getUpgradeLevel reports.
        upgrades.put(id.toLowerCase(Locale.ROOT), Math.max(1, level));
        markDirty();
    }

    public long getMissionProgress(String missionId) {
        return missionProgress.getOrDefault(missionId.toLowerCase(Locale.ROOT), 0L);
    }

    public void setMissionProgress(String missionId, long value) {
        // Negative values are stored as 0.
        missionProgress.put(missionId.toLowerCase(Locale.ROOT), Math.max(0, value));
        markDirty();
    }

    public boolean isMissionCompleted(String missionId) {
        return completedMissions.contains(missionId.toLowerCase(Locale.ROOT));
    }

    /**
     * Returns true and marks dirty only when the id was not already completed, so repeated calls
     * are harmless.
     */
    public boolean completeMission(String missionId) {
        if (missionId == null || missionId.isBlank()) return false;
        boolean added = completedMissions.add(missionId.toLowerCase(Locale.ROOT));
        if (added) markDirty();
        return added;
    }

    /**
     * ISLAND-scoped missions ignore playerId and read island-wide progress. Any other scope reads
     * the player's own map, and a null player reads 0.
     */
    public long getMissionProgress(UUID playerId, Mission mission) {
        if (mission == null) return 0L;
        if (mission.scope() == MissionScope.ISLAND) {
            return getMissionProgress(mission.id());
        }
        if (playerId == null) return 0L;
        // Reading through Map.of() avoids creating an empty per-player entry on lookup.
        return playerMissionProgress.getOrDefault(playerId, Map.of()).getOrDefault(mission.id().toLowerCase(Locale.ROOT), 0L);
    }

    public void setMissionProgress(UUID playerId, Mission mission, long value) {
        if (mission == null) return;
        if (mission.scope() == MissionScope.ISLAND) {
            setMissionProgress(mission.id(), value);
            return;
        }
        if (playerId == null) return;
        // The per-player map is created on the first write.
        playerMissionProgress.computeIfAbsent(playerId, ignored -> new ConcurrentHashMap<>()).put(mission.id().toLowerCase(Locale.ROOT), Math.max(0, value));
        markDirty();
    }

    public boolean isMissionCompleted(UUID playerId, Mission mission) {
        if (mission == null) return false;
        if (mission.scope() == MissionScope.ISLAND) {
            return isMissionCompleted(mission.id());
        }
        if (playerId == null) return false;
        return completedPlayerMissions.getOrDefault(playerId, Set.of()).contains(mission.id().toLowerCase(Locale.ROOT));
    }

    public boolean completeMission(UUID playerId, Mission mission) {
        if (mission == null) return false;
        if (mission.scope() == MissionScope.ISLAND) {
            return completeMission(mission.id());
        }
        if (playerId == null) return false;
        // Returns true only the first time this player completes the mission.
        boolean added = completedPlayerMissions.computeIfAbsent(playerId, ignored -> ConcurrentHashMap.newKeySet()).add(mission.id().toLowerCase(Locale.ROOT));
        if (added) markDirty();
        return added;
    }

    /**
     * ISLAND scope, or a null player, clears island-wide data. A null player also strips the
     * mission from every player. For example, resetMission(null, playerMission) resets it for all
     * players.
     */
    public void resetMission(UUID playerId, Mission mission) {
        if (mission == null) return;
        if (mission.scope() == MissionScope.ISLAND || playerId == null) {
            completedMissions.remove(mission.id().toLowerCase(Locale.ROOT));
            missionProgress.remove(mission.id().toLowerCase(Locale.ROOT));
            // With a null player, clearMissionPositions takes its island-wide branch.
            clearMissionPositions(null, mission);
            if (playerId == null) {
                String missionId = mission.id().toLowerCase(Locale.ROOT);
                playerMissionProgress.values().forEach(progress -> progress.remove(missionId));
                completedPlayerMissions.values().forEach(completed -> completed.remove(missionId));
                playerMissionUniquePositions.values().forEach(byMission -> byMission.remove(missionId));
                // Drops players whose position map became empty. Emptied progress and completion
                // sets stay in place.
                playerMissionUniquePositions.values().removeIf(Map::isEmpty);
            }
            markDirty();
            return;
        }
        // Per-player reset touches only this player's entries and leaves island-wide data intact.
        Map<String, Long> progress = playerMissionProgress.get(playerId);
        if (progress != null) progress.remove(mission.id().toLowerCase(Locale.ROOT));
        Set<String> completed = completedPlayerMissions.get(playerId);
        if (completed != null) completed.remove(mission.id().toLowerCase(Locale.ROOT));
        clearMissionPositions(playerId, mission);
        markDirty();
    }

    public boolean rememberMissionPosition(UUID playerId, Mission mission, String key) {
        // A missing mission or blank key returns true, the same answer as a newly seen position,
        // and stores nothing.
        if (mission == null || key == null || key.isBlank()) return true;
        String missionId = mission.id().toLowerCase(Locale.ROOT);
        boolean added;
        // Only PLAYER scope keeps positions per player. Every other scope shares one island-wide
        // set per mission.
        if (mission.scope() == MissionScope.PLAYER) {
            if (playerId == null) return false;
            added = playerMissionUniquePositions.computeIfAbsent(playerId, ignored -> new ConcurrentHashMap<>())
                    .computeIfAbsent(missionId, ignored -> ConcurrentHashMap.newKeySet())
                    .add(key);
        } else {
            added = missionUniquePositions.computeIfAbsent(missionId, ignored -> ConcurrentHashMap.newKeySet()).add(key);
        }
        if (added) markDirty();
        return added;
    }

    /**
     * The player argument, not a mission scope, picks the map: null means island-wide. Nothing is
     * marked dirty.
     */
    public void loadMissionPosition(UUID playerId, String missionId, String key) {
        if (missionId == null || missionId.isBlank() || key == null || key.isBlank()) return;
        String normalizedMissionId = missionId.toLowerCase(Locale.ROOT);
        if (playerId == null) {
            missionUniquePositions.computeIfAbsent(normalizedMissionId, ignored -> ConcurrentHashMap.newKeySet()).add(key);
            return;
        }
        playerMissionUniquePositions.computeIfAbsent(playerId, ignored -> new ConcurrentHashMap<>())
                .computeIfAbsent(normalizedMissionId, ignored -> ConcurrentHashMap.newKeySet())
                .add(key);
    }

    public void clearMissionPositions(UUID playerId, Mission mission) {
        if (mission == null) return;
        String missionId = mission.id().toLowerCase(Locale.ROOT);
        // Marks dirty only if something was removed, and removes a player entry once its last
        // mission is gone.
        if (mission.scope() == MissionScope.PLAYER && playerId != null) {
            Map<String, Set<String>> byMission = playerMissionUniquePositions.get(playerId);
            if (byMission != null && byMission.remove(missionId) != null) {
                if (byMission.isEmpty()) playerMissionUniquePositions.remove(playerId);
                markDirty();
            }
            return;
        }
        if (missionUniquePositions.remove(missionId) != null) {
            markDirty();
        }
    }

    public void clearPlayerMissionData(UUID playerId) {
        if (playerId == null) return;
        // Each remove runs before the `|| changed` check, so all three maps are cleared even after
        // an earlier one reported a change.
        boolean changed = playerMissionProgress.remove(playerId) != null;
        changed = completedPlayerMissions.remove(playerId) != null || changed;
        changed = playerMissionUniquePositions.remove(playerId) != null || changed;
        if (changed) markDirty();
    }

    public void clearAllMissionData() {
        // Evaluated before clearing, so markDirty fires only if some mission data existed.
        boolean changed = !missionProgress.isEmpty()
                || !completedMissions.isEmpty()
                || !playerMissionProgress.isEmpty()
                || !completedPlayerMissions.isEmpty()
                || !missionUniquePositions.isEmpty()
                || !playerMissionUniquePositions.isEmpty();
        missionProgress.clear();
        completedMissions.clear();
        playerMissionProgress.clear();
        completedPlayerMissions.clear();
        missionUniquePositions.clear();
        playerMissionUniquePositions.clear();
        if (changed) markDirty();
    }

    public void clearAllMissionPositions() {
        boolean changed = !missionUniquePositions.isEmpty() || !playerMissionUniquePositions.isEmpty();
        missionUniquePositions.clear();
        playerMissionUniquePositions.clear();
        if (changed) markDirty();
    }

    public boolean setting(String key, boolean def) {
        // Keys are used as given, without lowercasing, and an absent key returns def.
        return settings.getOrDefault(key, def);
    }

    public void setSetting(String key, boolean value) {
        settings.put(key, value);
        markDirty();
    }

    public Boolean getRolePermissionOverride(IslandRole role, IslandPermission permission) {
        // A null result means no override is set for this role and permission pair.
        return rolePermissionOverrides.get(role.name() + ":" + permission.name());
    }

    public void setRolePermissionOverride(IslandRole role, IslandPermission permission, Boolean value) {
        String key = role.name() + ":" + permission.name();
        // Passing null removes the override. The island is marked dirty either way.
        if (value == null) {
            rolePermissionOverrides.remove(key);
        } else {
            rolePermissionOverrides.put(key, value);
        }
        markDirty();
    }

    /**
     * Synchronized so the recorded dirtyVersion cannot change between being read and being copied,
     * since markDirty waits for this lock. Nested mission collections are copied level by level,
     * so the snapshot shares no mutable collection with the island.
     */
    public synchronized IslandSnapshot snapshot() {
        List<IslandSnapshot.MemberSnapshot> memberSnapshots = members.values().stream()
                .map(member -> new IslandSnapshot.MemberSnapshot(member.getUuid(), member.getName(), member.getRole()))
                .toList();
        return new IslandSnapshot(id, owner, ownerName, name, worldName, center, home, borderSize, level, xp, bank, publicIsland,
                selectedBorder, schematicId, createdAt, gridIndex, status, resetsUsed, lastResetAt, resetLimitOverride,
                locked, visitWarpEnabled, visitWarp, visitSign, welcomeMessage, iconMaterial, lastBankYieldAt,
                totalBankYield, totalBankTax, lastBalanceSnapshot, dirtyVersion,
                memberSnapshots,
                Map.copyOf(upgrades), Map.copyOf(missionProgress), Set.copyOf(completedMissions), copyPlayerProgress(),
                copyCompletedPlayerMissions(), copyMissionUniquePositions(), copyPlayerMissionUniquePositions(),
                Map.copyOf(settings), Map.copyOf(warps), Map.copyOf(rolePermissionOverrides), Map.copyOf(dimensions));
    }

    /**
     * The outer map is a new HashMap and each inner map is an immutable copy.
     */
    private Map<UUID, Map<String, Long>> copyPlayerProgress() {
        Map<UUID, Map<String, Long>> copy = new HashMap<>();
        playerMissionProgress.forEach((uuid, progress) -> copy.put(uuid, Map.copyOf(progress)));
        return copy;
    }

    private Map<UUID, Set<String>> copyCompletedPlayerMissions() {
        Map<UUID, Set<String>> copy = new HashMap<>();
        completedPlayerMissions.forEach((uuid, completed) -> copy.put(uuid, Set.copyOf(completed)));
        return copy;
    }

    private Map<String, Set<String>> copyMissionUniquePositions() {
        Map<String, Set<String>> copy = new HashMap<>();
        missionUniquePositions.forEach((mission, positions) -> copy.put(mission, Set.copyOf(positions)));
        return copy;
    }

    /**
     * Copies two levels: each player's mission map and each mission's position set.
     */
    private Map<UUID, Map<String, Set<String>>> copyPlayerMissionUniquePositions() {
        Map<UUID, Map<String, Set<String>>> copy = new HashMap<>();
        playerMissionUniquePositions.forEach((uuid, byMission) -> {
            Map<String, Set<String>> missionCopy = new HashMap<>();
            byMission.forEach((mission, positions) -> missionCopy.put(mission, Set.copyOf(positions)));
            copy.put(uuid, Map.copyOf(missionCopy));
        });
        return copy;
    }

    /**
     * computeIfAbsent leaves an existing entry untouched. A new one takes the current worldName,
     * home and schematicId, biome "plains", both flags true, createdAt and the current time. It
     * does not mark the island dirty.
     */
    public void ensureOverworldDimension() {
        dimensions.computeIfAbsent(IslandDimension.OVERWORLD, ignored -> new IslandDimensionData(IslandDimension.OVERWORLD,
                worldName, home, "plains", schematicId, true, true, createdAt, System.currentTimeMillis()));
    }
}
