/*
 * Grants island XP from several sources and keeps per-island progression state, so that repeatable
 * goals, one-off rewards and block-score milestones are counted correctly. reload reads
 * progression.yml into goal lists, rank tables and sorted milestones; load then restores stored
 * states for islands that still exist. recordActivity feeds the daily and weekly goal counters,
 * while the on* methods and awardOnce handle fixed rewards. Every path ends in applyXp, which adds
 * XP and notifies online members. State changes mark the island in a dirty set that a repeating
 * task flushes asynchronously; state-backed awards also save the island with a state copy at once,
 * and shutdown writes what remains synchronously.
 */
package br.com.bravotia.p_ilhas.progression;

import br.com.bravotia.p_ilhas.P_Ilhas;
import br.com.bravotia.p_ilhas.island.Island;
import br.com.bravotia.p_ilhas.season.SeasonActionType;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.WeekFields;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

public final class IslandProgressionService {

    private final P_Ilhas plugin;
    /**
     * Per island, state is keyed by strings such as "goal:daily:<ID>", "milestone:block_score" or
     * "once:<key>". Each value holds a period key, a progress count and an awarded count.
     */
    private final Map<UUID, Map<String, ProgressionState>> states
            = new ConcurrentHashMap<>();
    /**
     * Islands whose state changed since the last write. Flushes take ids out and put them back
     * when a write fails.
     */
    private final Set<UUID> dirty = ConcurrentHashMap.newKeySet();

    /**
     * Goals grouped by upper-cased action id; one id can carry both a daily and a weekly goal.
     */
    private final Map<String, List<ProgressionGoal>> goals = new LinkedHashMap<>();

    /**
     * Sorted by ascending score after each reload, which checkBlockScoreMilestones relies on to
     * end with the highest milestone reached.
     */
    private final List<BlockMilestone> blockMilestones = new ArrayList<>();

    /**
     * Rank to XP; ranks missing from the map earn nothing.
     */
    private final Map<Integer, Long> globalEventRankXp = new HashMap<>();

    private final Map<Integer, Long> seasonRankXp = new HashMap<>();

    /**
     * Sets the day and week boundaries of goal periods.
     */
    private ZoneId zoneId = ZoneId.systemDefault();

    private boolean enabled;

    private long invasionKillXp;
    private long invasionCompleteXp;
    private long upgradeXp;

    private boolean notifyXpRewards;
    private boolean notifyLevelUp;
    private long minimumXpNotification;

    private BukkitTask flushTask;

    public IslandProgressionService(P_Ilhas plugin) {
        this.plugin = plugin;
    }

    /**
     * reload runs first so settings are in place. Stored state for island ids the island manager
     * no longer knows is dropped before it replaces the in-memory map.
     */
    public void load() {
        reload();

        states.clear();
        Map<UUID, Map<String, ProgressionState>> loaded =
                plugin.getStorageService().loadProgressionStates();
        loaded.keySet().removeIf(id -> plugin.getIslandManager()
                .getIsland(id).isEmpty());

        states.putAll(loaded);
        // reload already started the flush task; this call cancels it and starts a new one.
        startFlushTask();
    }

    public void reload() {
        YamlConfiguration config = plugin.getConfigService()
                .get("progression.yml");

        enabled = config.getBoolean("settings.enabled", true);
        notifyXpRewards = config.getBoolean(
                "settings.notifications.xp_rewards",
                true
        );
        notifyLevelUp = config.getBoolean(
                "settings.notifications.level_up",
                true
        );
        minimumXpNotification = nonNegative(config.getLong(
                "settings.notifications.minimum_xp",
                20
        ));

        // An unknown or malformed zone id falls back to the system zone with a warning instead of
        // failing the reload.
        try {
            zoneId = ZoneId.of(config.getString(
                    "settings.timezone",
                    ZoneId.systemDefault().getId()
            ));
        } catch (Exception ignored) {
            zoneId = ZoneId.systemDefault();
            plugin.getLogger().warning(
                    "Timezone inválido em progression.yml; usando "
                            + zoneId.getId() + "."
            );
        }

        // Goals are rebuilt from scratch so removed entries disappear; stored progress states are
        // left as they are.
        goals.clear();
        loadGoals(config, "goals.daily", ProgressionPeriod.DAILY);
        loadGoals(config, "goals.weekly", ProgressionPeriod.WEEKLY);

        invasionKillXp = nonNegative(config.getLong(
                "sources.invasion.kill_xp",
                1
        ));
        invasionCompleteXp = nonNegative(config.getLong(
                "sources.invasion.complete_xp",
                150
        ));
        upgradeXp = nonNegative(config.getLong(
                "sources.upgrade.level_bought_xp",
                75
        ));

        loadRankMap(
                config.getConfigurationSection(
                        "sources.global_event.rank_xp"
                ),
                globalEventRankXp
        );

        loadRankMap(
                config.getConfigurationSection(
                        "sources.season.rank_xp"
                ),
                seasonRankXp
        );

        // Keys are scores, so "5000: 200" means reaching score 5000 pays 200 XP. Non-numeric keys,
        // non-positive scores and zero XP are skipped.
        blockMilestones.clear();
        ConfigurationSection milestoneSection =
                config.getConfigurationSection(
                        "sources.block_score.milestones"
                );

        if (milestoneSection != null) {
            for (String key : milestoneSection.getKeys(false)) {
                long score;

                try {
                    score = Long.parseLong(key);
                } catch (NumberFormatException ignored) {
                    continue;
                }

                long xp = nonNegative(
                        milestoneSection.getLong(key, 0)
                );

                if (score > 0L && xp > 0L) {
                    blockMilestones.add(new BlockMilestone(score, xp));
                }
            }

            blockMilestones.sort(
                    Comparator.comparingLong(BlockMilestone::score)
            );
        }

        // Restarting here keeps repeated reloads from stacking flush tasks.
        startFlushTask();
    }

    private void loadGoals(
            YamlConfiguration config,
            String path,
            ProgressionPeriod period
    ) {
        ConfigurationSection section = config.getConfigurationSection(path);

        if (section == null) {
            return;
        }

        for (String id : section.getKeys(false)) {
            ConfigurationSection goal = section.getConfigurationSection(id);

            // Entries without a subsection, or with enabled set to false, are skipped; a missing
            // enabled flag counts as on.
            if (goal == null || !goal.getBoolean("enabled", true)) {
                continue;
            }

            // ProgressionGoal clamps every to at least 1 and xp and max_rewards to at least 0.
            // Goals left with 0 XP are dropped below.
            ProgressionGoal parsed = new ProgressionGoal(
                    id.toUpperCase(Locale.ROOT),
                    period,
                    goal.getLong("every", 1),
                    goal.getLong("xp", 0),
                    goal.getInt("max_rewards", 0)
            );

            if (parsed.xp() > 0L) {
                goals.computeIfAbsent(parsed.id(), unused -> new ArrayList<>())
                        .add(parsed);
            }
        }
    }

    private void loadRankMap(
            ConfigurationSection section,
            Map<Integer, Long> target
    ) {
        // Cleared first so ranks removed from config stop paying out.
        target.clear();

        if (section == null) {
            return;
        }

        for (String key : section.getKeys(false)) {
            try {
                int rank = Integer.parseInt(key);
                long xp = nonNegative(section.getLong(key, 0));

                // Non-numeric keys throw and are swallowed by the catch; ranks below 1 and zero XP
                // are left out.
                if (rank > 0 && xp > 0L) {
                    target.put(rank, xp);
                }
            } catch (NumberFormatException ignored) {
            }
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void recordActivity(
            Island island,
            SeasonActionType actionType,
            long amount
    ) {
        if (actionType == null) {
            return;
        }

        recordActivity(
                island,
                actionType.name(),
                amount
        );
    }

    public void recordActivity(
            Island island,
            String actionTypeId,
            long amount
    ) {
        // Ignores disabled progression, islands that are not ready and non-positive amounts. The
        // goal lookup upper-cases the id, so matching ignores case.
        if (!enabled || island == null || !island.isReady()
                || actionTypeId == null || amount <= 0L) {
            return;
        }

        List<ProgressionGoal> configured =
                goals.get(actionTypeId.toUpperCase(Locale.ROOT));

        if (configured == null || configured.isEmpty()) {
            return;
        }

        for (ProgressionGoal goal : configured) {
            applyGoal(
                    island,
                    goal,
                    amount
            );
        }
    }

    private void applyGoal(
            Island island,
            ProgressionGoal goal,
            long amount
    ) {
        // Derived from today's date in the configured zone, so a new day or week yields a
        // different key.
        String periodKey = periodKey(goal.period());

        String key = "goal:"
                + goal.period().name().toLowerCase(Locale.ROOT)
                + ":"
                + goal.id();

        Map<String, ProgressionState> byIsland =
                states.computeIfAbsent(
                        island.getId(),
                        unused -> new ConcurrentHashMap<>()
                );

        ProgressionState state = byIsland.get(key);

        // A missing state, or one from an earlier period, starts over at zero, resetting both
        // progress and the reward count each period.
        if (state == null || !state.periodKey().equals(periodKey)) {
            state = new ProgressionState(periodKey, 0L, 0L);
        }

        // Progress keeps growing past the reward cap, so the stored count reflects the whole
        // period's activity.
        long nextProgress = safeAdd(
                state.progress(),
                amount
        );

        // Example with every 100, xp 10, max_rewards 3: stored progress 250 with 2 awarded, plus
        // 80, gives 330 and 3 groups. That allows min(3, 3) = 3, so 1 group and 10 XP are paid. A
        // later 200 gives 530 and 5 groups, but the cap holds at 3, so nothing more is paid.
        long completedGroups = nextProgress / goal.every();

        // max_rewards 0 means no cap.
        long maximumAwards = goal.maxRewards() <= 0
                ? Long.MAX_VALUE
                : goal.maxRewards();

        long awardsAllowedNow = Math.min(
                completedGroups,
                maximumAwards
        );

        long awardedAlready = state.awarded();

        long groupsToAward = Math.max(
                0L,
                awardsAllowedNow - awardedAlready
        );

        long totalXp = safeMultiply(
                groupsToAward,
                goal.xp()
        );

        ProgressionState updated = new ProgressionState(
                periodKey,
                nextProgress,
                safeAdd(awardedAlready, groupsToAward)
        );

        // The state is stored before the XP is applied, so awardXpWithState saves the new counts
        // together with the island.
        byIsland.put(
                key,
                updated
        );

        // Marked dirty even when no XP is due, since the progress changed.
        dirty.add(island.getId());

        if (totalXp > 0L) {
            awardXpWithState(
                    island,
                    totalXp,
                    "goal_" + goal.period()
                            .name()
                            .toLowerCase(Locale.ROOT)
            );
        }
    }

    /**
     * Flat XP per kill, saved through the plain island save without touching progression state.
     */
    public void onInvasionKill(Island island) {
        if (!enabled || invasionKillXp <= 0L) {
            return;
        }

        awardXp(
                island,
                invasionKillXp,
                "invasion_kill"
        );
    }

    public void onInvasionComplete(
            Island island,
            String invasionUniqueId
    ) {
        if (!enabled || invasionCompleteXp <= 0L) {
            return;
        }

        // Routed through awardOnce, keyed by the invasion id, so repeated completion calls for one
        // invasion pay once.
        awardOnce(
                island,
                "invasion:" + invasionUniqueId,
                invasionCompleteXp,
                "invasion_complete"
        );
    }

    public void onUpgradeBought(Island island) {
        if (!enabled || upgradeXp <= 0L) {
            return;
        }

        // Upgrade XP forces an asynchronous island save, whose failure is only logged.
        awardXp(
                island,
                upgradeXp,
                "upgrade",
                true
        );
    }

    public void onGlobalEventRank(
            Island island,
            int rank,
            String eventUniqueId
    ) {
        long xp = globalEventRankXp.getOrDefault(rank, 0L);

        if (!enabled || xp <= 0L) {
            return;
        }

        // The key joins event id and rank, so each rank of an event pays one time per island.
        awardOnce(
                island,
                "global_event:" + eventUniqueId + ":" + rank,
                xp,
                "global_event_rank_" + rank
        );
    }

    public void onSeasonRank(
            Island island,
            int rank,
            String seasonUniqueId
    ) {
        long xp = seasonRankXp.getOrDefault(rank, 0L);

        if (!enabled || xp <= 0L) {
            return;
        }

        awardOnce(
                island,
                "season:" + seasonUniqueId + ":" + rank,
                xp,
                "season_rank_" + rank
        );
    }

    public void checkBlockScoreMilestones(
            Island island,
            long totalScore
    ) {
        if (!enabled || island == null || totalScore <= 0L
                || blockMilestones.isEmpty()) {
            return;
        }

        // A single call pays every milestone crossed since the last claim.
        String stateKey = "milestone:block_score";

        Map<String, ProgressionState> byIsland =
                states.computeIfAbsent(
                        island.getId(),
                        unused -> new ConcurrentHashMap<>()
                );

        ProgressionState current =
                byIsland.getOrDefault(
                        stateKey,
                        new ProgressionState(
                                "permanent",
                                0L,
                                0L
                        )
                );

        // progress holds the score of the highest milestone already paid, and awarded holds the
        // running XP total from milestones.
        long highestClaimed = current.progress();

        long xpToAward = 0L;

        long nextHighest = highestClaimed;

        // Example with milestones 1000:50, 5000:200 and 10000:500, highest claimed 1000 and total
        // score 7000: only 5000 qualifies. So 200 XP is paid and 5000 becomes the new highest. A
        // later drop in score never takes XP back.
        for (BlockMilestone milestone : blockMilestones) {
            if (milestone.score() <= highestClaimed
                    || milestone.score() > totalScore) {
                continue;
            }

            xpToAward = safeAdd(
                    xpToAward,
                    milestone.xp()
            );

            nextHighest = milestone.score();
        }

        // No milestone in range means nothing to store or save.
        if (nextHighest == highestClaimed) {
            return;
        }

        byIsland.put(
                stateKey,
                new ProgressionState(
                        "permanent",
                        nextHighest,
                        safeAdd(current.awarded(), xpToAward)
                )
        );

        dirty.add(island.getId());

        if (xpToAward > 0L) {
            awardXpWithState(
                    island,
                    xpToAward,
                    "block_score_milestone"
            );
        }
    }

    public void awardOnce(
            Island island,
            String uniqueKey,
            long xp,
            String source
    ) {
        if (!enabled || island == null || uniqueKey == null
                || uniqueKey.isBlank() || xp <= 0L) {
            return;
        }

        // Lower-casing makes keys ignore case. Once the key is present, the reward is not paid
        // again for this island as long as its state is saved and loaded back.
        String key = "once:" + uniqueKey.toLowerCase(Locale.ROOT);

        Map<String, ProgressionState> byIsland =
                states.computeIfAbsent(
                        island.getId(),
                        unused -> new ConcurrentHashMap<>()
                );

        if (byIsland.containsKey(key)) {
            return;
        }

        // The marker is recorded before XP is applied, so the save in awardXpWithState includes
        // it.
        byIsland.put(
                key,
                new ProgressionState(
                        "permanent",
                        1L,
                        xp
                )
        );

        dirty.add(island.getId());

        awardXpWithState(
                island,
                xp,
                source
        );
    }

    public void awardXp(
            Island island,
            long xp,
            String source
    ) {
        awardXp(
                island,
                xp,
                source,
                false
        );
    }

    /**
     * Applies XP without progression state. forceSave picks an asynchronous save whose failure is
     * only logged; otherwise saveIsland is called with false.
     */
    private void awardXp(
            Island island,
            long xp,
            String source,
            boolean forceSave
    ) {
        if (!applyXp(
                island,
                xp,
                source
        )) {
            return;
        }

        if (forceSave) {
            plugin.getIslandManager()
                    .saveIslandAsync(island)
                    .whenComplete((ignored, failure) -> {
                        if (failure != null) {
                            plugin.getLogger().log(
                                    Level.WARNING,
                                    "Falha ao salvar XP imediato da ilha "
                                            + island.getId(),
                                    failure
                            );
                        }
                    });
        } else {
            plugin.getIslandManager().saveIsland(
                    island,
                    false
            );
        }
    }

    private void awardXpWithState(
            Island island,
            long xp,
            String source
    ) {
        if (!applyXp(
                island,
                xp,
                source
        )) {
            return;
        }

        // Copies the island's states so the save sees a fixed view while later awards keep editing
        // the live map.
        Map<String, ProgressionState> currentStates =
                states.get(island.getId());

        Map<String, ProgressionState> snapshot =
                currentStates == null
                        ? Map.of()
                        : new HashMap<>(currentStates);

        plugin.getStorageService()
                .saveIslandWithProgressionStates(
                        island,
                        snapshot
                )
                .whenComplete((saved, failure) -> {
                    // A failed or unconfirmed save re-marks the island dirty, so the periodic
                    // flush writes its progression states again.
                    if (failure != null
                            || !Boolean.TRUE.equals(saved)) {
                        dirty.add(island.getId());

                        String message =
                                "Falha ao salvar XP e estado de "
                                        + "progressao da ilha "
                                        + island.getId();

                        if (failure != null) {
                            plugin.getLogger().log(
                                    Level.WARNING,
                                    message,
                                    failure
                            );
                        } else {
                            plugin.getLogger().warning(message);
                        }
                    }
                });
    }

    /**
     * Reads the level before and after addXp to detect level-ups, and notifies only online
     * members. Returns false only when progression is off, the island is null or xp is not
     * positive, and callers then skip saving.
     */
    private boolean applyXp(
            Island island,
            long xp,
            String source
    ) {
        if (!enabled || island == null || xp <= 0L) {
            return false;
        }

        int oldLevel = island.getLevel();

        island.addXp(xp);

        int newLevel = island.getLevel();

        for (UUID memberId : island.getMembers()
                .keySet()) {
            Player member = Bukkit.getPlayer(memberId);

            if (member == null || !member.isOnline()) {
                continue;
            }

            // The XP message needs the toggle, at least minimum_xp XP and an existing language
            // key; with the default of 20, a 1 XP kill reward is silent.
            if (notifyXpRewards
                    && xp >= minimumXpNotification
                    && plugin.getLanguageService()
                    .has("progression.xp_received")) {
                plugin.getLanguageService().send(
                        member,
                        "progression.xp_received",
                        Map.of(
                                "xp",
                                String.valueOf(xp),
                                "source",
                                source == null ? "" : source,
                                "level",
                                String.valueOf(newLevel)
                        )
                );
            }

            // Sent once even for a jump of several levels, reporting both the old and the new
            // level.
            if (notifyLevelUp && newLevel > oldLevel
                    && plugin.getLanguageService()
                    .has("progression.level_up")) {
                plugin.getLanguageService().send(
                        member,
                        "progression.level_up",
                        Map.of(
                                "old_level",
                                String.valueOf(oldLevel),
                                "level",
                                String.valueOf(newLevel)
                        )
                );
            }
        }

        return true;
    }

    public void removeIsland(Island island) {
        if (island == null) {
            return;
        }

        // Clearing the dirty mark as well leaves no pending write for the removed island.
        states.remove(island.getId());
        dirty.remove(island.getId());
    }

    public Collection<ProgressionGoal> goals() {
        // Flattens all groups into one unmodifiable list, in the order ids were first added.
        return goals.values()
                .stream()
                .flatMap(List::stream)
                .toList();
    }

    /**
     * Takes dirty islands out of the set together with a copy of their state and writes them
     * asynchronously. On failure the ids go back into the set for the next run.
     */
    public void flushAsync() {
        Map<UUID, Map<String, ProgressionState>>
                snapshot = dirtySnapshot();

        if (snapshot.isEmpty()) {
            return;
        }

        plugin.getStorageService()
                .saveProgressionStates(snapshot)
                .whenComplete((ignored, failure) -> {
                    if (failure != null) {
                        dirty.addAll(snapshot.keySet());

                        plugin.getLogger().log(
                                Level.WARNING,
                                "Falha ao salvar progressão contínua.",
                                failure
                        );
                    }
                });
    }

    /**
     * Cancels the timer before the final synchronous write so it cannot start another flush. A
     * failure here is logged and not retried.
     */
    public void shutdown() {
        if (flushTask != null) {
            flushTask.cancel();
            flushTask = null;
        }

        Map<UUID, Map<String, ProgressionState>>
                snapshot = dirtySnapshot();

        if (snapshot.isEmpty()) {
            return;
        }

        try {
            plugin.getStorageService()
                    .saveProgressionStatesSync(snapshot);
        } catch (RuntimeException exception) {
            plugin.getLogger().log(
                    Level.SEVERE,
                    "Falha ao salvar progressão contínua no"
                            + " desligamento.",
                    exception
            );
        }
    }

    private void startFlushTask() {
        if (flushTask != null) {
            flushTask.cancel();
        }

        // Bukkit rejects scheduling for a disabled plugin, so no task is created then.
        if (!plugin.isEnabled()) {
            return;
        }

        // Runs on the main thread every 1200 ticks, about a minute at 20 ticks per second,
        // starting after one interval.
        flushTask = Bukkit.getScheduler().runTaskTimer(
                plugin,
                this::flushAsync,
                20L * 60L,
                20L * 60L
        );
    }

    private Map<UUID, Map<String, ProgressionState>> dirtySnapshot() {
        Map<UUID, Map<String, ProgressionState>>
                snapshot = new HashMap<>();

        // Iterates a copy because other threads can add ids while the snapshot is built. Dirty ids
        // with no state entry are not copied and stay in the set.
        for (UUID islandId : Set.copyOf(dirty)) {
            Map<String, ProgressionState> byIsland =
                    states.get(islandId);

            if (byIsland != null) {
                snapshot.put(
                        islandId,
                        new HashMap<>(byIsland)
                );
            }
        }

        // Only the ids that were copied are cleared.
        dirty.removeAll(snapshot.keySet());

        return snapshot;
    }

    private String periodKey(ProgressionPeriod period) {
        LocalDate today = LocalDate.now(zoneId);

        // Daily keys are the ISO local date in the configured zone.
        if (period == ProgressionPeriod.DAILY) {
            return today.toString();
        }

        // Monday-start weeks with at least four days in the first week follow ISO-8601 numbering.
        // The week-based year keeps late-December days of week 1 under the next year's key; for
        // example, week 7 renders as "<week-year>-W07".
        WeekFields weekFields = WeekFields.of(
                DayOfWeek.MONDAY,
                4
        );

        int weekYear = today.get(
                weekFields.weekBasedYear()
        );

        int week = today.get(
                weekFields.weekOfWeekBasedYear()
        );

        return weekYear
                + "-W"
                + String.format(
                Locale.ROOT,
                "%02d",
                week
        );
    }

    private long nonNegative(long value) {
        return Math.max(
                0L,
                value
        );
    }

    /**
     * Saturates at Long.MAX_VALUE instead of wrapping, so MAX_VALUE - 5 plus 10 gives MAX_VALUE.
     * Negative sums are clamped to 0.
     */
    private long safeAdd(
            long left,
            long right
    ) {
        if (right > 0L
                && left > Long.MAX_VALUE - right) {
            return Long.MAX_VALUE;
        }

        return Math.max(
                0L,
                left + right
        );
    }

    /**
     * Non-positive inputs give 0. Comparing left with MAX_VALUE / right before multiplying makes
     * overflowing products saturate at Long.MAX_VALUE.
     */
    private long safeMultiply(
            long left,
            long right
    ) {
        if (left <= 0L || right <= 0L) {
            return 0L;
        }

        if (left > Long.MAX_VALUE / right) {
            return Long.MAX_VALUE;
        }

        return left * right;
    }

    /**
     * A block-score threshold and the XP it pays once per island.
     */
    private record BlockMilestone(
            long score,
            long xp
    ) {
    }
}
