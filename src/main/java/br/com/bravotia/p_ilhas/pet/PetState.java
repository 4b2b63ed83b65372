/*
 * Holds the mutable state of one island's pet: its needs, counters, appearance overrides, which
 * viewers have it hidden, skill levels, unlocked cosmetics and appearances, and one expedition at
 * a time. Every constructor delegates down to the widest one. That constructor normalizes all
 * input: it clamps hunger and happiness to 0..100, floors counters and timestamps at zero, trims
 * text, lowercases ids and drops skill levels that are not positive. Each mutator that changes
 * state sets the volatile dirty flag, which stays set until clearDirty is called. The expedition
 * status normally moves NONE → ACTIVE → CLAIMING → REWARDS_PERSISTED and then back to NONE through
 * clearExpedition or finishExpedition. Readers of the collections get immutable copies.
 */
package br.com.bravotia.p_ilhas.pet;

import br.com.bravotia.p_ilhas.api.PetVisualType;
import br.com.bravotia.p_ilhas.util.LocationData;

import java.util.Collection;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public final class PetState {

    private final UUID islandId;
    private final UUID petUuid;
    private PetMode mode;
    private int hunger;
    private int happiness;
    private String customName;
    private UUID followTarget;
    private LocationData stayLocation;
    private long lastDecayAt;
    private long lastPetAt;
    private long experience;
    private long foodsEaten;
    private long petsReceived;
    /**
     * Null means no override; the constructor and setVisualTypeOverride turn PetVisualType.DEFAULT
     * into null.
     */
    private PetVisualType visualTypeOverride;
    /**
     * An empty string means no override here and in the two skull fields below; none of these
     * fields is ever null.
     */
    private String mobTypeOverride;
    private String skullSourceOverride;
    private String skullPlayerOverride;
    /**
     * Player ids for whom isVisualHidden returns true; null ids are never added through
     * setVisualHidden.
     */
    private final Set<UUID> hiddenViewers = new HashSet<>();
    /**
     * Holds only levels above zero, so an absent key reads as level 0 through skillLevel.
     */
    private final EnumMap<PetSkillType, Integer> skillLevels = new EnumMap<>(PetSkillType.class);
    /**
     * Entries are trimmed, lowercased and non-blank, and the same holds for unlockedAppearances.
     */
    private final Set<String> unlockedCosmetics = new HashSet<>();
    private final Set<String> unlockedAppearances = new HashSet<>();
    /**
     * Never blank; "none" is stored when no cosmetic is set.
     */
    private String activeCosmetic;
    private String expeditionId;
    private long expeditionStartedAt;
    private long expeditionEndsAt;
    private UUID expeditionStartedBy;
    /**
     * Kept consistent with expeditionId and expeditionEndsAt: the status is NONE unless the id is
     * non-blank and the end is above zero.
     */
    private PetExpeditionStatus expeditionStatus;
    private long expeditionsCompleted;
    private String lastExpeditionReward;
    /**
     * Volatile only makes the flag's value visible across threads; the other fields get no such
     * guarantee.
     */
    private volatile boolean dirty;

    /**
     * Creates a new pet with a random pet UUID, no hidden viewers and default overrides, cosmetics
     * and expedition.
     */
    public PetState(
        UUID islandId,
        PetMode mode,
        int hunger,
        int happiness,
        String customName,
        UUID followTarget,
        LocationData stayLocation,
        long lastDecayAt,
        long lastPetAt,
        long experience,
        long foodsEaten,
        long petsReceived
    ) {
        this(
            islandId,
            UUID.randomUUID(),
            mode,
            hunger,
            happiness,
            customName,
            followTarget,
            stayLocation,
            lastDecayAt,
            lastPetAt,
            experience,
            foodsEaten,
            petsReceived,
            Set.of()
        );
        // The delegated constructor receives a non-null UUID, so it leaves dirty false; this line
        // marks the new pet as unsaved.
        this.dirty = true;
    }

    /**
     * Keeps the given pet UUID and leaves every appearance override unset.
     */
    public PetState(
        UUID islandId,
        UUID petUuid,
        PetMode mode,
        int hunger,
        int happiness,
        String customName,
        UUID followTarget,
        LocationData stayLocation,
        long lastDecayAt,
        long lastPetAt,
        long experience,
        long foodsEaten,
        long petsReceived,
        Collection<UUID> hiddenViewers
    ) {
        this(
            islandId,
            petUuid,
            mode,
            hunger,
            happiness,
            customName,
            followTarget,
            stayLocation,
            lastDecayAt,
            lastPetAt,
            experience,
            foodsEaten,
            petsReceived,
            hiddenViewers,
            null,
            "",
            "",
            ""
        );
    }

    /**
     * Starts with no skills and no unlocks, the "none" cosmetic and no expedition.
     */
    public PetState(
        UUID islandId,
        UUID petUuid,
        PetMode mode,
        int hunger,
        int happiness,
        String customName,
        UUID followTarget,
        LocationData stayLocation,
        long lastDecayAt,
        long lastPetAt,
        long experience,
        long foodsEaten,
        long petsReceived,
        Collection<UUID> hiddenViewers,
        PetVisualType visualTypeOverride,
        String mobTypeOverride,
        String skullSourceOverride,
        String skullPlayerOverride
    ) {
        this(
            islandId,
            petUuid,
            mode,
            hunger,
            happiness,
            customName,
            followTarget,
            stayLocation,
            lastDecayAt,
            lastPetAt,
            experience,
            foodsEaten,
            petsReceived,
            hiddenViewers,
            visualTypeOverride,
            mobTypeOverride,
            skullSourceOverride,
            skullPlayerOverride,
            java.util.Map.of(),
            java.util.Set.of(),
            java.util.Set.of(),
            "none",
            "",
            0L,
            0L,
            null,
            0L,
            ""
        );
    }

    /**
     * Passes a null expedition status, so the widest constructor derives the status from the
     * expedition id and end time.
     */
    public PetState(
        UUID islandId,
        UUID petUuid,
        PetMode mode,
        int hunger,
        int happiness,
        String customName,
        UUID followTarget,
        LocationData stayLocation,
        long lastDecayAt,
        long lastPetAt,
        long experience,
        long foodsEaten,
        long petsReceived,
        Collection<UUID> hiddenViewers,
        PetVisualType visualTypeOverride,
        String mobTypeOverride,
        String skullSourceOverride,
        String skullPlayerOverride,
        java.util.Map<PetSkillType, Integer> skillLevels,
        Collection<String> unlockedCosmetics,
        Collection<String> unlockedAppearances,
        String activeCosmetic,
        String expeditionId,
        long expeditionStartedAt,
        long expeditionEndsAt,
        UUID expeditionStartedBy,
        long expeditionsCompleted,
        String lastExpeditionReward
    ) {
        this(islandId, petUuid, mode, hunger, happiness, customName, followTarget, stayLocation, lastDecayAt, lastPetAt, experience, foodsEaten, petsReceived, hiddenViewers, visualTypeOverride, mobTypeOverride, skullSourceOverride, skullPlayerOverride, skillLevels, unlockedCosmetics, unlockedAppearances, activeCosmetic, expeditionId, expeditionStartedAt, expeditionEndsAt, expeditionStartedBy, null, expeditionsCompleted, lastExpeditionReward);
    }

    public PetState(
        UUID islandId,
        UUID petUuid,
        PetMode mode,
        int hunger,
        int happiness,
        String customName,
        UUID followTarget,
        LocationData stayLocation,
        long lastDecayAt,
        long lastPetAt,
        long experience,
        long foodsEaten,
        long petsReceived,
        Collection<UUID> hiddenViewers,
        PetVisualType visualTypeOverride,
        String mobTypeOverride,
        String skullSourceOverride,
        String skullPlayerOverride,
        java.util.Map<PetSkillType, Integer> skillLevels,
        Collection<String> unlockedCosmetics,
        Collection<String> unlockedAppearances,
        String activeCosmetic,
        String expeditionId,
        long expeditionStartedAt,
        long expeditionEndsAt,
        UUID expeditionStartedBy,
        PetExpeditionStatus expeditionStatus,
        long expeditionsCompleted,
        String lastExpeditionReward
    ) {
        this.islandId = islandId;
        this.petUuid = petUuid == null ? UUID.randomUUID() : petUuid;
        this.mode = mode == null ? PetMode.FOLLOW : mode;
        this.hunger = clamp(hunger);
        this.happiness = clamp(happiness);
        this.customName = normalize(customName);
        this.followTarget = followTarget;
        this.stayLocation = stayLocation;
        this.lastDecayAt = Math.max(0L, lastDecayAt);
        this.lastPetAt = Math.max(0L, lastPetAt);
        this.experience = Math.max(0L, experience);
        this.foodsEaten = Math.max(0L, foodsEaten);
        this.petsReceived = Math.max(0L, petsReceived);
        if (hiddenViewers != null) {
            this.hiddenViewers.addAll(hiddenViewers);
        }
        // Collapsing DEFAULT to null lets customizedAppearance count only real overrides.
        this.visualTypeOverride = visualTypeOverride == PetVisualType.DEFAULT ? null : visualTypeOverride;
        this.mobTypeOverride = normalize(mobTypeOverride);
        this.skullSourceOverride = normalize(skullSourceOverride);
        this.skullPlayerOverride = normalize(skullPlayerOverride);
        if (skillLevels != null) {
            skillLevels.forEach((type, level) -> {
                // Skips null keys, null levels and levels of 0 or below; for example {A=2, B=0}
                // keeps only A=2.
                if (type != null && level != null && level > 0) this.skillLevels.put(type, level);
            });
        }
        addNormalized(this.unlockedCosmetics, unlockedCosmetics);
        addNormalized(this.unlockedAppearances, unlockedAppearances);
        this.activeCosmetic = normalizeId(activeCosmetic);
        // A null or blank cosmetic id becomes "none", so activeCosmetic is never blank.
        if (this.activeCosmetic.isBlank()) this.activeCosmetic = "none";
        this.expeditionId = normalizeId(expeditionId);
        this.expeditionStartedAt = Math.max(0L, expeditionStartedAt);
        this.expeditionEndsAt = Math.max(0L, expeditionEndsAt);
        this.expeditionStartedBy = expeditionStartedBy;
        // Example: an id of " Mine " becomes "mine", but with an end time of 0 there is no data,
        // so the status is forced to NONE even if ACTIVE was passed.
        boolean hasExpeditionData = !this.expeditionId.isBlank() && this.expeditionEndsAt > 0L;
        this.expeditionStatus = expeditionStatus == null ? PetExpeditionStatus.parse("", hasExpeditionData) : expeditionStatus;
        // Sem id ou fim válidos não há expedição; com dados válidos, NONE passa a ACTIVE.
        if (!hasExpeditionData) this.expeditionStatus = PetExpeditionStatus.NONE;
        else if (this.expeditionStatus == PetExpeditionStatus.NONE) this.expeditionStatus = PetExpeditionStatus.ACTIVE;
        this.expeditionsCompleted = Math.max(0L, expeditionsCompleted);
        this.lastExpeditionReward = normalize(lastExpeditionReward);
        // Only a freshly generated id marks the state dirty; states built with an existing id
        // start clean.
        if (petUuid == null) this.dirty = true;
    }

    /**
     * Bounds need values to 0..100; for example 150 becomes 100 and -5 becomes 0.
     */
    private static int clamp(int value) {
        return Math.max(0, Math.min(100, value));
    }

    /**
     * Turns null into "", so the string fields built with it are never null.
     */
    private static String normalize(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Locale.ROOT keeps lowercasing independent of the default locale, for example the Turkish
     * dotted and dotless i.
     */
    private static String normalizeId(String value) {
        return normalize(value).toLowerCase(java.util.Locale.ROOT);
    }

    /**
     * A null collection adds nothing, and null or blank entries are skipped; duplicates collapse
     * after normalizing, so [" Hat", "hat"] yields {"hat"}.
     */
    private static void addNormalized(Set<String> target, Collection<String> values) {
        if (values == null) return;
        for (String value : values) {
            String normalized = normalizeId(value);
            if (!normalized.isBlank()) target.add(normalized);
        }
    }

    public UUID islandId() {
        return this.islandId;
    }

    public UUID petUuid() {
        return this.petUuid;
    }

    public PetMode mode() {
        return this.mode;
    }

    public int hunger() {
        return this.hunger;
    }

    public int happiness() {
        return this.happiness;
    }

    public String customName() {
        return this.customName;
    }

    public UUID followTarget() {
        return this.followTarget;
    }

    public LocationData stayLocation() {
        return this.stayLocation;
    }

    public long lastDecayAt() {
        return this.lastDecayAt;
    }

    public long lastPetAt() {
        return this.lastPetAt;
    }

    public long experience() {
        return this.experience;
    }

    public long foodsEaten() {
        return this.foodsEaten;
    }

    public long petsReceived() {
        return this.petsReceived;
    }

    public PetVisualType visualTypeOverride() {
        return this.visualTypeOverride;
    }

    public String mobTypeOverride() {
        return this.mobTypeOverride;
    }

    public String skullSourceOverride() {
        return this.skullSourceOverride;
    }

    public String skullPlayerOverride() {
        return this.skullPlayerOverride;
    }

    /**
     * True when any one of the four overrides is set; resetAppearance makes it false again.
     */
    public boolean customizedAppearance() {
        return this.visualTypeOverride != null
            || !this.mobTypeOverride.isBlank()
            || !this.skullSourceOverride.isBlank()
            || !this.skullPlayerOverride.isBlank();
    }

    public boolean dirty() {
        return this.dirty;
    }

    /**
     * A null player id always counts as not hidden.
     */
    public boolean isVisualHidden(UUID playerId) {
        return playerId != null && this.hiddenViewers.contains(playerId);
    }

    public Set<UUID> hiddenViewers() {
        // Set.copyOf returns an unmodifiable copy, so callers cannot change the internal set.
        return Set.copyOf(this.hiddenViewers);
    }

    public java.util.Map<PetSkillType, Integer> skillLevels() { return java.util.Map.copyOf(this.skillLevels); }
    /**
     * A null type or an absent type reads as 0.
     */
    public int skillLevel(PetSkillType type) { return type == null ? 0 : this.skillLevels.getOrDefault(type, 0); }
    /**
     * Sums the stored levels; for example levels 2 and 3 give 5.
     */
    public int spentSkillPoints() { return this.skillLevels.values().stream().mapToInt(Integer::intValue).sum(); }
    public Set<String> unlockedCosmetics() { return Set.copyOf(this.unlockedCosmetics); }
    public Set<String> unlockedAppearances() { return Set.copyOf(this.unlockedAppearances); }
    public String activeCosmetic() { return this.activeCosmetic; }
    public String expeditionId() { return this.expeditionId; }
    public long expeditionStartedAt() { return this.expeditionStartedAt; }
    public long expeditionEndsAt() { return this.expeditionEndsAt; }
    public UUID expeditionStartedBy() { return this.expeditionStartedBy; }
    public PetExpeditionStatus expeditionStatus() { return this.expeditionStatus; }
    public long expeditionsCompleted() { return this.expeditionsCompleted; }
    public String lastExpeditionReward() { return this.lastExpeditionReward; }

    // Qualquer status diferente de NONE, com id e fim válidos, ocupa o pet.
    public boolean hasActiveExpedition() {
        // Checking the id and end time as well as the status guards against states where
        // setExpeditionEndsAt has set the end to 0.
        return this.expeditionStatus != PetExpeditionStatus.NONE
            && !this.expeditionId.isBlank()
            && this.expeditionEndsAt > 0L;
    }

    /**
     * Only ACTIVE counts, so an expedition in a claim is never ready again; for example endsAt
     * 1000 with now 1000 is ready.
     */
    public boolean expeditionReady(long now) {
        return this.expeditionStatus == PetExpeditionStatus.ACTIVE
            && hasActiveExpedition()
            && now >= this.expeditionEndsAt;
    }

    /**
     * True from beginExpeditionClaim until the expedition is cleared or rolled back to ACTIVE.
     */
    public boolean expeditionClaimInProgress() {
        return this.expeditionStatus == PetExpeditionStatus.CLAIMING
            || this.expeditionStatus == PetExpeditionStatus.REWARDS_PERSISTED;
    }

    public void setMode(PetMode mode) {
        // A null mode falls back to FOLLOW, as in the constructor.
        this.mode = mode == null ? PetMode.FOLLOW : mode;
        this.dirty = true;
    }

    public void setHunger(int hunger) {
        this.hunger = clamp(hunger);
        this.dirty = true;
    }

    public void setHappiness(int happiness) {
        this.happiness = clamp(happiness);
        this.dirty = true;
    }

    public void setCustomName(String customName) {
        this.customName = normalize(customName);
        this.dirty = true;
    }

    public void setFollowTarget(UUID followTarget) {
        this.followTarget = followTarget;
        this.dirty = true;
    }

    public void setStayLocation(LocationData stayLocation) {
        this.stayLocation = stayLocation;
        this.dirty = true;
    }

    public void setLastDecayAt(long lastDecayAt) {
        this.lastDecayAt = Math.max(0L, lastDecayAt);
        this.dirty = true;
    }

    public void setLastPetAt(long lastPetAt) {
        this.lastPetAt = Math.max(0L, lastPetAt);
        this.dirty = true;
    }

    public void addExperience(long amount) {
        // Amounts of zero or below return without setting dirty.
        if (amount <= 0) return;
        // safeAdd saturates at Long.MAX_VALUE instead of wrapping to a negative value.
        this.experience = safeAdd(this.experience, amount);
        this.dirty = true;
    }

    public void setExperience(long value) {
        // Floors the value at zero, unlike addExperience, which only increases it.
        this.experience = Math.max(0L, value);
        this.dirty = true;
    }

    public void incrementFoodsEaten() {
        this.foodsEaten = safeAdd(this.foodsEaten, 1L);
        this.dirty = true;
    }

    public void incrementPetsReceived() {
        this.petsReceived = safeAdd(this.petsReceived, 1L);
        this.dirty = true;
    }

    /**
     * A level of 0 or below removes the entry, which keeps the map free of non-positive levels;
     * dirty is set even when nothing changes.
     */
    public void setSkillLevel(PetSkillType type, int level) { if (type == null) return; if (level <= 0) this.skillLevels.remove(type); else this.skillLevels.put(type, level); this.dirty = true; }
    /**
     * Sets dirty only when there were levels to clear.
     */
    public void resetSkills() { if (!this.skillLevels.isEmpty()) { this.skillLevels.clear(); this.dirty = true; } }
    /**
     * Returns true only when the normalized id was newly added; a blank id returns false, and
     * unlockAppearance below works the same way.
     */
    public boolean unlockCosmetic(String id) { String n = normalizeId(id); if (n.isBlank()) return false; boolean changed = this.unlockedCosmetics.add(n); if (changed) this.dirty = true; return changed; }
    public boolean unlockAppearance(String id) { String n = normalizeId(id); if (n.isBlank()) return false; boolean changed = this.unlockedAppearances.add(n); if (changed) this.dirty = true; return changed; }
    /**
     * The id is normalized first, so " HAT " matches a stored "hat"; hasAppearance matches the
     * same way.
     */
    public boolean hasCosmetic(String id) { return this.unlockedCosmetics.contains(normalizeId(id)); }
    public boolean hasAppearance(String id) { return this.unlockedAppearances.contains(normalizeId(id)); }
    /**
     * Replaces the unlocks with the defaults, and the active cosmetic falls back to "none" when
     * the defaults do not contain it.
     */
    public void resetCosmeticCollection(Collection<String> defaults) { this.unlockedCosmetics.clear(); addNormalized(this.unlockedCosmetics, defaults); if (!this.unlockedCosmetics.contains(this.activeCosmetic)) this.activeCosmetic = "none"; this.dirty = true; }
    /**
     * No active appearance is tracked, so only the set is replaced.
     */
    public void resetAppearanceCollection(Collection<String> defaults) { this.unlockedAppearances.clear(); addNormalized(this.unlockedAppearances, defaults); this.dirty = true; }
    public void setActiveCosmetic(String id) { this.activeCosmetic = normalizeId(id); if (this.activeCosmetic.isBlank()) this.activeCosmetic = "none"; this.dirty = true; }
    /**
     * Replaces any current expedition without checking its status. The end is raised to at least
     * the start, so startedAt 500 with endsAt 200 gives 500. The status becomes ACTIVE only if the
     * id is non-blank and the end is above zero.
     */
    public void startExpedition(String id, long startedAt, long endsAt, UUID startedBy) { this.expeditionId = normalizeId(id); this.expeditionStartedAt = Math.max(0L, startedAt); this.expeditionEndsAt = Math.max(this.expeditionStartedAt, endsAt); this.expeditionStartedBy = startedBy; this.expeditionStatus = !this.expeditionId.isBlank() && this.expeditionEndsAt > 0L ? PetExpeditionStatus.ACTIVE : PetExpeditionStatus.NONE; this.dirty = true; }
    /**
     * Returns false unless the status is ACTIVE with valid data, so a second call while CLAIMING
     * fails and only one claim can start.
     */
    public boolean beginExpeditionClaim() { if (this.expeditionStatus != PetExpeditionStatus.ACTIVE || !hasActiveExpedition()) return false; this.expeditionStatus = PetExpeditionStatus.CLAIMING; this.dirty = true; return true; }
    /**
     * Rolls CLAIMING back to ACTIVE; any other status is left unchanged, including
     * REWARDS_PERSISTED.
     */
    public void restorePreparedExpeditionClaim() { if (this.expeditionStatus == PetExpeditionStatus.CLAIMING && hasActiveExpedition()) { this.expeditionStatus = PetExpeditionStatus.ACTIVE; this.dirty = true; } }
    // Marca recompensa já persistida.
    public void markExpeditionRewardsPersisted(String rewardSummary) { if (!hasActiveExpedition()) return; this.lastExpeditionReward = normalize(rewardSummary); this.expeditionStatus = PetExpeditionStatus.REWARDS_PERSISTED; this.dirty = true; }
    /**
     * Package-private. Restores experience, unlocks and the last reward from a snapshot and puts a
     * valid expedition back into CLAIMING. Skill levels and the active cosmetic are left
     * unchanged.
     */
    void restoreClaimRewardState(long previousExperience, Collection<String> previousCosmetics, Collection<String> previousAppearances, String previousReward) { this.experience = Math.max(0L, previousExperience); this.unlockedCosmetics.clear(); this.unlockedAppearances.clear(); addNormalized(this.unlockedCosmetics, previousCosmetics); addNormalized(this.unlockedAppearances, previousAppearances); this.lastExpeditionReward = normalize(previousReward); if (hasActiveExpedition()) this.expeditionStatus = PetExpeditionStatus.CLAIMING; this.dirty = true; }
    /**
     * Leaves expeditionsCompleted and lastExpeditionReward unchanged, so the history survives.
     */
    public void clearExpedition() { this.expeditionId = ""; this.expeditionStartedAt = 0L; this.expeditionEndsAt = 0L; this.expeditionStartedBy = null; this.expeditionStatus = PetExpeditionStatus.NONE; this.dirty = true; }
    /**
     * Counts the completion, records the reward, then clears the expedition and marks the state
     * dirty.
     */
    public void finishExpedition(String rewardSummary) { this.expeditionsCompleted = safeAdd(this.expeditionsCompleted, 1L); this.lastExpeditionReward = normalize(rewardSummary); clearExpedition(); }
    /**
     * Leaves the status as it is; an end of 0 makes hasActiveExpedition false while the status
     * stays.
     */
    public void setExpeditionEndsAt(long endsAt) { this.expeditionEndsAt = Math.max(0L, endsAt); this.dirty = true; }
    /**
     * Wipes progression: experience, skills, unlocks, the active cosmetic and the expedition
     * history. Needs, name, appearance overrides, hidden viewers and the food and pet counters are
     * kept.
     */
    public void resetEvolution(Collection<String> defaultCosmetics, Collection<String> defaultAppearances) { this.experience = 0L; this.skillLevels.clear(); this.activeCosmetic = "none"; this.unlockedCosmetics.clear(); this.unlockedAppearances.clear(); addNormalized(this.unlockedCosmetics, defaultCosmetics); addNormalized(this.unlockedAppearances, defaultAppearances); clearExpedition(); this.expeditionsCompleted = 0L; this.lastExpeditionReward = ""; this.dirty = true; }
    public void setVisualTypeOverride(PetVisualType type) {
        // Null and DEFAULT both clear the override.
        this.visualTypeOverride = type == null || type == PetVisualType.DEFAULT ? null : type;
        this.dirty = true;
    }

    public void setMobTypeOverride(String mobType) {
        this.mobTypeOverride = normalize(mobType);
        this.dirty = true;
    }

    public void setSkullSourceOverride(String source) {
        this.skullSourceOverride = normalize(source);
        // A non-blank source clears the player override, so at most one skull override set through
        // these setters is active; a blank source leaves the player override unchanged.
        if (!this.skullSourceOverride.isBlank()) {
            this.skullPlayerOverride = "";
        }
        this.dirty = true;
    }

    public void setSkullPlayerOverride(String playerName) {
        this.skullPlayerOverride = normalize(playerName);
        // The mirror of setSkullSourceOverride: a non-blank player name clears the source
        // override.
        if (!this.skullPlayerOverride.isBlank()) {
            this.skullSourceOverride = "";
        }
        this.dirty = true;
    }

    /**
     * Clears all four overrides, so customizedAppearance becomes false.
     */
    public void resetAppearance() {
        this.visualTypeOverride = null;
        this.mobTypeOverride = "";
        this.skullSourceOverride = "";
        this.skullPlayerOverride = "";
        this.dirty = true;
    }

    public boolean setVisualHidden(UUID playerId, boolean hidden) {
        if (playerId == null) {
            return false;
        }
        // Set.add and Set.remove report whether the set changed, so repeated calls with the same
        // arguments return false.
        boolean changed = hidden ? this.hiddenViewers.add(playerId) : this.hiddenViewers.remove(playerId);
        // Dirty is set only on a real change, which avoids saving after no-op toggles.
        if (changed) {
            this.dirty = true;
        }
        return changed;
    }

    public void clearDirty() {
        // Also clears a flag set by changes made since the state was last saved.
        this.dirty = false;
    }

    public void markDirty() {
        this.dirty = true;
    }

    /**
     * Non-positive amounts leave the value unchanged. Otherwise the sum saturates: value
     * Long.MAX_VALUE-1 plus amount 5 gives Long.MAX_VALUE.
     */
    private static long safeAdd(long value, long amount) {
        if (amount <= 0) return value;
        return value > Long.MAX_VALUE - amount ? Long.MAX_VALUE : value + amount;
    }
}
