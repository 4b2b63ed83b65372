/*
 * Holds one island's season score: a total, per-category totals under trimmed lowercase ids, the
 * set of placement keys already rewarded, and the latest update time. The constructors sanitize
 * persisted input by clamping negatives, dropping blank or non-positive categories and skipping
 * blank keys. `add` raises both the total and the category with saturating arithmetic.
 * `registerPlacement` scores each key once, up to a cap, and every mutator moves `updatedAt`
 * forward only.
 */
package br.com.bravotia.p_ilhas.season;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** Mutable progress for one island inside the current season. */
public final class SeasonProgress {

    private final UUID islandId;
    private long points;
    /**
     * Only positive values under non-blank normalized ids are kept here.
     */
    private final Map<String, Long> categories = new LinkedHashMap<>();
    /** Stable keys of blocks already scored this season (see {@link #registerPlacement}). */
    private final Set<String> rewardedPlacements = new LinkedHashSet<>();
    private long updatedAt;

    public SeasonProgress(UUID islandId) {
        this(islandId, 0L, Map.of(), Set.of(), 0L);
    }

    public SeasonProgress(UUID islandId, long points, Map<String, Long> categories, long updatedAt) {
        this(islandId, points, categories, Set.of(), updatedAt);
    }

    public SeasonProgress(UUID islandId, long points, Map<String, Long> categories,
                          Collection<String> rewardedPlacements, long updatedAt) {
        this.islandId = islandId;
        this.points = Math.max(0, points);
        if (categories != null) {
            categories.forEach((category, value) -> {
                String id = normalize(category);
                // Two source keys that normalize to the same id, such as " Mining" and "mining",
                // collapse into one entry, and the value iterated later wins.
                if (!id.isBlank() && value != null && value > 0) {
                    this.categories.put(id, value);
                }
            });
        }
        if (rewardedPlacements != null) {
            for (String key : rewardedPlacements) {
                if (key != null && !key.isBlank()) this.rewardedPlacements.add(key);
            }
        }
        this.updatedAt = Math.max(0, updatedAt);
    }

    public UUID islandId() { return islandId; }
    public long points() { return points; }
    /**
     * These return copies, so callers cannot change the progress through the returned collections.
     */
    public Map<String, Long> categories() { return Map.copyOf(categories); }
    /** Stable placement keys currently scored (counts against the configured cap). */
    public Set<String> rewardedPlacements() { return Set.copyOf(rewardedPlacements); }
    public long category(String id) { return categories.getOrDefault(normalize(id), 0L); }
    public long updatedAt() { return updatedAt; }

    public long add(String category, long amount, long now) {
        // A non-positive amount changes nothing, including `updatedAt`.
        if (amount <= 0) return points;
        points = safeAdd(points, amount);
        String id = normalize(category);
        // A blank category still raises the total, so the category sums can be lower than
        // `points`.
        if (!id.isBlank()) {
            categories.put(id, safeAdd(categories.getOrDefault(id, 0L), amount));
        }
        // Using the max keeps the timestamp from moving backward when `now` is older than the
        // stored value.
        updatedAt = Math.max(updatedAt, now);
        return points;
    }

    /**
     * Records a stable placement key for scoring. Returns false when the key was
     * already rewarded this season, or the island reached the configured cap.
     */
    public boolean registerPlacement(String key, int limit, long now) {
        // The cap is checked before the duplicate test. With a limit of 3 and 3 stored keys, even
        // an already stored key returns false.
        if (key == null || key.isBlank() || limit <= 0 || rewardedPlacements.size() >= limit) {
            return false;
        }
        boolean added = rewardedPlacements.add(key);
        if (added) updatedAt = Math.max(updatedAt, now);
        return added;
    }

    /**
     * Only the total is replaced, and the category totals are left as they were.
     */
    public void setPoints(long points, long now) {
        this.points = Math.max(0, points);
        updatedAt = Math.max(updatedAt, now);
    }

    private static String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    private static long safeAdd(long left, long right) {
        // Addition saturates at Long.MAX_VALUE, so MAX − 5 plus 10 gives MAX. A sum below zero is
        // clamped to 0.
        if (right > 0 && left > Long.MAX_VALUE - right) return Long.MAX_VALUE;
        return Math.max(0, left + right);
    }
}
