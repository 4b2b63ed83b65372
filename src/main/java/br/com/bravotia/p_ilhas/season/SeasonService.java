/*
 * Runs the seasonal competition layer for islands: per-island point totals and their ranking,
 * timed global events that tally contributions per island, per-island mob invasions fought in
 * waves, trophies, season and event history, and a durable queue of reward operations. load()
 * reads seasons.yml into definitions, restores saved state from the database runtime text or the
 * YAML file, repairs anything interrupted by a restart, then starts a once-per-second task whose
 * tick ends or auto-starts seasons and events, drives invasion waves and autosaves. Every state
 * change goes through markDirty, which bumps a version counter that saveNow and queueAsyncSave
 * compare through SeasonSavePolicy to decide whether the state is still unsaved. Rewards move
 * PENDING, INTERNAL_APPLIED, COMMANDS_RESERVED, COMPLETED, with a save between steps, so a restart
 * during console commands leaves the operation held for an administrator instead of running them
 * twice.
 */
package br.com.bravotia.p_ilhas.season;

import br.com.bravotia.p_ilhas.P_Ilhas;
import br.com.bravotia.p_ilhas.island.Island;
import br.com.bravotia.p_ilhas.util.BlockKey;
import br.com.bravotia.p_ilhas.util.TextUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitTask;

public final class SeasonService {
    /**
     * Written as the "schema" key at the top of every document that buildData produces.
     */
    private static final int DATA_SCHEMA = 3;
    /**
     * Used only by formatTimestamp; because the zone is the system default, shown dates follow the
     * server machine's clock zone, not each player's.
     */
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter
            .ofPattern("dd/MM/yyyy HH:mm")
            .withLocale(Locale.of("pt", "BR"))
            .withZone(ZoneId.systemDefault());

    private final P_Ilhas plugin;
    /**
     * Written after every successful save and read at load only when the database supplies no
     * runtime text.
     */
    private final File dataFile;
    private final SeasonSqlRepository sqlRepository;
    /**
     * Stamped into the persistent data of every spawned invasion mob; its presence is what marks
     * an entity as an invasion mob, and its value is the owning island id as text.
     */
    private final NamespacedKey invasionIslandKey;
    private final NamespacedKey invasionDefinitionKey;
    /**
     * Holds each mob group's damage multiplier, clamped to 0..100 when spawned and again when read
     * back by invasionDamageMultiplier.
     */
    private final NamespacedKey invasionDamageKey;
    /**
     * Island id to point progress; entries are created lazily through computeIfAbsent and the
     * whole map is cleared whenever a season starts or ends.
     */
    private final Map<UUID, SeasonProgress> progress = new ConcurrentHashMap<>();
    /**
     * Each island's list is stored immutable and replaced as a whole by awardTrophy, newest first,
     * capped at 200 entries.
     */
    private final Map<UUID, List<SeasonTrophy>> trophies = new ConcurrentHashMap<>();
    /**
     * Newest first; every access synchronizes on the list itself, and its length is kept at or
     * below historyLimit by trim.
     */
    private final List<SeasonHistoryEntry> history = new ArrayList<>();
    private final List<GlobalEventHistoryEntry> globalHistory = new ArrayList<>();
    /**
     * Keyed by normalized id, in the order the keys appear in seasons.yml; rebuilt on every
     * reload.
     */
    private final Map<String, GlobalEventDefinition> globalDefinitions = new LinkedHashMap<>();
    private final Map<String, InvasionDefinition> invasionDefinitions = new LinkedHashMap<>();
    /**
     * At most one running invasion per island, keyed by island id; a runtime stays here from start
     * until its reward is finalized, it is cancelled, or its island or definition disappears.
     */
    private final Map<UUID, InvasionRuntime> invasions = new ConcurrentHashMap<>();
    /**
     * Island id to definition id to the epoch millisecond before which that invasion cannot be
     * started again without the bypass permission.
     */
    private final Map<UUID, Map<String, Long>> invasionCooldowns = new ConcurrentHashMap<>();
    /**
     * Rank position to trophy id, filled only for positive positions that have a non-blank trophy
     * in the season ranking rewards.
     */
    private final Map<Integer, String> seasonTrophies = new LinkedHashMap<>();
    private final Map<String, TrophyDefinition> trophyDefinitions = new LinkedHashMap<>();
    /**
     * Keyed by the deterministic ids from rewardOperationId, so creating the same reward twice
     * finds the existing entry through putIfAbsent or computeIfAbsent.
     */
    private final Map<String, SeasonRewardOperation> rewardOperations = new ConcurrentHashMap<>();
    /**
     * Null means no season is running; award, invasions and global events all refuse to act
     * without one.
     */
    private ActiveSeason activeSeason;
    private GlobalEventRuntime activeGlobalEvent;
    private boolean enabled;
    private boolean autoStartSeason;
    private String configuredSeasonId;
    private String configuredSeasonName;
    /**
     * Already converted from days; ensureSeason converts it back to whole days when it auto-starts
     * a season.
     */
    private long configuredSeasonDurationMillis;
    private int rankingLimit;
    private int historyLimit;
    private long autosaveMillis;
    private long minimumActionIntervalMillis;
    /**
     * Clamped to 1..10 at reload; caps how many queued operations processPendingRewardOperations
     * runs per call.
     */
    private int maxRewardOperationsPerTick;
    private boolean uniqueBlockPlacePositions;
    private int uniqueBlockPlacePositionsLimit;
    /**
     * Epoch millis of the last successful write; tick only queues an autosave once autosaveMillis
     * has passed since then.
     */
    private volatile long lastSaveAt;
    private volatile boolean dirty;
    /**
     * Incremented by every markDirty; compared with persistedVersion, under asyncSaveLock, to
     * learn whether changes arrived after a snapshot was taken.
     */
    private long stateVersion;
    private long persistedVersion;
    private boolean sqlStorageEnabled;
    private boolean yamlBackupEnabled;
    private long rankingCacheMillis;
    private volatile boolean rankingDirty = true;
    private volatile long rankingCacheExpiresAt;
    /**
     * Immutable list rebuilt by refreshRankingCache, ordered by position starting at 1.
     */
    private volatile List<SeasonRankingEntry> rankingCache = List.of();
    private volatile Map<UUID, Integer> positionCache = Map.of();
    /**
     * Guards stateVersion, persistedVersion, dirty and the async-save flags, which both the server
     * thread and the storage executor update.
     */
    private final Object asyncSaveLock = new Object();
    private volatile boolean asyncSaveRunning;
    /**
     * Set when markDirty or queueAsyncSave runs while a save is in flight, so the finishing save
     * can ask for another.
     */
    private boolean asyncSaveRequested;
    /**
     * The most recently submitted autosave; saveNow and shutdown wait on it so two writes never
     * overlap.
     */
    private volatile Future<?> asyncSaveFuture;
    private final Map<SeasonActionType, Long> pointValues = new LinkedHashMap<>();
    private boolean globalAutoEnabled;
    private long globalAutoIntervalMillis;
    /**
     * Holds only ids that existed in globalDefinitions at the last reload, so tick never picks an
     * unknown event.
     */
    private List<String> globalRotation = List.of();
    /**
     * Only ever incremented and saved; tick reduces it with Math.floorMod, so any count maps into
     * the rotation, e.g. index 7 with 3 entries picks entry 1.
     */
    private int globalRotationIndex;
    /**
     * Epoch millis when tick may auto-start the next rotation event; endGlobalEvent resets it to
     * the end time plus the interval.
     */
    private long nextGlobalAutoAt;
    private boolean invasionOwnerOnly;
    private int invasionMaxActiveMobs;
    private int invasionSpawnRadius;
    private long invasionWaveDelayMillis;
    private BukkitTask task;

    /**
     * Only builds the data-file path and the three persistent-data keys; no I/O happens until
     * load() is called, and the service is unusable before that.
     */
    public SeasonService(P_Ilhas plugin) {
        this.plugin = plugin;
        this.dataFile = new File(plugin.getDataFolder(), "seasons-data.yml");
        this.sqlRepository = new SeasonSqlRepository(plugin);
        this.invasionIslandKey = new NamespacedKey(plugin, "invasion-island");
        this.invasionDefinitionKey = new NamespacedKey(plugin, "invasion-definition");
        this.invasionDamageKey = new NamespacedKey(plugin, "invasion-damage-multiplier");
    }

    /**
     * Order matters: definitions come first because loadData reads the storage mode and placement
     * limit and recovery needs invasion definitions; recovery runs before pending rewards so
     * operations cut off during command execution are held for an administrator instead of being
     * processed; only then may a season auto-start and the timer begin. An IllegalStateException
     * from loadData on a database failure propagates out of here.
     */
    public void load() {
        reloadDefinitions();
        loadData();
        recoverInterruptedState();
        processPendingRewardOperations();
        ensureSeason(System.currentTimeMillis());
        startTask();
    }

    /**
     * Re-reads seasons.yml only; stored progress, operations and invasions stay as they are in
     * memory, and the timer is restarted so it is guaranteed to be running.
     */
    public void reload() {
        reloadDefinitions();
        ensureSeason(System.currentTimeMillis());
        restartTask();
    }

    /**
     * The timer is cancelled first so no tick can change state during the final write; invasion
     * mobs are removed and their ids cleared before saving, then any autosave in flight is awaited
     * so the closing synchronous save is the last one written.
     */
    public void shutdown() {
        if (task != null) {
            task.cancel();
            task = null;
        }
        removeAllInvasionEntities();
        awaitAsyncSave();
        saveNow();
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public Optional<ActiveSeason> activeSeason() {
        return Optional.ofNullable(this.activeSeason);
    }

    public Optional<GlobalEventRuntime> activeGlobalEvent() {
        return Optional.ofNullable(this.activeGlobalEvent);
    }

    /**
     * Returned lists are copies, so callers cannot change the definitions held here.
     */
    public Collection<GlobalEventDefinition> globalEvents() {
        return List.copyOf(this.globalDefinitions.values());
    }

    public Collection<InvasionDefinition> invasions() {
        return List.copyOf(this.invasionDefinitions.values());
    }

    public Optional<InvasionRuntime> invasion(UUID islandId) {
        return Optional.ofNullable(this.invasions.get(islandId));
    }

    /**
     * Copied under the list's lock because endSeason and loadData replace its contents.
     */
    public List<SeasonHistoryEntry> history() {
        synchronized (history) {
            return List.copyOf(history);
        }
    }

    public List<GlobalEventHistoryEntry> globalHistory() {
        synchronized (globalHistory) {
            return List.copyOf(globalHistory);
        }
    }

    public List<SeasonTrophy> trophies(UUID islandId) {
        return List.copyOf(this.trophies.getOrDefault(islandId, List.of()));
    }

    /**
     * A non-null island gets an entry created if it lacks one, which makes it appear in the
     * ranking with zero points; a null island gets a detached, unstored progress with a null id.
     */
    public SeasonProgress progress(Island island) {
        if (island == null) {
            return new SeasonProgress(null);
        }
        return this.progress.computeIfAbsent(island.getId(), SeasonProgress::new);
    }



    /**
     * Goes through progress(island), so asking for the points of an island without progress also
     * registers it.
     */
    public long points(Island island) {
        return island == null ? 0L : progress(island).points();
    }

    /**
     * Returns 0 for a null island or one absent from the ranking, for example because the island
     * manager no longer knows it.
     */
    public int position(Island island) {
        if (island == null) {
            return 0;
        }

        refreshRankingCache(false);

        return positionCache.getOrDefault(island.getId(), 0);
    }

    /**
     * A non-positive limit means the configured rankingLimit; any other is clamped to 1..500. For
     * 120 ranked islands a request of 50 returns a copy of the first 50, while a request of 200
     * returns the cached list itself.
     */
    public List<SeasonRankingEntry> ranking(int requestedLimit) {
        refreshRankingCache(false);

        int limit = requestedLimit <= 0
                ? rankingLimit
                : Math.max(1, Math.min(requestedLimit, 500));

        List<SeasonRankingEntry> cached = rankingCache;

        return cached.size() <= limit
                ? cached
                : List.copyOf(cached.subList(0, limit));
    }

    /**
     * Synchronized so concurrent callers rebuild one at a time. Without force the cache is reused
     * until it expires, unless it is empty, in which case it is rebuilt on every call. Order comes
     * from SeasonRankingMath.rank; positions are then numbered densely over islands that still
     * resolve, so with ranked A, B, C and B deleted, A is 1 and C is 2.
     */
    private synchronized void refreshRankingCache(boolean force) {
        long now = System.currentTimeMillis();

        if (!force
                && now < rankingCacheExpiresAt
                && !rankingCache.isEmpty()) {
            return;
        }

        // Points are copied once so the order and the points shown for each entry come from the
        // same numbers even if progress changes meanwhile.
        Map<UUID, Long> values = new HashMap<>();

        progress.forEach((islandId, value) -> values.put(
                islandId,
                value.points()
        ));

        List<UUID> ranked = SeasonRankingMath.rank(
                values,
                Integer.MAX_VALUE
        );

        List<SeasonRankingEntry> entries = new ArrayList<>(ranked.size());
        Map<UUID, Integer> positions = new HashMap<>();

        int position = 1;

        for (UUID id : ranked) {
            Island island = plugin.getIslandManager()
                    .getIsland(id)
                    .orElse(null);

            if (island == null) {
                continue;
            }

            entries.add(new SeasonRankingEntry(
                    position,
                    id,
                    island.getName(),
                    island.getOwnerName(),
                    values.getOrDefault(id, 0L)
            ));

            positions.put(id, position++);
        }

        rankingCache = List.copyOf(entries);
        positionCache = Map.copyOf(positions);
        rankingDirty = false;
        // Expiry is counted from the rebuild time, e.g. a rebuild at 1,000 ms with a 10,000 ms
        // cache lasts until 11,000 ms.
        rankingCacheExpiresAt = now + rankingCacheMillis;
    }

    /**
     * Returns the points actually credited, or 0 when the system is off, no season runs, the
     * island is missing or not ready, or the base is not positive. When the active event's type
     * matches the action, the base is multiplied and rounded, e.g. 3 × 1.5 = 4.5 rounds to 5, and
     * the island's event contribution grows by the definition's fixed contributionPerAction
     * regardless of the base.
     */
    public long award(Island island, SeasonActionType action, long configuredBase, String category) {
        if (!enabled || island == null || !island.isReady() || activeSeason == null || configuredBase <= 0L) {
            return 0L;
        }
        long base = configuredBase;
        GlobalEventDefinition eventDefinition = activeGlobalDefinition();
        if (eventDefinition != null && eventDefinition.type().matches(action)) {
            double multiplied = base * eventDefinition.pointMultiplier();
            // Products at or above Long.MAX_VALUE saturate there instead of overflowing; the lower
            // bound of 0 keeps a credited amount from ever being negative.
            base = multiplied >= Long.MAX_VALUE ? Long.MAX_VALUE : Math.max(0L, Math.round(multiplied));
            if (activeGlobalEvent != null) {
                activeGlobalEvent.addContribution(island.getId(), eventDefinition.contributionPerAction());
            }
        }
        SeasonProgress state = progress.computeIfAbsent(island.getId(), SeasonProgress::new);
        // A null or blank category falls back to the action's enum name, so every credit is filed
        // under some category.
        state.add(category == null || category.isBlank() ? action.name() : category, base, System.currentTimeMillis());
        markDirty();
        return base;
    }

    /**
     * Actions with no configured value get a base of 0, which award rejects, so they never score.
     */
    public long awardConfigured(Island island, SeasonActionType action) {
        return award(island, action, pointValues.getOrDefault(action, 0L), action.name());
    }

    /**
     * With unique positions enabled, registerPlacement decides per island whether this block
     * position may still score, up to uniqueBlockPlacePositionsLimit; when it refuses, nothing is
     * credited. The registered set lives in the island's progress, so it empties whenever a season
     * starts or ends.
     */
    public long awardBlockPlace(Island island, BlockKey position) {
        long configured = pointValues.getOrDefault(SeasonActionType.BLOCK_PLACE, 0L);

        if (!enabled
                || activeSeason == null
                || configured <= 0L
                || island == null
                || !island.isReady()
                || position == null) {
            return 0L;
        }

        if (uniqueBlockPlacePositions) {
            SeasonProgress state = progress.computeIfAbsent(
                    island.getId(),
                    SeasonProgress::new
            );

            if (!state.registerPlacement(
                    position.toString(),
                    uniqueBlockPlacePositionsLimit,
                    System.currentTimeMillis()
            )) {
                return 0L;
            }

            // The registration is itself saved state, so it marks the data unsaved before award
            // runs.
            markDirty();
        }

        return award(
                island,
                SeasonActionType.BLOCK_PLACE,
                configured,
                SeasonActionType.BLOCK_PLACE.name()
        );
    }

    /**
     * Oldest first by creation time, so administrators see operations in the order they arose.
     */
    public List<SeasonRewardOperation> rewardOperationsNeedingReview() {
        return rewardOperations.values().stream()
                .filter(SeasonRewardOperation::needsReview)
                .sorted(Comparator.comparingLong(SeasonRewardOperation::createdAt))
                .toList();
    }

    /**
     * Settles an operation waiting for an administrator. With retryCommands the status moves to
     * reviewStatus.retryFromReview() and the operation is run again; otherwise it is marked
     * COMPLETED without running anything. Each change is saved before anything else happens, and
     * reverted in memory if that save fails. Returns true only when the operation ends COMPLETED,
     * after which a matching invasion runtime is finalized.
     */
    public boolean resolveRewardOperation(
            CommandSender sender,
            String id,
            boolean retryCommands
    ) {
        SeasonRewardOperation operation = rewardOperations.get(id);

        // Unknown ids and operations not waiting for an administrator both get the same not-found
        // message.
        if (operation == null || !operation.status().needsReview()) {
            sendLang(sender, "seasons.rewards.not_found",
                    Map.of("id", id));

            return false;
        }

        SeasonRewardStatus reviewStatus = operation.status();

        if (retryCommands) {
            operation.setStatus(
                    reviewStatus.retryFromReview(),
                    System.currentTimeMillis()
            );
            markDirty();

            // The new status must be stored before commands can run; if it cannot be, the old
            // status is restored so memory and storage agree.
            if (!saveNow()) {
                operation.setStatus(
                        reviewStatus,
                        System.currentTimeMillis()
                );

                sendLang(sender,
                        "seasons.rewards.retry_reserve_failed",
                        Map.of());

                return false;
            }

            processRewardOperation(operation);
        } else {
            operation.setStatus(
                    SeasonRewardStatus.COMPLETED,
                    System.currentTimeMillis()
            );
            markDirty();

            if (!saveNow()) {
                operation.setStatus(
                        reviewStatus,
                        System.currentTimeMillis()
                );

                sendLang(sender,
                        "seasons.rewards.review_save_failed",
                        Map.of());

                return false;
            }
        }

        // A retry can stop short of COMPLETED, for example when a command fails again or a save
        // fails, and the sender is told it is still pending.
        if (operation.status() != SeasonRewardStatus.COMPLETED) {
            sendLang(sender,
                    "seasons.rewards.still_pending",
                    Map.of());

            return false;
        }

        finalizeInvasionRewardIfPossible(operation);

        sendLang(sender, retryCommands
                        ? "seasons.rewards.resolved_retried"
                        : "seasons.rewards.resolved_completed",
                Map.of());

        return true;
    }

    public void onMissionComplete(Island island) {
        awardConfigured(island, SeasonActionType.MISSION_COMPLETE);
    }

    /**
     * Refuses when disabled or while another season runs. A blank id falls back to the configured
     * one and nextAvailableSeasonId then adds a suffix if history already used it. A positive
     * durationDays wins over the configured duration, e.g. 7 days gives 604,800,000 ms; an end
     * time of 0 means no limit. All progress is cleared, so every island starts from zero; the
     * save result is not checked.
     */
    public boolean startSeason(CommandSender sender, String id, String displayName, long durationDays) {
        if (!enabled) {
            sendLang(sender, "seasons.disabled", Map.of());
            return false;
        }
        if (activeSeason != null) {
            sendLang(sender, "seasons.season.already_active", Map.of("season", activeSeason.displayName()));
            return false;
        }
        String normalized = normalizeId(id);
        if (normalized.isBlank()) {
            normalized = this.configuredSeasonId;
        }
        normalized = nextAvailableSeasonId(normalized);
        String name = displayName == null || displayName.isBlank() ? this.configuredSeasonName : displayName;
        long duration = durationDays > 0L ? safeDaysMillis(durationDays) : this.configuredSeasonDurationMillis;
        long now = System.currentTimeMillis();
        activeSeason = new ActiveSeason(normalized, name, now, duration <= 0L ? 0L : safeAdd(now, duration));
        progress.clear();
        markDirty();
        saveNow();
        broadcastLang("seasons.season.started_broadcast", Map.of("season", name));
        playGlobalSound("sounds.season_started");
        sendLang(sender, "seasons.season.started", Map.of());
        return true;
    }

    /**
     * Ends any running global event first and aborts if that fails. The current progress and
     * history are copied for rollback, the ranking is rebuilt by force, and for each ranked island
     * a winner record and, when a trophy or commands are configured for its position, a PENDING
     * reward operation are made. History is then updated and progress cleared; if the save fails,
     * everything but the progression hooks is rolled back and false is returned.
     */
    public boolean endSeason(CommandSender sender, String reason) {
        if (activeSeason == null) {
            sendLang(sender, "seasons.season.none_active", Map.of());
            return false;
        }

        if (activeGlobalEvent != null
                && !endGlobalEvent(
                Bukkit.getConsoleSender(),
                "temporada encerrada"
        )) {
            sendLang(sender,
                    "seasons.event.safe_end_failed",
                    Map.of());

            return false;
        }

        ActiveSeason ending = activeSeason;

        Map<UUID, SeasonProgress> progressSnapshot =
                new LinkedHashMap<>(progress);

        List<SeasonHistoryEntry> historySnapshot;

        synchronized (history) {
            historySnapshot = new ArrayList<>(history);
        }

        // Forced so winners reflect points at this moment rather than a cache up to
        // rankingCacheMillis old.
        refreshRankingCache(true);

        List<SeasonRankingEntry> ranking =
                ranking(rankingLimit);

        List<SeasonHistoryEntry.Winner> winners =
                new ArrayList<>();

        List<String> createdOperationIds =
                new ArrayList<>();

        // Summed with safeAdd so a huge total saturates at Long.MAX_VALUE instead of wrapping
        // negative.
        long totalPoints = progress.values().stream()
                .mapToLong(SeasonProgress::points)
                .reduce(0L, SeasonService::safeAdd);

        long endedAt =
                System.currentTimeMillis();

        for (SeasonRankingEntry entry : ranking) {
            winners.add(new SeasonHistoryEntry.Winner(
                    entry.position(),
                    entry.islandId(),
                    entry.islandName(),
                    entry.ownerName(),
                    entry.points()
            ));

            Island island = plugin.getIslandManager()
                    .getIsland(entry.islandId())
                    .orElse(null);

            if (island != null
                    && plugin.getIslandProgressionService() != null) {
                plugin.getIslandProgressionService()
                        .onSeasonRank(
                                island,
                                entry.position(),
                                ending.id()
                        );
            }

            // An empty id means this position has no configured trophy.
            String trophyId =
                    this.seasonTrophies.getOrDefault(
                            entry.position(),
                            ""
                    );

            // Commands are rendered now, so they carry the island's name and owner as they are at
            // season end even if run later.
            List<String> commands =
                    renderCommands(
                            seasonRankCommands(entry.position()),
                            island,
                            entry.position(),
                            entry.points(),
                            ending.id(),
                            ending.displayName()
                    );

            // Positions without a trophy or commands create no operation, though they still appear
            // as winners in history.
            if (trophyId.isBlank()
                    && commands.isEmpty()) {
                continue;
            }

            // The seed combines season id, island and position, so ending the same season again
            // yields the same id and no duplicate reward.
            String operationId =
                    rewardOperationId(
                            "season:"
                                    + ending.id()
                                    + ":"
                                    + entry.islandId()
                                    + ":"
                                    + entry.position()
                    );

            SeasonRewardOperation operation =
                    new SeasonRewardOperation(
                            operationId,
                            "SEASON",
                            entry.islandId(),
                            ending.id(),
                            entry.position(),
                            entry.points(),
                            0L,
                            trophyId,
                            commands,
                            SeasonRewardStatus.PENDING,
                            endedAt,
                            endedAt
                    );

            // An operation left from an earlier attempt is kept as is; only ids created by this
            // call are recorded for rollback.
            if (rewardOperations.putIfAbsent(
                    operationId,
                    operation
            ) == null) {
                createdOperationIds.add(operationId);
            }
        }

        SeasonHistoryEntry historyEntry =
                new SeasonHistoryEntry(
                        ending.id(),
                        ending.displayName(),
                        ending.startedAt(),
                        endedAt,
                        List.copyOf(winners),
                        progress.size(),
                        totalPoints
                );

        synchronized (history) {
            history.addFirst(historyEntry);

            trim(
                    history,
                    historyLimit
            );
        }

        activeSeason = null;
        progress.clear();

        markDirty();

        // On a failed save the season, progress, history and new operations are put back so the
        // season can be ended again later.
        if (!saveNow()) {
            activeSeason = ending;
            progress.clear();
            progress.putAll(progressSnapshot);

            synchronized (history) {
                history.clear();
                history.addAll(historySnapshot);
            }

            createdOperationIds.forEach(
                    rewardOperations::remove
            );

            markDirty();

            sendLang(sender,
                    "seasons.rewards.end_persist_failed",
                    Map.of());

            return false;
        }

        // Runs at most maxRewardOperationsPerTick operations now; the rest are handled on later
        // ticks.
        processPendingRewardOperations();

        broadcastLang(
                "seasons.season.ended_broadcast",
                Map.of(
                        "season", ending.displayName(),
                        "reason", reason == null || reason.isBlank() ? "" : reason
                )
        );

        playGlobalSound(
                "sounds.season_ended"
        );

        long queuedRewards =
                queuedRewardOperations();

        // A pending administrator decision takes precedence over queued rewards in the message
        // chosen for the sender.
        if (!rewardOperationsNeedingReview().isEmpty()) {
            sendLang(sender,
                    "seasons.season.ended_review",
                    Map.of());
        } else if (queuedRewards > 0L) {
            sendLang(
                    sender,
                    "seasons.season.ended_queued",
                    Map.of(
                            "count",
                            String.valueOf(queuedRewards)
                    )
            );
        } else {
            sendLang(sender,
                    "seasons.season.ended",
                    Map.of());
        }

        return true;
    }

    /**
     * Requires an active season and no running event. The duration is at least one second even if
     * the definition says less. Start commands run at once through the console without an island,
     * so island placeholders stay literal, and unlike end rewards they are not tracked as
     * operations. Contributions begin empty.
     */
    public boolean startGlobalEvent(CommandSender sender, String id) {
        if (!enabled || activeSeason == null) {
            sendLang(sender, "seasons.event.requires_season", Map.of());
            return false;
        }
        if (activeGlobalEvent != null) {
            sendLang(sender, "seasons.event.already_active", Map.of());
            return false;
        }
        GlobalEventDefinition definition = globalDefinitions.get(normalizeId(id));
        if (definition == null) {
            sendLang(sender, "seasons.event.not_found", Map.of("id", id));
            return false;
        }
        long now = System.currentTimeMillis();
        this.activeGlobalEvent = new GlobalEventRuntime(
                definition.id(),
                now,
                safeAdd(now, safeSecondsMillis(Math.max(1L, definition.durationSeconds()))),
                Map.of()
        );
        // Results are ignored: a failing start command does not stop the event.
        executeCommands(definition.startCommands(), null, 0, 0L);
        markDirty();
        saveNow();
        broadcastLang("seasons.event.started_broadcast", Map.of(
                "event", definition.displayName(),
                "duration", formatDuration(this.activeGlobalEvent.endsAt() - now)
        ));
        playGlobalSound("sounds.event_started");
        sendLang(sender, "seasons.event.started", Map.of());
        return true;
    }

    /**
     * Ranks contributions up to rankingLimit, numbers positions densely over islands that still
     * exist, and for each position matched by a rank reward creates a GLOBAL_EVENT reward
     * operation; end commands become one GLOBAL_EVENT_END operation without an island. If the
     * definition has vanished from the configuration since the event started, there are no rewards
     * or end commands and the history uses the raw id as display name. A failed save restores the
     * event, history, schedule and new operations.
     */
    public boolean endGlobalEvent(
            CommandSender sender,
            String reason
    ) {
        if (activeGlobalEvent == null) {
            sendLang(sender,
                    "seasons.event.none_active",
                    Map.of());

            return false;
        }

        GlobalEventRuntime ending = activeGlobalEvent;

        GlobalEventDefinition definition =
                globalDefinitions.get(ending.definitionId());

        List<GlobalEventHistoryEntry> globalHistorySnapshot;

        synchronized (globalHistory) {
            globalHistorySnapshot =
                    new ArrayList<>(globalHistory);
        }

        // Kept so a failed save can restore the automatic schedule along with the event.
        long previousNextGlobalAutoAt =
                nextGlobalAutoAt;

        List<GlobalEventHistoryEntry.Winner> winners =
                new ArrayList<>();

        List<UUID> ranking =
                SeasonRankingMath.rank(
                        ending.contributions(),
                        rankingLimit
                );

        List<String> createdOperationIds =
                new ArrayList<>();

        long total = ending.contributions().values().stream()
                .mapToLong(Long::longValue)
                .reduce(0L, SeasonService::safeAdd);

        long endedAt =
                System.currentTimeMillis();

        // An event may end after its season is gone; operations then carry an empty season id,
        // which makes any season points on them unusable in processRewardOperation.
        String currentSeasonId =
                activeSeason == null
                        ? ""
                        : activeSeason.id();

        String currentSeasonName =
                activeSeason == null
                        ? ""
                        : activeSeason.displayName();

        int position = 1;

        for (UUID islandId : ranking) {
            Island island =
                    plugin.getIslandManager()
                            .getIsland(islandId)
                            .orElse(null);

            if (island == null) {
                continue;
            }

            // Only islands that still exist consume a position, so a deleted island does not leave
            // a gap.
            int currentPosition =
                    position++;

            long contribution =
                    ending.contribution(islandId);

            winners.add(
                    new GlobalEventHistoryEntry.Winner(
                            currentPosition,
                            islandId,
                            island.getName(),
                            island.getOwnerName(),
                            contribution
                    )
            );

            if (plugin.getIslandProgressionService() != null) {
                plugin.getIslandProgressionService()
                        .onGlobalEventRank(
                                island,
                                currentPosition,
                                ending.definitionId()
                                        + ":"
                                        + ending.startedAt()
                        );
            }

            // The first rank reward with this exact position wins; positions without one get no
            // operation but still appear as winners.
            GlobalEventDefinition.RankReward reward =
                    definition == null
                            ? null
                            : definition.rankRewards().stream()
                            .filter(current ->
                                    current.position()
                                            == currentPosition
                            )
                            .findFirst()
                            .orElse(null);

            if (reward == null) {
                continue;
            }

            // The event start time is part of the seed, so two runs of the same event get distinct
            // operation ids while repeating the same run does not.
            String operationId =
                    rewardOperationId(
                            "event:"
                                    + ending.definitionId()
                                    + ":"
                                    + ending.startedAt()
                                    + ":"
                                    + islandId
                                    + ":"
                                    + currentPosition
                    );

            SeasonRewardOperation operation =
                    new SeasonRewardOperation(
                            operationId,
                            "GLOBAL_EVENT",
                            islandId,
                            currentSeasonId,
                            currentPosition,
                            contribution,
                            reward.seasonPoints(),
                            reward.trophyId(),
                            renderCommands(
                                    reward.commands(),
                                    island,
                                    currentPosition,
                                    contribution,
                                    currentSeasonId,
                                    currentSeasonName
                            ),
                            SeasonRewardStatus.PENDING,
                            endedAt,
                            endedAt
                    );

            if (rewardOperations.putIfAbsent(
                    operationId,
                    operation
            ) == null) {
                createdOperationIds.add(
                        operationId
                );
            }
        }

        if (definition != null
                && !definition.endCommands().isEmpty()) {
            String operationId =
                    rewardOperationId(
                            "event-end:"
                                    + ending.definitionId()
                                    + ":"
                                    + ending.startedAt()
                    );

            SeasonRewardOperation operation =
                    new SeasonRewardOperation(
                            operationId,
                            "GLOBAL_EVENT_END",
                            null,
                            currentSeasonId,
                            0,
                            total,
                            0L,
                            "",
                            renderCommands(
                                    definition.endCommands(),
                                    null,
                                    0,
                                    total,
                                    currentSeasonId,
                                    currentSeasonName
                            ),
                            SeasonRewardStatus.PENDING,
                            endedAt,
                            endedAt
                    );

            if (rewardOperations.putIfAbsent(
                    operationId,
                    operation
            ) == null) {
                createdOperationIds.add(
                        operationId
                );
            }
        }

        GlobalEventHistoryEntry historyEntry =
                new GlobalEventHistoryEntry(
                        ending.definitionId(),
                        definition == null
                                ? ending.definitionId()
                                : definition.displayName(),
                        ending.startedAt(),
                        endedAt,
                        List.copyOf(winners),
                        ending.contributions().size(),
                        total
                );

        synchronized (globalHistory) {
            globalHistory.addFirst(
                    historyEntry
            );

            trim(
                    globalHistory,
                    historyLimit
            );
        }

        activeGlobalEvent = null;

        // The automatic interval counts from when the event ended, e.g. ending at 1,000,000 ms
        // with a 10,800,000 ms interval schedules the next at 11,800,000 ms.
        nextGlobalAutoAt =
                safeAdd(
                        endedAt,
                        globalAutoIntervalMillis
                );

        markDirty();

        if (!saveNow()) {
            activeGlobalEvent = ending;

            nextGlobalAutoAt =
                    previousNextGlobalAutoAt;

            synchronized (globalHistory) {
                globalHistory.clear();
                globalHistory.addAll(
                        globalHistorySnapshot
                );
            }

            createdOperationIds.forEach(
                    rewardOperations::remove
            );

            markDirty();

            sendLang(sender,
                    "seasons.rewards.end_persist_failed",
                    Map.of());

            return false;
        }

        processPendingRewardOperations();

        broadcastLang(
                "seasons.event.ended_broadcast",
                Map.of(
                        "event",
                        definition == null
                                ? ""
                                : definition.displayName(),
                        "reason",
                        reason == null
                                || reason.isBlank()
                                ? ""
                                : reason
                )
        );

        playGlobalSound(
                "sounds.event_ended"
        );

        long queuedRewards =
                queuedRewardOperations();

        if (!rewardOperationsNeedingReview().isEmpty()) {
            sendLang(sender,
                    "seasons.event.ended_review",
                    Map.of());
        } else if (queuedRewards > 0L) {
            sendLang(
                    sender,
                    "seasons.event.ended_queued",
                    Map.of(
                            "count",
                            String.valueOf(queuedRewards)
                    )
            );
        } else {
            sendLang(sender,
                    "seasons.event.ended",
                    Map.of());
        }

        return true;
    }

    /**
     * Checks run in a fixed order: permission, active season, the player's ready island,
     * owner-only rule, the player standing inside the island, no running invasion, known
     * definition, island level and cooldown. The bypass permission skips both the owner rule and
     * the cooldown. The runtime starts PREPARING at wave 0 with its first wave due after the wave
     * delay; tick does the spawning.
     */
    public boolean startInvasion(Player player, String id) {
        if (player == null
                || (!player.hasPermission("pilhas.seasons.invasion")
                && !player.hasPermission("pilhas.admin.invasion"))) {
            sendLang(player, "seasons.invasion.no_permission_start", Map.of());
            return false;
        }
        if (!enabled || activeSeason == null) {
            sendLang(player, "seasons.season.none_active", Map.of());
            return false;
        }
        Island island = plugin.getIslandManager().getIslandByPlayer(player.getUniqueId()).orElse(null);
        if (island == null || !island.isReady()) {
            sendLang(player, "seasons.invasion.no_ready_island", Map.of());
            return false;
        }
        if (invasionOwnerOnly && !island.getOwner().equals(player.getUniqueId())
                && !player.hasPermission("pilhas.invasion.bypass")) {
            sendLang(player, "seasons.invasion.owner_only_start", Map.of());
            return false;
        }
        if (!island.contains(player.getLocation())) {
            sendLang(player, "seasons.invasion.enter_island", Map.of());
            return false;
        }
        if (this.invasions.containsKey(island.getId())) {
            sendLang(player, "seasons.invasion.already_active", Map.of());
            return false;
        }
        InvasionDefinition definition = invasionDefinitions.get(normalizeId(id));
        if (definition == null) {
            sendLang(player, "seasons.invasion.not_found", Map.of("id", id));
            return false;
        }
        if (island.getLevel() < definition.minimumIslandLevel()) {
            sendLang(player, "seasons.invasion.level_required", Map.of("level", String.valueOf(definition.minimumIslandLevel())));
            return false;
        }
        long remaining = invasionCooldownRemaining(island.getId(), definition.id());
        if (remaining > 0L && !player.hasPermission("pilhas.invasion.bypass")) {
            sendLang(player, "seasons.invasion.cooldown", Map.of("remaining", formatDuration(remaining)));
            return false;
        }
        long now = System.currentTimeMillis();
        InvasionRuntime runtime = new InvasionRuntime(
                island.getId(),
                definition.id(),
                player.getUniqueId(),
                now,
                InvasionStatus.PREPARING,
                0,
                0L,
                safeAdd(now, invasionWaveDelayMillis),
                Set.of()
        );
        // Registered before saving so the saved data already contains the new invasion; the save
        // result is not checked.
        this.invasions.put(island.getId(), runtime);
        markDirty();
        saveNow();
        broadcastIslandLang(island, "seasons.invasion.started", Map.of("name", definition.displayName(), "remaining", formatDuration(invasionWaveDelayMillis)));
        playIslandSound(island, "sounds.invasion_started");
        return true;
    }

    /**
     * Only a READY invasion can be claimed. The reward operation id is derived from island and
     * start time, so repeated claims of one run reuse the same operation. The runtime is set to
     * CLAIMING and saved before the reward runs; a COMPLETED operation finalizes the invasion, any
     * other result leaves it REVIEW_REQUIRED and returns false.
     */
    public boolean claimInvasion(Player player) {
        if (player == null
                || (!player.hasPermission("pilhas.seasons.invasion")
                && !player.hasPermission("pilhas.admin.invasion"))) {
            sendLang(player, "seasons.invasion.no_permission_claim", Map.of());
            return false;
        }

        Island island =
                plugin.getIslandManager()
                        .getIslandByPlayer(player.getUniqueId())
                        .orElse(null);

        // A player without an island gets no message here.
        if (island == null) {
            return false;
        }

        InvasionRuntime runtime =
                this.invasions.get(island.getId());

        if (runtime == null
                || runtime.status() != InvasionStatus.READY) {
            sendLang(
                    player,
                    runtime != null
                            && runtime.status()
                            == InvasionStatus.REVIEW_REQUIRED
                            ? "seasons.invasion.reward_waiting_review"
                            : "seasons.invasion.no_reward_ready",
                    Map.of()
            );

            return false;
        }

        if (invasionOwnerOnly
                && !island.getOwner().equals(player.getUniqueId())
                && !player.hasPermission(
                "pilhas.invasion.bypass"
        )) {
            sendLang(player,
                    "seasons.invasion.owner_only_claim",
                    Map.of());

            return false;
        }

        InvasionDefinition definition =
                invasionDefinitions.get(runtime.definitionId());

        if (definition == null) {
            sendLang(player,
                    "seasons.invasion.definition_missing",
                    Map.of());

            return false;
        }

        String operationId =
                invasionRewardOperationId(runtime);

        // Kills and rendered commands are captured when the operation is first created; a later
        // claim of the same run reuses those values.
        SeasonRewardOperation operation =
                rewardOperations.computeIfAbsent(
                        operationId,
                        ignored -> new SeasonRewardOperation(
                                operationId,
                                "INVASION",
                                island.getId(),
                                activeSeason == null
                                        ? ""
                                        : activeSeason.id(),
                                0,
                                runtime.kills(),
                                0L,
                                definition.trophyId(),
                                renderCommands(
                                        definition.rewardCommands(),
                                        island,
                                        0,
                                        runtime.kills(),
                                        activeSeason == null
                                                ? ""
                                                : activeSeason.id(),
                                        activeSeason == null
                                                ? ""
                                                : activeSeason.displayName()
                                ),
                                SeasonRewardStatus.PENDING,
                                System.currentTimeMillis(),
                                System.currentTimeMillis()
                        )
                );

        runtime.setStatus(InvasionStatus.CLAIMING);
        markDirty();

        // On a failed save the claim is undone; remove with both key and value only drops the
        // operation if it is still the one created here.
        if (!saveNow()) {
            runtime.setStatus(InvasionStatus.READY);

            rewardOperations.remove(
                    operationId,
                    operation
            );

            sendLang(player,
                    "seasons.invasion.reward_reserve_failed",
                    Map.of());

            return false;
        }

        processRewardOperation(operation);

        if (operation.status()
                == SeasonRewardStatus.COMPLETED) {
            finalizeInvasionReward(
                    island,
                    runtime,
                    definition
            );

            broadcastIslandLang(
                    island,
                    "seasons.invasion.reward_collected",
                    Map.of("name", definition.displayName())
            );

            playIslandSound(
                    island,
                    "sounds.reward_claimed"
            );

            return true;
        }

        runtime.setStatus(
                InvasionStatus.REVIEW_REQUIRED
        );

        markDirty();
        saveNow();

        sendLang(player,
                "seasons.invasion.reward_review",
                Map.of("id", operation.id()));

        return false;
    }

    /**
     * With admin set, the permission, owner and READY checks are all skipped. A non-player sender
     * such as the console also passes the permission and owner checks, since they only apply to
     * players. A non-admin cannot cancel a READY invasion, which would discard an unclaimed
     * reward. Cancelling sets no cooldown.
     */
    public boolean cancelInvasion(CommandSender sender, Island island, boolean admin) {
        if (!admin
                && sender instanceof Player player
                && !player.hasPermission("pilhas.seasons.invasion")
                && !player.hasPermission("pilhas.admin.invasion")) {
            sendLang(sender, "seasons.invasion.no_permission_cancel", Map.of());
            return false;
        }
        if (island == null) {
            return false;
        }
        InvasionRuntime runtime = this.invasions.get(island.getId());
        if (runtime == null) {
            sendLang(sender, "seasons.invasion.none_active", Map.of());
            return false;
        }
        if (!admin
                && sender instanceof Player player
                && invasionOwnerOnly
                && !island.getOwner().equals(player.getUniqueId())
                && !player.hasPermission("pilhas.invasion.bypass")) {
            sendLang(sender, "seasons.invasion.owner_only_cancel", Map.of());
            return false;
        }
        if (!admin && runtime.status() == InvasionStatus.READY) {
            sendLang(sender, "seasons.invasion.ready_cannot_cancel", Map.of());
            return false;
        }
        removeInvasionEntities(runtime);
        this.invasions.remove(island.getId());
        markDirty();
        saveNow();
        broadcastIslandLang(island, "seasons.invasion.cancelled", Map.of());
        return true;
    }

    /**
     * Performs no permission check of its own. Mobs are removed first, then the invasion becomes
     * READY and completion points are awarded as if every wave had been cleared.
     */
    public boolean forceCompleteInvasion(CommandSender sender, Island island) {
        if (island == null) {
            return false;
        }
        InvasionRuntime runtime = this.invasions.get(island.getId());
        if (runtime == null) {
            sendLang(sender, "seasons.invasion.none_active", Map.of());
            return false;
        }
        removeInvasionEntities(runtime);
        completeInvasion(island, runtime);
        sendLang(sender, "seasons.invasion.force_completed", Map.of());
        return true;
    }

    /**
     * Only entities stamped with the island key count. The entity always leaves the alive set
     * first. A kill is valid only when the killer is a member standing inside the island;
     * otherwise an ACTIVE wave is set back to be fought again. Valid kills add a kill, award
     * invasion points under "invasion_kill" and notify island progression; when the last mob of an
     * ACTIVE wave dies, the invasion waits the wave delay before the next wave.
     */
    public void onInvasionMobDeath(Entity entity, Player killer) {
        if (entity == null) {
            return;
        }
        String islandRaw = entity.getPersistentDataContainer().get(this.invasionIslandKey, PersistentDataType.STRING);
        if (islandRaw == null) {
            return;
        }
        try {
            UUID islandId = UUID.fromString(islandRaw);
            InvasionRuntime runtime = this.invasions.get(islandId);
            if (runtime == null) {
                return;
            }
            runtime.removeEntity(entity.getUniqueId());
            Island island = plugin.getIslandManager().getIsland(islandId).orElse(null);
            boolean validKiller = island != null
                    && killer != null
                    && island.isMember(killer.getUniqueId())
                    && island.contains(killer.getLocation());

            if (!validKiller) {
                // Only has an effect while the invasion is ACTIVE; kills in any other status that
                // are invalid simply go uncounted.
                invalidateCurrentWave(runtime, island, "invalid_kill");
                markDirty();
                return;
            }

            runtime.incrementKills();
            award(
                    island,
                    SeasonActionType.INVASION,
                    pointValues.getOrDefault(SeasonActionType.INVASION, 0L),
                    "invasion_kill"
            );

            if (plugin.getIslandProgressionService() != null) {
                plugin.getIslandProgressionService().onInvasionKill(island);
            }

            // The wave number is left unchanged, so the next tick either spawns the following wave
            // or, after the last one, completes the invasion.
            if (runtime.aliveEntities().isEmpty() && runtime.status() == InvasionStatus.ACTIVE) {
                runtime.setStatus(InvasionStatus.PREPARING);
                runtime.setNextWaveAt(safeAdd(System.currentTimeMillis(), invasionWaveDelayMillis));
                broadcastIslandLang(island, "seasons.invasion.wave_cleared", Map.of());
            }
            markDirty();
        } catch (IllegalArgumentException ignored) {
        }
    }

    /**
     * Drops the island's invasion along with its mobs and its cooldowns, and its progress only
     * when removeProgress is set; trophies and history are left untouched. The state is saved
     * immediately.
     */
    public void removeIsland(Island island, boolean removeProgress) {
        if (island == null) {
            return;
        }
        InvasionRuntime runtime = this.invasions.remove(island.getId());
        if (runtime != null) {
            removeInvasionEntities(runtime);
        }
        this.invasionCooldowns.remove(island.getId());
        if (removeProgress) {
            this.progress.remove(island.getId());
        }
        markDirty();
        saveNow();
    }

    public boolean isInvasionEntity(Entity entity) {
        return entity != null && entity.getPersistentDataContainer().has(this.invasionIslandKey, PersistentDataType.STRING);
    }

    /**
     * Returns the neutral 1.0 for ordinary entities and for invasion mobs without a finite stored
     * value; otherwise the stored value clamped to 0..100, e.g. 250.0 reads as 100.0.
     */
    public double invasionDamageMultiplier(Entity entity) {
        if (!isInvasionEntity(entity)) {
            return 1.0D;
        }
        Double value = entity.getPersistentDataContainer().get(this.invasionDamageKey, PersistentDataType.DOUBLE);
        if (value == null || !Double.isFinite(value)) {
            return 1.0D;
        }
        return Math.max(0.0D, Math.min(100.0D, value));
    }

    public Optional<Island> invasionIsland(Entity entity) {
        if (entity == null) {
            return Optional.empty();
        }
        String raw = entity.getPersistentDataContainer().get(this.invasionIslandKey, PersistentDataType.STRING);
        if (raw == null) {
            return Optional.empty();
        }
        try {
            return plugin.getIslandManager().getIsland(UUID.fromString(raw));
        } catch (IllegalArgumentException ignored) {
            return Optional.empty();
        }
    }

    public String seasonName() {
        return this.activeSeason == null ? "Nenhuma" : this.activeSeason.displayName();
    }

    public String seasonId() {
        return this.activeSeason == null ? "none" : this.activeSeason.id();
    }

    /**
     * An end time of 0 or less means the season has no limit; a season past its end shows a zero
     * duration because formatDuration clamps negatives.
     */
    public String seasonRemaining() {
        if (this.activeSeason == null) {
            return "Inativa";
        }
        return this.activeSeason.endsAt() <= 0L
                ? "Sem limite"
                : formatDuration(this.activeSeason.endsAt() - System.currentTimeMillis());
    }

    public String globalEventName() {
        GlobalEventDefinition definition = activeGlobalDefinition();
        return definition == null ? "Nenhum" : definition.displayName();
    }

    public String globalEventRemaining() {
        return this.activeGlobalEvent == null
                ? "Inativo"
                : formatDuration(this.activeGlobalEvent.endsAt() - System.currentTimeMillis());
    }

    public long globalContribution(Island island) {
        return island == null || this.activeGlobalEvent == null ? 0L : this.activeGlobalEvent.contribution(island.getId());
    }

    /**
     * Map entries are evaluated left to right, so season_points registers the island in progress
     * before season_participants reads the map size. The position lookup may rebuild the ranking
     * cache.
     */
    public Map<String, String> placeholders(Island island) {
        InvasionRuntime invasion = island == null ? null : this.invasions.get(island.getId());
        InvasionDefinition definition = invasion == null ? null : this.invasionDefinitions.get(invasion.definitionId());
        return Map.ofEntries(
                Map.entry("season_id", seasonId()),
                Map.entry("season_name", seasonName()),
                Map.entry("season_remaining", seasonRemaining()),
                Map.entry("season_points", String.valueOf(points(island))),
                Map.entry("season_position", String.valueOf(position(island))),
                Map.entry("season_participants", String.valueOf(this.progress.size())),
                Map.entry("global_event_name", globalEventName()),
                Map.entry("global_event_remaining", globalEventRemaining()),
                Map.entry("global_event_contribution", String.valueOf(globalContribution(island))),
                Map.entry("invasion_name", definition == null ? "Nenhuma" : definition.displayName()),
                Map.entry("invasion_status", invasion == null ? "INATIVA" : invasion.status().name()),
                Map.entry("invasion_wave", invasion == null ? "0" : String.valueOf(invasion.wave())),
                Map.entry("invasion_total_waves", definition == null ? "0" : String.valueOf(definition.waves().size())),
                Map.entry("invasion_kills", invasion == null ? "0" : String.valueOf(invasion.kills())),
                Map.entry("invasion_alive", invasion == null ? "0" : String.valueOf(invasion.aliveEntities().size())),
                Map.entry("trophy_count", island == null ? "0" : String.valueOf(trophies(island.getId()).size()))
        );
    }

    /**
     * Zero or negative timestamps are shown as "-" rather than the epoch date.
     */
    public String formatTimestamp(long value) {
        return value <= 0L ? "-" : DATE_FORMAT.format(Instant.ofEpochMilli(value));
    }

    /**
     * Negative spans are clamped to zero before formatting.
     */
    public String formatDuration(long millis) {
        return TextUtil.durationMillis(Math.max(0L, millis));
    }

    public long pointValue(SeasonActionType type) {
        return this.pointValues.getOrDefault(type, 0L);
    }

    /**
     * Bumps the version first so the state is written even when nothing was marked unsaved.
     */
    public boolean forceSave() {
        markDirty();
        return saveNow();
    }

    public long minimumActionIntervalMillis() {
        return minimumActionIntervalMillis;
    }

    /**
     * Runs once per timer period. Reward operations advance first; then an expired season ends and
     * a new one may auto-start; then an expired event ends or, with no event, the rotation may
     * start the next one; then invasions advance, and finally an autosave is queued if the state
     * is unsaved and the autosave interval has passed.
     */
    private void tick() {
        if (!enabled) {
            return;
        }
        long now = System.currentTimeMillis();

        processPendingRewardOperations();

        if (activeSeason != null
                && activeSeason.endsAt() > 0L
                && now >= activeSeason.endsAt()) {
            // If ending fails, the season stays active and the following ensureSeason does
            // nothing.
            endSeason(
                    Bukkit.getConsoleSender(),
                    "tempo encerrado"
            );

            ensureSeason(now);
        } else {
            ensureSeason(now);
        }

        if (activeGlobalEvent != null && now >= activeGlobalEvent.endsAt()) {
            endGlobalEvent(Bukkit.getConsoleSender(), "tempo encerrado");
        } else if (activeGlobalEvent == null
                && globalAutoEnabled
                && activeSeason != null
                && !globalRotation.isEmpty()
                && now >= nextGlobalAutoAt) {
            // The schedule moves forward before the start attempt, so the next rotation slot is
            // one interval away whether or not this start succeeds.
            String id = globalRotation.get(Math.floorMod(globalRotationIndex++, globalRotation.size()));
            nextGlobalAutoAt = safeAdd(now, globalAutoIntervalMillis);
            startGlobalEvent(Bukkit.getConsoleSender(), id);
        }
        processInvasions(now);
        if (dirty && now - lastSaveAt >= autosaveMillis) {
            queueAsyncSave();
        }
    }

    /**
     * Iterates a copy so runtimes can be removed during the loop. A runtime whose island is gone
     * or not ready, or whose definition left the configuration, is dropped with its mobs and
     * without a cooldown. CLAIMING and REVIEW_REQUIRED runtimes only follow their reward
     * operation. The rest move on once no mobs are alive and the delay has passed, and only while
     * a member is inside the island.
     */
    private void processInvasions(long now) {
        for (InvasionRuntime runtime : List.copyOf(this.invasions.values())) {
            Island island = plugin.getIslandManager().getIsland(runtime.islandId()).orElse(null);
            InvasionDefinition definition = this.invasionDefinitions.get(runtime.definitionId());
            if (island == null || definition == null || !island.isReady()) {
                removeInvasionEntities(runtime);
                this.invasions.remove(runtime.islandId());
                markDirty();
                continue;
            }

            pruneDeadEntities(runtime, island);

            if (runtime.status() == InvasionStatus.CLAIMING
                    || runtime.status() == InvasionStatus.REVIEW_REQUIRED) {
                SeasonRewardOperation operation =
                        rewardOperations.get(
                                invasionRewardOperationId(runtime)
                        );

                if (operation != null
                        && operation.status()
                        == SeasonRewardStatus.COMPLETED) {
                    finalizeInvasionReward(
                            island,
                            runtime,
                            definition
                    );
                } else if (operation != null
                        && operation.status()
                        .needsReview()) {
                    runtime.setStatus(
                            InvasionStatus.REVIEW_REQUIRED
                    );
                }

                continue;
            }

            if (runtime.status() == InvasionStatus.READY
                    || !runtime.aliveEntities().isEmpty()
                    || now < runtime.nextWaveAt()) {
                continue;
            }
            // The wave counter equals waves cleared, so once it reaches the wave count the
            // invasion completes instead of spawning more.
            if (runtime.wave() >= definition.waves().size()) {
                completeInvasion(island, runtime);
                continue;
            }

            if (!hasParticipatingMemberOnline(island)) {
                continue;
            }
            spawnNextWave(island, runtime, definition, now);
        }
    }

    /**
     * Picks the wave whose number equals the next counter, else falls back by index clamped to the
     * last wave; with waves numbered 1, 2 and 5, counter 3 uses wave 5. Capacity is the active-mob
     * cap minus mobs still alive, and every attempt uses one slot even when no spot is found or
     * spawning throws. If nothing spawns, the wave is retried after at least 5 seconds without
     * advancing the counter.
     */
    private void spawnNextWave(Island island, InvasionRuntime runtime, InvasionDefinition definition, long now) {
        int nextWave = runtime.wave() + 1;
        InvasionDefinition.Wave wave = definition.waves().stream()
                .filter(current -> current.number() == nextWave)
                .findFirst()
                .orElse(definition.waves().get(Math.min(nextWave - 1, definition.waves().size() - 1)));
        int available = Math.max(0, invasionMaxActiveMobs - runtime.aliveEntities().size());
        int spawned = 0;
        for (InvasionDefinition.MobGroup group : wave.mobs()) {
            for (int index = 0; index < group.amount() && available > 0; index++, available--) {
                // Adding the count already spawned to the group index varies the spawn seed across
                // groups so later groups do not reuse the earlier spots.
                Location location = findSpawnLocation(island, index + spawned);
                if (location == null) {
                    continue;
                }
                Entity entity;
                try {
                    entity = location.getWorld().spawnEntity(location, group.type());
                } catch (RuntimeException exception) {
                    plugin.getLogger().log(Level.WARNING, "Falha ao gerar mob da invasao " + definition.id(), exception);
                    continue;
                }
                entity.getPersistentDataContainer().set(this.invasionIslandKey, PersistentDataType.STRING, island.getId().toString());
                entity.getPersistentDataContainer().set(this.invasionDefinitionKey, PersistentDataType.STRING, definition.id());
                entity.getPersistentDataContainer().set(this.invasionDamageKey, PersistentDataType.DOUBLE, Math.max(0.0D, Math.min(100.0D, group.damageMultiplier())));
                // The mob is not saved with its chunk, so after a restart it is gone, which is why
                // recovery clears stored entity ids.
                entity.setPersistent(false);
                entity.setCustomName(TextUtil.color("&c" + definition.displayName() + " &7[Onda " + nextWave + "]"));
                entity.setCustomNameVisible(false);
                if (entity instanceof LivingEntity living) {
                    AttributeInstance maxHealth = living.getAttribute(Attribute.MAX_HEALTH);
                    if (maxHealth != null) {
                        // The new maximum is the base value times the group multiplier (at least
                        // 0.1), clamped to 1..2048, e.g. a base of 20 with 2.5 gives 50; health is
                        // then filled to that maximum.
                        double desired = Math.max(1.0D, Math.min(2048.0D, maxHealth.getBaseValue() * Math.max(0.1D, group.healthMultiplier())));
                        try {
                            maxHealth.setBaseValue(desired);
                            living.setHealth(desired);
                        } catch (IllegalArgumentException ignored) {
                        }
                    }
                }
                runtime.addEntity(entity.getUniqueId());
                spawned++;
            }
        }
        if (spawned > 0) {
            runtime.setWave(nextWave);
            runtime.setStatus(InvasionStatus.ACTIVE);
            runtime.setNextWaveAt(safeAdd(now, invasionWaveDelayMillis));
            broadcastIslandLang(island, "seasons.invasion.wave_started", Map.of(
                    "wave", String.valueOf(nextWave),
                    "total", String.valueOf(definition.waves().size()),
                    "mobs", String.valueOf(spawned)
            ));
            playIslandSound(island, "sounds.invasion_wave_started");
        } else {
            runtime.setStatus(InvasionStatus.PREPARING);
            runtime.setNextWaveAt(safeAdd(now, Math.max(5000L, invasionWaveDelayMillis)));
            plugin.getLogger().warning("Nenhuma criatura pode ser gerada na invasao " + definition.id() + " da ilha " + island.getId() + ". A mesma onda sera tentada novamente.");
        }
        markDirty();
    }

    /**
     * Sets READY so the reward can be claimed. Completion points go through award under
     * "invasion_complete", so an active event matching INVASION multiplies them too. Progression
     * receives the definition id joined with the start time as a key unique to this run, then the
     * state is saved.
     */
    private void completeInvasion(Island island, InvasionRuntime runtime) {
        InvasionDefinition definition = this.invasionDefinitions.get(runtime.definitionId());
        runtime.setStatus(InvasionStatus.READY);
        if (definition != null && definition.completionSeasonPoints() > 0L) {
            award(
                    island,
                    SeasonActionType.INVASION,
                    definition.completionSeasonPoints(),
                    "invasion_complete"
            );
        }
        if (plugin.getIslandProgressionService() != null) {
            plugin.getIslandProgressionService().onInvasionComplete(island, runtime.definitionId() + ":" + runtime.startedAt());
        }
        markDirty();
        saveNow();
        broadcastIslandLang(island, "seasons.invasion.completed", Map.of());
        playIslandSound(island, "sounds.invasion_completed");
    }

    /**
     * Mobs that no longer exist, are invalid or dead are forgotten, and mobs outside the island
     * are teleported to half a block into the home block and one block up; a failed teleport
     * removes the mob. Any of these sends the current wave back to be fought again. Mobs killed
     * normally are already gone from the set by onInvasionMobDeath.
     */
    private void pruneDeadEntities(InvasionRuntime runtime, Island island) {
        boolean invalidated = false;
        for (UUID entityId : runtime.aliveEntities()) {
            Entity entity = Bukkit.getEntity(entityId);
            if (entity == null || !entity.isValid() || entity.isDead()) {
                runtime.removeEntity(entityId);
                invalidated = true;
                continue;
            }
            if (!island.contains(entity.getLocation())) {
                Location home = island.getHome() == null ? null : island.getHome().toLocation();
                if (home != null
                        && home.getWorld() != null
                        && entity.teleport(home.clone().add(0.5, 1.0, 0.5))) {
                    continue;
                }
                entity.remove();
                runtime.removeEntity(entityId);
                invalidated = true;
            }
        }
        if (invalidated) {
            invalidateCurrentWave(runtime, island, "entity_missing");
        }
    }

    /**
     * Has no effect unless the invasion is ACTIVE. The counter steps back one, so with wave 3
     * active it drops to 2 and the next spawn repeats wave 3, after the wave delay and only once
     * every remaining mob of the wave is gone. The reason is appended to the message path.
     */
    private void invalidateCurrentWave(InvasionRuntime runtime, Island island, String reason) {
        if (runtime == null || runtime.status() != InvasionStatus.ACTIVE) {
            return;
        }
        runtime.setWave(Math.max(0, runtime.wave() - 1));
        runtime.setStatus(InvasionStatus.PREPARING);
        runtime.setNextWaveAt(safeAdd(System.currentTimeMillis(), invasionWaveDelayMillis));
        broadcastIslandLang(
                island,
                "seasons.invasion.wave_repeated." + reason,
                Map.of()
        );
    }

    /**
     * A member only counts when online and physically inside the island, not merely logged in.
     */
    private boolean hasParticipatingMemberOnline(Island island) {
        for (UUID memberId : island.getMembers().keySet()) {
            Player player = Bukkit.getPlayer(memberId);
            if (player != null && player.isOnline() && island.contains(player.getLocation())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Searches around the island home within a radius of invasionSpawnRadius bounded to 2..max(2,
     * border/2 − 2); a border of 50 caps it at 23, so a radius of 14 stays 14. Up to 32 columns
     * are tried, each with the surface height first and then heights alternating above and below
     * the home. If none fits, one block above the home is tried; null means no spot.
     */
    private Location findSpawnLocation(Island island, int seed) {
        Location center = island.getHome() == null ? null : island.getHome().toLocation();
        if (center == null || center.getWorld() == null) {
            return null;
        }
        World world = center.getWorld();
        int radius = Math.max(2, Math.min(invasionSpawnRadius, Math.max(2, island.getBorderSize() / 2 - 2)));
        for (int attempt = 0; attempt < 32; attempt++) {
            // Angle and distance are fixed functions of seed and attempt; with seed 0, attempt 1
            // and radius 14 the angle is 61° and the distance 2 + 7 mod 13 = 9, giving offsets of
            // about x +4 and z +8.
            double angle = ((seed * 37L + attempt * 61L) % 360L) * Math.PI / 180.0D;
            double distance = 2.0D + ((seed * 13L + attempt * 7L) % Math.max(1, radius - 1));
            int x = center.getBlockX() + (int) Math.round(Math.cos(angle) * distance);
            int z = center.getBlockZ() + (int) Math.round(Math.sin(angle) * distance);
            // Columns in unloaded chunks are skipped so spawning never loads chunks, and so are
            // columns with no member close enough to fight.
            if (!world.isChunkLoaded(x >> 4, z >> 4)
                    || !hasParticipatingMemberNear(island, world, x, z)) {
                continue;
            }

            // Insertion order sets the trial order and duplicates are dropped; offset 0 adds baseY
            // twice.
            Set<Integer> yCandidates = new LinkedHashSet<>();
            int highest = Math.min(
                    world.getMaxHeight() - 2,
                    world.getHighestBlockYAt(x, z) + 1
            );
            yCandidates.add(highest);

            int baseY = center.getBlockY() + 1;
            for (int offset = 0; offset <= 16; offset++) {
                yCandidates.add(Math.min(
                        world.getMaxHeight() - 2,
                        baseY + offset
                ));
                yCandidates.add(Math.max(
                        world.getMinHeight() + 1,
                        baseY - offset
                ));
            }

            for (int y : yCandidates) {
                Location candidate = new Location(world, x + 0.5D, y, z + 0.5D);
                if (isSafeInvasionSpawn(island, candidate)) {
                    return candidate;
                }
            }
        }
        Location fallback = center.clone().add(0.5D, 1.0D, 0.5D);
        return isSafeInvasionSpawn(island, fallback) ? fallback : null;
    }

    /**
     * Measures horizontal distance only, against a limit of border/2 + 8 clamped to 32..96 blocks;
     * a border of 100 gives 58, compared squared as 3,364. Members count only when online, in the
     * same world and inside the island.
     */
    private boolean hasParticipatingMemberNear(
            Island island,
            World world,
            int x,
            int z
    ) {
        double maximumDistance = Math.max(
                32.0D,
                Math.min(
                        96.0D,
                        island.getBorderSize() / 2.0D + 8.0D
                )
        );
        double maximumSquared =
                maximumDistance * maximumDistance;

        for (UUID memberId : island.getMembers().keySet()) {
            Player player = Bukkit.getPlayer(memberId);

            if (player == null
                    || !player.isOnline()
                    || player.getWorld() != world
                    || !island.contains(player.getLocation())) {
                continue;
            }

            double dx =
                    player.getLocation().getX() - (x + 0.5D);
            double dz =
                    player.getLocation().getZ() - (z + 0.5D);

            if ((dx * dx) + (dz * dz) <= maximumSquared) {
                return true;
            }
        }

        return false;
    }

    /**
     * Checks again for a loaded chunk and a nearby member because the fallback spot in
     * findSpawnLocation skips that search. The feet must be more than one block away from both
     * world height limits, and the feet, head and floor blocks must all lie inside the island. The
     * floor must be solid, not liquid and not hazardous; feet and head must be passable, not
     * liquid and not hazardous.
     */
    private boolean isSafeInvasionSpawn(Island island, Location feetLocation) {
        if (feetLocation == null || feetLocation.getWorld() == null) {
            return false;
        }

        World world = feetLocation.getWorld();

        int blockX =
                feetLocation.getBlockX();

        int blockZ =
                feetLocation.getBlockZ();

        if (!world.isChunkLoaded(
                blockX >> 4,
                blockZ >> 4
        )
                || !hasParticipatingMemberNear(
                island,
                world,
                blockX,
                blockZ
        )) {
            return false;
        }

        int y =
                feetLocation.getBlockY();

        if (y <= world.getMinHeight() + 1
                || y >= world.getMaxHeight() - 1) {
            return false;
        }

        Location belowLocation =
                feetLocation.clone().add(
                        0.0D,
                        -1.0D,
                        0.0D
                );

        Location headLocation =
                feetLocation.clone().add(
                        0.0D,
                        1.0D,
                        0.0D
                );

        if (!island.contains(feetLocation)
                || !island.contains(headLocation)
                || !island.contains(belowLocation)) {
            return false;
        }

        Block below =
                belowLocation.getBlock();

        Block feet =
                feetLocation.getBlock();

        Block head =
                headLocation.getBlock();

        if (!below.getType().isSolid()
                || below.isLiquid()
                || isDangerousSpawnMaterial(
                below.getType()
        )) {
            return false;
        }

        return feet.isPassable()
                && !feet.isLiquid()
                && !isDangerousSpawnMaterial(
                feet.getType()
        )
                && head.isPassable()
                && !head.isLiquid()
                && !isDangerousSpawnMaterial(
                head.getType()
        );
    }

    private boolean isDangerousSpawnMaterial(
            Material material
    ) {
        // A missing material is treated as hazardous, so a spot with an unknown block type is
        // rejected.
        if (material == null) {
            return true;
        }

        return switch (material) {
            case LAVA,
                 FIRE,
                 SOUL_FIRE,
                 MAGMA_BLOCK,
                 CAMPFIRE,
                 SOUL_CAMPFIRE,
                 CACTUS,
                 SWEET_BERRY_BUSH,
                 WITHER_ROSE,
                 POWDER_SNOW,
                 END_PORTAL,
                 NETHER_PORTAL,
                 END_GATEWAY -> true;

            default -> false;
        };
    }

    /**
     * Returns 0 when no cooldown was ever recorded or it has already passed.
     */
    private long invasionCooldownRemaining(UUID islandId, String definitionId) {
        long until = this.invasionCooldowns.getOrDefault(islandId, Map.of()).getOrDefault(definitionId, 0L);
        return Math.max(0L, until - System.currentTimeMillis());
    }

    /**
     * Read from the live configuration each time a season ends, whereas trophies per position come
     * from the values loaded at the last reload.
     */
    private List<String> seasonRankCommands(int position) {
        YamlConfiguration config = plugin.getConfigService().get("seasons.yml");
        ConfigurationSection section = config.getConfigurationSection("season.ranking.rewards." + position);
        return section == null ? List.of() : List.copyOf(section.getStringList("commands"));
    }

    /**
     * Renders with the current season id and name and ignores whether the commands succeeded.
     */
    private void executeCommands(
            List<String> commands,
            Island island,
            int position,
            long score
    ) {
        executeRenderedCommands(
                renderCommands(
                        commands,
                        island,
                        position,
                        score,
                        seasonId(),
                        seasonName()
                )
        );
    }

    /**
     * Blank entries are dropped. Rank, score and season placeholders are always replaced; island
     * placeholders only when an island is given, so without one they stay as literal text. Names
     * pass through commandArgument so a name with spaces stays a single argument ("Blue Bay"
     * becomes "Blue_Bay"), while ids and UUIDs go in as is. The season name is inserted without
     * that treatment.
     */
    private List<String> renderCommands(
            List<String> commands,
            Island island,
            int position,
            long score,
            String rewardSeasonId,
            String rewardSeasonName
    ) {
        if (commands == null || commands.isEmpty()) {
            return List.of();
        }

        List<String> rendered = new ArrayList<>();

        for (String raw : commands) {
            if (raw == null || raw.isBlank()) {
                continue;
            }

            String command = raw
                    .replace(
                            "{rank}",
                            String.valueOf(position)
                    )
                    .replace(
                            "{score}",
                            String.valueOf(score)
                    )
                    .replace(
                            "{season_id}",
                            rewardSeasonId == null
                                    ? ""
                                    : rewardSeasonId
                    )
                    .replace(
                            "{season_name}",
                            rewardSeasonName == null
                                    ? ""
                                    : rewardSeasonName
                    );

            if (island != null) {
                command = command
                        .replace(
                                "{island_id}",
                                island.getId().toString()
                        )
                        .replace(
                                "{island_name}",
                                commandArgument(island.getName())
                        )
                        .replace(
                                "{owner}",
                                commandArgument(island.getOwnerName())
                        )
                        .replace(
                                "{owner_uuid}",
                                island.getOwner().toString()
                        );
            }

            rendered.add(command);
        }

        return List.copyOf(rendered);
    }

    /**
     * Each whitespace or space character becomes an underscore and other control characters are
     * dropped; everything else is kept, including non-Latin letters. A null name yields an empty
     * string.
     */
    private static String commandArgument(String value) {
        if (value == null) {
            return "";
        }

        StringBuilder builder = new StringBuilder(value.length());

        value.codePoints().forEach(codePoint -> {
            if (Character.isWhitespace(codePoint)
                    || Character.isSpaceChar(codePoint)) {
                builder.append('_');
            } else if (!Character.isISOControl(codePoint)) {
                builder.appendCodePoint(codePoint);
            }
        });

        return builder.toString();
    }

    /**
     * Every command runs even after an earlier one fails; the result is false when any dispatch
     * returns false or throws, and true for a null or all-blank list. Commands run as the console.
     */
    private boolean executeRenderedCommands(
            List<String> commands
    ) {
        boolean success = true;

        if (commands == null) {
            return true;
        }

        for (String command : commands) {
            if (command == null
                    || command.isBlank()) {
                continue;
            }

            try {
                if (!Bukkit.dispatchCommand(
                        Bukkit.getConsoleSender(),
                        command
                )) {
                    success = false;
                }
            } catch (RuntimeException exception) {
                success = false;

                plugin.getLogger().log(
                        Level.SEVERE,
                        "Falha ao executar comando de premiacao: "
                                + command,
                        exception
                );
            }
        }

        return success;
    }

    /**
     * Runs the oldest PENDING or INTERNAL_APPLIED operations, at least one and at most
     * maxRewardOperationsPerTick per call. Then every COMPLETED invasion operation gets a chance
     * to release its invasion, and finally completed operations beyond the cap of 1000 are pruned.
     */
    private void processPendingRewardOperations() {
        rewardOperations.values().stream()
                .filter(operation ->
                        operation.status()
                                == SeasonRewardStatus.PENDING
                                || operation.status()
                                == SeasonRewardStatus.INTERNAL_APPLIED
                )
                .sorted(Comparator
                        .comparingLong(
                                SeasonRewardOperation::createdAt
                        ))
                .limit(Math.max(
                        1,
                        maxRewardOperationsPerTick
                ))
                .forEach(this::processRewardOperation);

        for (SeasonRewardOperation operation
                : List.copyOf(rewardOperations.values())) {
            if (operation.status()
                    == SeasonRewardStatus.COMPLETED) {
                finalizeInvasionRewardIfPossible(
                        operation
                );
            }
        }

        trimRewardOperations();
    }

    /**
     * Counts operations that processPendingRewardOperations will still pick up on later ticks.
     */
    private long queuedRewardOperations() {
        return rewardOperations.values().stream()
                .filter(operation ->
                        operation.status()
                                == SeasonRewardStatus.PENDING
                                || operation.status()
                                == SeasonRewardStatus.INTERNAL_APPLIED
                )
                .count();
    }

    /**
     * Moves one operation through its states with a save after each step. Terminal statuses return
     * at once, true only for COMPLETED. PENDING applies season points and the trophy, then becomes
     * INTERNAL_APPLIED; a failed save leaves it there, and the next pass skips the internal part
     * so points are not doubled. Commands run only after COMMANDS_RESERVED is stored; a restart
     * past that point sends the operation to an administrator through recoverInterruptedState
     * instead of dispatching again.
     */
    private boolean processRewardOperation(
            SeasonRewardOperation operation
    ) {
        if (operation == null) {
            return false;
        }

        if (operation.status().terminal()) {
            return operation.status()
                    == SeasonRewardStatus.COMPLETED;
        }

        Island island =
                operation.islandId() == null
                        ? null
                        : plugin.getIslandManager()
                        .getIsland(
                                operation.islandId()
                        )
                        .orElse(null);

        // An operation bound to an island that no longer exists is held for an administrator
        // rather than dropped.
        if (operation.islandId() != null
                && island == null) {
            operation.setStatus(
                    SeasonRewardStatus
                            .REVIEW_REQUIRED_INTERNAL,
                    System.currentTimeMillis()
            );

            markDirty();
            saveNow();

            return false;
        }

        if (operation.status()
                == SeasonRewardStatus.PENDING) {
            if (operation.seasonPoints() > 0L) {
                // Season points only go to the season they were earned in; if that season has
                // ended, or the ids differ ignoring case, the operation is held for an
                // administrator instead of crediting a later season.
                if (activeSeason == null
                        || !activeSeason.id()
                        .equalsIgnoreCase(
                                operation.seasonId()
                        )) {
                    operation.setStatus(
                            SeasonRewardStatus
                                    .REVIEW_REQUIRED_INTERNAL,
                            System.currentTimeMillis()
                    );

                    markDirty();
                    saveNow();

                    return false;
                }

                // Credited directly to progress, not through award, so no event multiplier applies
                // and the points land under "global_event_reward".
                progress.computeIfAbsent(
                        operation.islandId(),
                        SeasonProgress::new
                ).add(
                        "global_event_reward",
                        operation.seasonPoints(),
                        System.currentTimeMillis()
                );
            }

            if (!operation.trophyId().isBlank()
                    && operation.islandId()
                    != null) {
                awardTrophy(
                        operation.islandId(),
                        operation.trophyId(),
                        operation.seasonId(),
                        operation.position(),
                        operation.source()
                );
            }

            operation.setStatus(
                    SeasonRewardStatus
                            .INTERNAL_APPLIED,
                    System.currentTimeMillis()
            );

            markDirty();
        }

        // INTERNAL_APPLIED must be stored before anything else happens; otherwise a restart could
        // apply the points and trophy a second time.
        if (!saveNow()) {
            return false;
        }

        if (operation.commands().isEmpty()) {
            operation.setStatus(
                    SeasonRewardStatus.COMPLETED,
                    System.currentTimeMillis()
            );

            markDirty();

            return saveNow();
        }

        operation.setStatus(
                SeasonRewardStatus
                        .COMMANDS_RESERVED,
                System.currentTimeMillis()
        );

        markDirty();

        // The reservation must be stored before any command runs; if it cannot be, the status
        // returns to INTERNAL_APPLIED and nothing is dispatched.
        if (!saveNow()) {
            operation.setStatus(
                    SeasonRewardStatus
                            .INTERNAL_APPLIED,
                    System.currentTimeMillis()
            );

            markDirty();

            return false;
        }

        boolean commandsSucceeded =
                executeRenderedCommands(
                        operation.commands()
                );

        operation.setStatus(
                commandsSucceeded
                        ? SeasonRewardStatus
                        .COMPLETED
                        : SeasonRewardStatus
                        .REVIEW_REQUIRED_COMMANDS,
                System.currentTimeMillis()
        );

        markDirty();
        saveNow();

        if (!commandsSucceeded) {
            plugin.getLogger().warning(
                    "A premiacao "
                            + operation.id()
                            + " exige revisao: ao menos"
                            + " um comando retornou falha."
            );
        }

        return commandsSucceeded;
    }

    /**
     * Acts only on a COMPLETED INVASION operation whose id matches the island's current runtime,
     * so finishing an operation from an older run never releases a newer invasion. Nothing happens
     * if the island or definition has gone.
     */
    private void finalizeInvasionRewardIfPossible(
            SeasonRewardOperation operation
    ) {
        if (operation == null
                || operation.status()
                != SeasonRewardStatus.COMPLETED
                || !"INVASION".equalsIgnoreCase(
                operation.source()
        )
                || operation.islandId() == null) {
            return;
        }

        InvasionRuntime runtime =
                invasions.get(
                        operation.islandId()
                );

        if (runtime == null
                || !invasionRewardOperationId(
                runtime
        ).equals(operation.id())) {
            return;
        }

        Island island =
                plugin.getIslandManager()
                        .getIsland(
                                operation.islandId()
                        )
                        .orElse(null);

        InvasionDefinition definition =
                invasionDefinitions.get(
                        runtime.definitionId()
                );

        if (island != null && definition != null) {
            finalizeInvasionReward(
                    island,
                    runtime,
                    definition
            );
        }
    }

    /**
     * The cooldown starts now, not when the invasion was won; a 60-minute cooldown stored as 3,600
     * seconds becomes now plus 3,600,000 ms. The runtime is removed only if it is still the one
     * passed in, and the state is saved.
     */
    private void finalizeInvasionReward(
            Island island,
            InvasionRuntime runtime,
            InvasionDefinition definition
    ) {
        invasionCooldowns
                .computeIfAbsent(
                        island.getId(),
                        ignored -> new ConcurrentHashMap<>()
                )
                .put(
                        definition.id(),
                        safeAdd(
                                System.currentTimeMillis(),
                                safeSecondsMillis(
                                        definition.cooldownSeconds()
                                )
                        )
                );

        invasions.remove(
                island.getId(),
                runtime
        );

        markDirty();
        saveNow();
    }

    /**
     * Built from island and start time, so each invasion run has exactly one reward operation id.
     */
    private String invasionRewardOperationId(
            InvasionRuntime runtime
    ) {
        return rewardOperationId(
                "invasion:"
                        + runtime.islandId()
                        + ":"
                        + runtime.startedAt()
        );
    }

    /**
     * UUID.nameUUIDFromBytes derives a name-based UUID from the seed's UTF-8 bytes, so the same
     * seed always gives the same id, across restarts as well.
     */
    private String rewardOperationId(
            String seed
    ) {
        return "reward-"
                + UUID.nameUUIDFromBytes(
                seed.getBytes(
                        StandardCharsets.UTF_8
                )
        );
    }

    /**
     * Keeps at most 1000 operations by removing the least recently updated COMPLETED ones; other
     * statuses are never removed, so the map may stay above the cap. With 1005 operations of which
     * only 3 are completed, 3 are removed and 1002 remain.
     */
    private void trimRewardOperations() {
        int maximum = 1000;

        if (rewardOperations.size() <= maximum) {
            return;
        }

        List<SeasonRewardOperation> completed =
                rewardOperations.values().stream()
                        .filter(operation ->
                                operation.status()
                                        == SeasonRewardStatus
                                        .COMPLETED
                        )
                        .sorted(Comparator
                                .comparingLong(
                                        SeasonRewardOperation::updatedAt
                                ))
                        .toList();

        int remove =
                rewardOperations.size()
                        - maximum;

        for (SeasonRewardOperation operation
                : completed) {
            if (remove-- <= 0) {
                break;
            }

            rewardOperations.remove(
                    operation.id(),
                    operation
            );

            markDirty();
        }
    }

    /**
     * Ids missing from the definitions still produce a trophy, using the normalized id and the raw
     * id as display name, and count as unique. A unique trophy is skipped when the island already
     * holds the same id for the same season, both compared ignoring case. The newest trophy goes
     * first and each island keeps at most 200.
     */
    private void awardTrophy(UUID islandId, String trophyId, String seasonId, int position, String source) {
        TrophyDefinition definition =
                trophyDefinitions.get(
                        normalizeId(trophyId)
                );
        String id = definition == null ? normalizeId(trophyId) : definition.id();
        String display = definition == null ? trophyId : definition.displayName();
        List<SeasonTrophy> list = new ArrayList<>(this.trophies.getOrDefault(islandId, List.of()));

        boolean unique = definition == null || definition.unique();
        if (unique
                && list.stream().anyMatch(trophy -> trophy.id().equalsIgnoreCase(id)
                && trophy.seasonId().equalsIgnoreCase(seasonId))) {
            return;
        }

        list.addFirst(new SeasonTrophy(
                id,
                display,
                seasonId,
                position,
                System.currentTimeMillis(),
                source
        ));

        trim(list, 200);

        this.trophies.put(islandId, List.copyOf(list));
        markDirty();
    }

    private GlobalEventDefinition activeGlobalDefinition() {
        return this.activeGlobalEvent == null ? null : this.globalDefinitions.get(this.activeGlobalEvent.definitionId());
    }

    /**
     * Only acts when enabled, auto-start is on and no season runs. The configured duration is
     * passed back in whole days, at least 1, e.g. 2,592,000,000 ms gives 30 days; startSeason then
     * converts it to millis again.
     */
    private void ensureSeason(long now) {
        if (!enabled
                || activeSeason != null
                || !autoStartSeason) {
            return;
        }

        startSeason(
                Bukkit.getConsoleSender(),
                configuredSeasonId,
                configuredSeasonName,
                Math.max(
                        1L,
                        configuredSeasonDurationMillis
                                / 86_400_000L
                )
        );
    }

    /**
     * Repairs state left by a restart. Operations cut off during commands are held for an
     * administrator, and an event that expired while the server was down is ended now from its
     * stored contributions. Stored mob ids are cleared because those mobs no longer exist.
     * Claiming invasions are matched against their operations, and ACTIVE invasions step back one
     * wave so the interrupted wave is fought again.
     */
    private void recoverInterruptedState() {
        for (SeasonRewardOperation operation
                : rewardOperations.values()) {
            if (operation.status()
                    == SeasonRewardStatus
                    .COMMANDS_RESERVED) {
                operation.setStatus(
                        SeasonRewardStatus
                                .REVIEW_REQUIRED_COMMANDS,
                        System.currentTimeMillis()
                );

                plugin.getLogger().warning(
                        "A premiacao "
                                + operation.id()
                                + " foi interrompida durante"
                                + " comandos externos e exige"
                                + " revisao administrativa."
                );
            }
        }

        if (activeGlobalEvent != null
                && activeGlobalEvent.endsAt()
                <= System.currentTimeMillis()) {
            endGlobalEvent(
                    Bukkit.getConsoleSender(),
                    "recuperado apos reinicio"
            );
        }

        for (InvasionRuntime runtime
                : List.copyOf(this.invasions.values())) {
            runtime.clearEntities();

            if (runtime.status()
                    == InvasionStatus.CLAIMING
                    || runtime.status()
                    == InvasionStatus
                    .REVIEW_REQUIRED) {
                String operationId =
                        invasionRewardOperationId(
                                runtime
                        );

                SeasonRewardOperation operation =
                        rewardOperations.get(
                                operationId
                        );

                // A claim whose operation was never stored is rebuilt as already held for an
                // administrator; since such an operation never passes through PENDING, the trophy
                // is granted here directly.
                if (operation == null) {
                    Island island =
                            plugin.getIslandManager()
                                    .getIsland(
                                            runtime.islandId()
                                    )
                                    .orElse(null);

                    InvasionDefinition definition =
                            invasionDefinitions.get(
                                    runtime.definitionId()
                            );

                    if (island != null
                            && definition != null) {
                        if (!definition.trophyId()
                                .isBlank()) {
                            awardTrophy(
                                    island.getId(),
                                    definition.trophyId(),
                                    activeSeason == null
                                            ? ""
                                            : activeSeason.id(),
                                    0,
                                    "INVASION"
                            );
                        }

                        operation =
                                new SeasonRewardOperation(
                                        operationId,
                                        "INVASION",
                                        island.getId(),
                                        activeSeason == null
                                                ? ""
                                                : activeSeason.id(),
                                        0,
                                        runtime.kills(),
                                        0L,
                                        definition.trophyId(),
                                        renderCommands(
                                                definition.rewardCommands(),
                                                island,
                                                0,
                                                runtime.kills(),
                                                activeSeason == null
                                                        ? ""
                                                        : activeSeason.id(),
                                                activeSeason == null
                                                        ? ""
                                                        : activeSeason.displayName()
                                        ),
                                        SeasonRewardStatus
                                                .REVIEW_REQUIRED_COMMANDS,
                                        runtime.startedAt(),
                                        System.currentTimeMillis()
                                );

                        rewardOperations.put(
                                operationId,
                                operation
                        );
                    }
                }

                // COMPLETED releases the invasion; PENDING or INTERNAL_APPLIED are left for
                // processPendingRewardOperations. A missing operation or one needing a decision
                // holds the invasion as REVIEW_REQUIRED.
                if (operation != null
                        && !operation.status()
                        .needsReview()
                        && operation.status()
                        != SeasonRewardStatus
                        .COMMANDS_RESERVED) {
                    if (operation.status()
                            == SeasonRewardStatus
                            .COMPLETED) {
                        Island island =
                                plugin.getIslandManager()
                                        .getIsland(
                                                runtime.islandId()
                                        )
                                        .orElse(null);

                        InvasionDefinition definition =
                                invasionDefinitions.get(
                                        runtime.definitionId()
                                );

                        if (island != null
                                && definition != null) {
                            finalizeInvasionReward(
                                    island,
                                    runtime,
                                    definition
                            );
                        }
                    }
                } else {
                    runtime.setStatus(
                            InvasionStatus
                                    .REVIEW_REQUIRED
                    );
                }

                continue;
            }

            if (runtime.status() == InvasionStatus.ACTIVE) {
                runtime.setWave(Math.max(0, runtime.wave() - 1));
                runtime.setStatus(InvasionStatus.PREPARING);
                runtime.setNextWaveAt(safeAdd(System.currentTimeMillis(), invasionWaveDelayMillis));
            }
        }
        markDirty();
        saveNow();
    }

    /**
     * Reads every setting from seasons.yml and clamps it: autosave at least 5 seconds, ranking
     * cache 1..300 seconds (10 gives 10,000 ms), history 1..500, ranking 3..100. Any storage mode
     * other than YAML means database storage. Definitions are rebuilt from scratch, skipping blank
     * ids, unparseable numeric keys and invasions with no usable wave.
     */
    private void reloadDefinitions() {
        YamlConfiguration config = plugin.getConfigService().get("seasons.yml");
        this.enabled = config.getBoolean("system.enabled", true);
        this.autoStartSeason = config.getBoolean("season.auto_start", true);
        this.configuredSeasonId = normalizeId(config.getString("season.id", "season_1"));
        if (this.configuredSeasonId.isBlank()) {
            this.configuredSeasonId = "season_1";
        }
        this.configuredSeasonName = config.getString("season.display_name", "&bTemporada 1");
        // The duration is at least one day before conversion, so the configured duration is never
        // zero.
        this.configuredSeasonDurationMillis = safeDaysMillis(Math.max(1L, config.getLong("season.duration_days", 30L)));
        this.rankingLimit = Math.max(3, Math.min(100, config.getInt("season.ranking.limit", 10)));
        this.historyLimit = Math.max(1, Math.min(500, config.getInt("system.history_limit", 50)));
        this.autosaveMillis = Math.max(5L, config.getLong("system.autosave_seconds", 30L)) * 1000L;
        this.sqlStorageEnabled = !"YAML".equalsIgnoreCase(
                config.getString("system.storage.mode", "DATABASE"));
        this.yamlBackupEnabled = config.getBoolean(
                "system.storage.yaml_backup", true);
        this.rankingCacheMillis =
                Math.max(
                        1_000L,
                        Math.min(
                                300_000L,
                                config.getLong(
                                        "system.ranking_cache_seconds",
                                        10L
                                ) * 1_000L
                        )
                );
        this.rankingDirty = true;
        this.maxRewardOperationsPerTick =
                Math.max(
                        1,
                        Math.min(
                                10,
                                config.getInt(
                                        "system.max_reward_operations_per_tick",
                                        1
                                )
                        )
                );
        this.minimumActionIntervalMillis =
                Math.max(
                        0L,
                        Math.min(
                                5_000L,
                                config.getLong(
                                        "season.points.minimum_action_interval_millis",
                                        150L
                                )
                        )
                );
        this.uniqueBlockPlacePositions =
                config.getBoolean(
                        "season.points.block_place_unique_positions",
                        true
                );
        this.uniqueBlockPlacePositionsLimit =
                Math.max(
                        1_000,
                        Math.min(
                                100_000,
                                config.getInt(
                                        "season.points.block_place_unique_positions_limit",
                                        5_000
                                )
                        )
                );
        this.pointValues.clear();
        this.pointValues.put(SeasonActionType.BLOCK_BREAK, Math.max(0L, config.getLong("season.points.block_break", 1L)));
        this.pointValues.put(SeasonActionType.BLOCK_PLACE, Math.max(0L, config.getLong("season.points.block_place", 0L)));
        this.pointValues.put(SeasonActionType.MOB_KILL, Math.max(0L, config.getLong("season.points.mob_kill", 3L)));
        this.pointValues.put(SeasonActionType.FISH, Math.max(0L, config.getLong("season.points.fishing", 4L)));
        this.pointValues.put(SeasonActionType.MISSION_COMPLETE, Math.max(0L, config.getLong("season.points.mission_complete", 50L)));
        this.pointValues.put(SeasonActionType.INVASION, Math.max(0L, config.getLong("season.points.invasion_action", 5L)));

        this.seasonTrophies.clear();
        // Keys that are not integers are ignored, and only positive positions with a non-blank
        // trophy are kept.
        ConfigurationSection seasonRewardSection = config.getConfigurationSection("season.ranking.rewards");
        if (seasonRewardSection != null) {
            for (String raw : seasonRewardSection.getKeys(false)) {
                try {
                    int position = Integer.parseInt(raw);
                    String trophy = normalizeId(seasonRewardSection.getString(raw + ".trophy", ""));
                    if (position > 0 && !trophy.isBlank()) {
                        this.seasonTrophies.put(position, trophy);
                    }
                } catch (NumberFormatException ignored) {
                }
            }
        }

        this.trophyDefinitions.clear();
        ConfigurationSection trophySection = config.getConfigurationSection("trophies.definitions");
        if (trophySection != null) {
            for (String raw : trophySection.getKeys(false)) {
                String id = normalizeId(raw);
                if (id.isBlank()) {
                    continue;
                }
                this.trophyDefinitions.put(id, new TrophyDefinition(
                        id,
                        trophySection.getString(raw + ".display_name", raw),
                        trophySection.getBoolean(raw + ".unique_per_season", true)
                ));
            }
        }

        this.globalDefinitions.clear();
        ConfigurationSection globalSection = config.getConfigurationSection("global_events.definitions");
        if (globalSection != null) {
            for (String raw : globalSection.getKeys(false)) {
                String id = normalizeId(raw);
                if (id.isBlank()) {
                    continue;
                }
                Material icon = Material.matchMaterial(globalSection.getString(raw + ".icon", "BEACON"));
                List<GlobalEventDefinition.RankReward> rewards = new ArrayList<>();
                ConfigurationSection ranks = globalSection.getConfigurationSection(raw + ".rank_rewards");
                if (ranks != null) {
                    for (String rankRaw : ranks.getKeys(false)) {
                        try {
                            int position = Integer.parseInt(rankRaw);
                            rewards.add(new GlobalEventDefinition.RankReward(
                                    position,
                                    Math.max(0L, ranks.getLong(rankRaw + ".season_points", 0L)),
                                    normalizeId(ranks.getString(rankRaw + ".trophy", "")),
                                    List.copyOf(ranks.getStringList(rankRaw + ".commands"))
                            ));
                        } catch (NumberFormatException ignored) {
                        }
                    }
                }
                double multiplier = globalSection.getDouble(raw + ".point_multiplier", 1.0D);
                // A negative or non-finite multiplier falls back to 1.0, meaning no change to
                // points.
                if (!Double.isFinite(multiplier) || multiplier < 0.0D) {
                    multiplier = 1.0D;
                }
                this.globalDefinitions.put(id, new GlobalEventDefinition(
                        id,
                        globalSection.getString(raw + ".display_name", raw),
                        icon == null ? Material.BEACON : icon,
                        SeasonActionType.parse(globalSection.getString(raw + ".type", "ALL"), SeasonActionType.ALL),
                        safeSecondsFromMinutes(globalSection.getLong(raw + ".duration_minutes", 30L), 1L, 43_200L),
                        multiplier,
                        Math.max(0L, globalSection.getLong(raw + ".contribution_per_action", 1L)),
                        List.copyOf(globalSection.getStringList(raw + ".start_commands")),
                        List.copyOf(globalSection.getStringList(raw + ".end_commands")),
                        List.copyOf(rewards)
                ));
            }
        }
        this.globalAutoEnabled = config.getBoolean("global_events.auto_schedule.enabled", false);
        // Minutes are clamped to 1..43,200 and converted to millis, e.g. the default 180 gives
        // 10,800,000 ms.
        this.globalAutoIntervalMillis = safeMillisFromMinutes(config.getLong("global_events.auto_schedule.interval_minutes", 180L), 1L, 43_200L);
        this.globalRotation = config.getStringList("global_events.auto_schedule.rotation").stream()
                .map(SeasonService::normalizeId)
                .filter(this.globalDefinitions::containsKey)
                .toList();
        // Only set when nothing is scheduled yet, so a reload does not push back an already
        // scheduled automatic event.
        if (this.nextGlobalAutoAt <= 0L) {
            this.nextGlobalAutoAt = safeAdd(System.currentTimeMillis(), this.globalAutoIntervalMillis);
        }

        this.invasionOwnerOnly = config.getBoolean("invasions.owner_only", true);
        // Must be set before the definitions below, because each mob group's amount is clamped to
        // this cap.
        this.invasionMaxActiveMobs = Math.max(1, Math.min(200, config.getInt("invasions.max_active_mobs_per_island", 40)));
        this.invasionSpawnRadius = Math.max(2, Math.min(64, config.getInt("invasions.spawn_radius", 14)));
        this.invasionWaveDelayMillis = safeSecondsMillis(Math.max(1L, Math.min(300L, config.getLong("invasions.wave_delay_seconds", 5L))));
        this.invasionDefinitions.clear();
        ConfigurationSection invasionSection = config.getConfigurationSection("invasions.definitions");
        if (invasionSection != null) {
            for (String raw : invasionSection.getKeys(false)) {
                String id = normalizeId(raw);
                if (id.isBlank()) {
                    continue;
                }
                List<InvasionDefinition.Wave> waves = new ArrayList<>();
                ConfigurationSection wavesSection = invasionSection.getConfigurationSection(raw + ".waves");
                if (wavesSection != null) {
                    for (String waveRaw : wavesSection.getKeys(false)) {
                        int number;
                        try {
                            number = Integer.parseInt(waveRaw);
                        } catch (NumberFormatException ignored) {
                            continue;
                        }
                        List<InvasionDefinition.MobGroup> groups = new ArrayList<>();
                        for (Map<?, ?> map : wavesSection.getMapList(waveRaw + ".mobs")) {
                            EntityType type = parseEntityType(String.valueOf(value(map, "type", "ZOMBIE")));
                            // Unknown entity types and types that are not alive are dropped
                            // without a warning.
                            if (type == null || !type.isAlive()) {
                                continue;
                            }
                            int amount = parseInt(map.get("amount"), 1, 1, this.invasionMaxActiveMobs);
                            double health = parseDouble(
                                    map.get("health_multiplier"),
                                    1.0D,
                                    0.1D,
                                    100.0D
                            );
                            double damage = parseDouble(
                                    map.get("damage_multiplier"),
                                    1.0D,
                                    0.0D,
                                    100.0D
                            );
                            groups.add(new InvasionDefinition.MobGroup(
                                    type,
                                    amount,
                                    health,
                                    damage
                            ));
                        }
                        // Waves with no valid mob group are dropped, and an invasion with no waves
                        // left is not registered.
                        if (!groups.isEmpty()) {
                            waves.add(new InvasionDefinition.Wave(number, List.copyOf(groups)));
                        }
                    }
                }
                waves.sort(Comparator.comparingInt(InvasionDefinition.Wave::number));
                if (waves.isEmpty()) {
                    continue;
                }
                Material icon = Material.matchMaterial(invasionSection.getString(raw + ".icon", "ZOMBIE_HEAD"));
                this.invasionDefinitions.put(id, new InvasionDefinition(
                        id,
                        invasionSection.getString(raw + ".display_name", raw),
                        icon == null ? Material.ZOMBIE_HEAD : icon,
                        Math.max(1, invasionSection.getInt(raw + ".minimum_island_level", 1)),
                        safeSecondsFromMinutes(invasionSection.getLong(raw + ".cooldown_minutes", 60L), 0L, 525_600L),
                        Math.max(0L, invasionSection.getLong(raw + ".completion_season_points", 250L)),
                        normalizeId(invasionSection.getString(raw + ".trophy", "")),
                        List.copyOf(invasionSection.getStringList(raw + ".reward_commands")),
                        List.copyOf(waves)
                ));
            }
        }
    }

    /**
     * Clears all in-memory state, then chooses a source: the database runtime text when present,
     * otherwise the YAML file, otherwise nothing. With database storage, a failed read or stored
     * data without runtime text throws instead of starting from partial state. Runtime sections
     * (season, event, invasions, cooldowns) always come from the YAML text; progress, trophies,
     * history and operations are then replaced by the database snapshot, or, when that is empty,
     * pushed into the database as a migration. The load ends with the state marked saved.
     */
    private void loadData() {
        this.progress.clear();
        this.trophies.clear();
        synchronized (this.history) {
            this.history.clear();
        }
        synchronized (this.globalHistory) {
            this.globalHistory.clear();
        }
        this.invasions.clear();
        this.invasionCooldowns.clear();
        this.rewardOperations.clear();
        this.activeSeason = null;
        this.activeGlobalEvent = null;

        YamlConfiguration data = new YamlConfiguration();
        String databaseRuntime = "";
        SeasonDataSnapshot databaseSnapshot = null;
        if (this.sqlStorageEnabled) {
            databaseRuntime = this.sqlRepository.loadRuntime();
            if (this.sqlRepository.loadFailed()) {
                throw new IllegalStateException(
                        "Nao foi possivel carregar o estado sazonal temporario do banco."
                );
            }
            databaseSnapshot = this.sqlRepository.load();
            if (this.sqlRepository.loadFailed()) {
                throw new IllegalStateException(
                        "Nao foi possivel carregar os dados sazonais do banco."
                );
            }
            if (databaseRuntime.isBlank()
                    && !databaseSnapshot.isEmpty()) {
                throw new IllegalStateException(
                        "O banco possui dados sazonais, mas o estado temporario season_runtime esta ausente."
                );
            }
        }
        if (!databaseRuntime.isBlank()) {
            try {
                data.loadFromString(databaseRuntime);
            } catch (InvalidConfigurationException exception) {
                throw new IllegalStateException(
                        "O estado sazonal temporario armazenado no banco e invalido.",
                        exception
                );
            }
        } else if (this.dataFile.isFile()) {
            data = YamlConfiguration.loadConfiguration(this.dataFile);
        } else if (!this.sqlStorageEnabled
                || databaseSnapshot == null
                || databaseSnapshot.isEmpty()) {
            // Nothing stored anywhere: the service starts empty.
            return;
        }
        String seasonId = normalizeId(data.getString("active_season.id", ""));
        if (!seasonId.isBlank()) {
            this.activeSeason = new ActiveSeason(
                    seasonId,
                    data.getString("active_season.display_name", seasonId),
                    Math.max(0L, data.getLong("active_season.started_at", 0L)),
                    Math.max(0L, data.getLong("active_season.ends_at", 0L))
            );
        }

        ConfigurationSection progressSection = data.getConfigurationSection("progress");
        if (progressSection != null) {
            for (String raw : progressSection.getKeys(false)) {
                try {
                    UUID islandId = UUID.fromString(raw);
                    Map<String, Long> categories = new LinkedHashMap<>();
                    ConfigurationSection categoriesSection = progressSection.getConfigurationSection(raw + ".categories");
                    if (categoriesSection != null) {
                        for (String category : categoriesSection.getKeys(false)) {
                            categories.put(category, Math.max(0L, categoriesSection.getLong(category, 0L)));
                        }
                    }
                    // Stored placements are cut to the current limit so a lowered limit takes
                    // effect at load.
                    List<String> rewardedPlacements =
                            progressSection
                                    .getStringList(
                                            raw + ".rewarded_placements"
                                    )
                                    .stream()
                                    .limit(
                                            uniqueBlockPlacePositionsLimit
                                    )
                                    .toList();

                    progress.put(
                            islandId,
                            new SeasonProgress(
                                    islandId,
                                    progressSection.getLong(
                                            raw + ".points",
                                            0L
                                    ),
                                    categories,
                                    rewardedPlacements,
                                    progressSection.getLong(
                                            raw + ".updated_at",
                                            0L
                                    )
                            )
                    );
                } catch (IllegalArgumentException ignored) {
                }
            }
        }

        ConfigurationSection trophySection = data.getConfigurationSection("trophies");
        if (trophySection != null) {
            for (String raw : trophySection.getKeys(false)) {
                try {
                    UUID islandId = UUID.fromString(raw);
                    List<SeasonTrophy> loaded = new ArrayList<>();
                    for (Map<?, ?> map : trophySection.getMapList(raw)) {
                        loaded.add(new SeasonTrophy(
                                String.valueOf(value(map, "id", "unknown")),
                                String.valueOf(value(map, "display_name", "Trofeu")),
                                String.valueOf(value(map, "season_id", "")),
                                parseInt(map.get("position"), 0, 0, 1000),
                                parseLong(map.get("awarded_at"), 0L),
                                String.valueOf(value(map, "source", "UNKNOWN"))
                        ));
                    }
                    this.trophies.put(islandId, List.copyOf(loaded));
                } catch (IllegalArgumentException ignored) {
                }
            }
        }

        loadSeasonHistory(data.getMapList("history.seasons"));
        loadGlobalHistory(data.getMapList("history.global_events"));

        // Operations without an id are skipped; an unparseable status falls back to PENDING, which
        // puts the operation back in the queue.
        for (Map<?, ?> map : data.getMapList("reward_operations")) {
            String id = String.valueOf(value(map, "id", ""));

            if (id.isBlank()) {
                continue;
            }

            UUID islandId = parseUuid(
                    String.valueOf(
                            value(
                                    map,
                                    "island_id",
                                    ""
                            )
                    )
            );

            List<String> commands = new ArrayList<>();

            Object rawCommands = map.get("commands");

            if (rawCommands instanceof List<?> values) {
                for (Object command : values) {
                    if (command != null
                            && !String.valueOf(command)
                            .isBlank()) {
                        commands.add(
                                String.valueOf(command)
                        );
                    }
                }
            }

            rewardOperations.put(
                    id,
                    new SeasonRewardOperation(
                            id,
                            String.valueOf(
                                    value(
                                            map,
                                            "source",
                                            "UNKNOWN"
                                    )
                            ),
                            islandId,
                            String.valueOf(
                                    value(
                                            map,
                                            "season_id",
                                            ""
                                    )
                            ),
                            parseInt(
                                    map.get("position"),
                                    0,
                                    0,
                                    1_000
                            ),
                            parseLong(
                                    map.get("score"),
                                    0L
                            ),
                            parseLong(
                                    map.get("season_points"),
                                    0L
                            ),
                            String.valueOf(
                                    value(
                                            map,
                                            "trophy_id",
                                            ""
                                    )
                            ),
                            List.copyOf(commands),
                            SeasonRewardStatus.parse(
                                    String.valueOf(
                                            value(
                                                    map,
                                                    "status",
                                                    "PENDING"
                                            )
                                    ),
                                    SeasonRewardStatus.PENDING
                            ),
                            parseLong(
                                    map.get("created_at"),
                                    0L
                            ),
                            parseLong(
                                    map.get("updated_at"),
                                    0L
                            )
                    )
            );
        }

        String eventId = normalizeId(data.getString("global.active.id", ""));
        if (!eventId.isBlank()) {
            Map<UUID, Long> contributions = new LinkedHashMap<>();
            ConfigurationSection contributionSection = data.getConfigurationSection("global.active.contributions");
            if (contributionSection != null) {
                for (String raw : contributionSection.getKeys(false)) {
                    try {
                        contributions.put(
                                UUID.fromString(raw),
                                Math.max(0L, contributionSection.getLong(raw, 0L))
                        );
                    } catch (IllegalArgumentException ignored) {
                    }
                }
            }
            this.activeGlobalEvent = new GlobalEventRuntime(
                    eventId,
                    data.getLong("global.active.started_at", 0L),
                    data.getLong("global.active.ends_at", 0L),
                    contributions
            );
        }
        this.nextGlobalAutoAt = Math.max(0L, data.getLong("global.next_auto_at", 0L));
        this.globalRotationIndex = Math.max(0, data.getInt("global.rotation_index", 0));

        ConfigurationSection invasionSection = data.getConfigurationSection("invasions.active");
        if (invasionSection != null) {
            for (String raw : invasionSection.getKeys(false)) {
                try {
                    UUID islandId = UUID.fromString(raw);
                    // A missing or blank starter id yields null rather than failing the whole
                    // invasion.
                    UUID startedBy = parseUuid(invasionSection.getString(raw + ".started_by"));
                    Set<UUID> entities = new LinkedHashSet<>();
                    for (String entityRaw : invasionSection.getStringList(raw + ".entities")) {
                        UUID entityId = parseUuid(entityRaw);
                        if (entityId != null) {
                            entities.add(entityId);
                        }
                    }
                    this.invasions.put(islandId, new InvasionRuntime(
                            islandId,
                            invasionSection.getString(raw + ".definition", ""),
                            startedBy,
                            invasionSection.getLong(raw + ".started_at", 0L),
                            InvasionStatus.parse(invasionSection.getString(raw + ".status"), InvasionStatus.PREPARING),
                            invasionSection.getInt(raw + ".wave", 0),
                            invasionSection.getLong(raw + ".kills", 0L),
                            invasionSection.getLong(raw + ".next_wave_at", 0L),
                            entities
                    ));
                } catch (IllegalArgumentException ignored) {
                }
            }
        }
        ConfigurationSection cooldownSection = data.getConfigurationSection("invasions.cooldowns");
        if (cooldownSection != null) {
            for (String raw : cooldownSection.getKeys(false)) {
                try {
                    UUID islandId = UUID.fromString(raw);
                    Map<String, Long> values = new ConcurrentHashMap<>();
                    ConfigurationSection byDefinition = cooldownSection.getConfigurationSection(raw);
                    if (byDefinition != null) {
                        for (String id : byDefinition.getKeys(false)) {
                            values.put(normalizeId(id), Math.max(0L, byDefinition.getLong(id, 0L)));
                        }
                    }
                    this.invasionCooldowns.put(islandId, values);
                } catch (IllegalArgumentException ignored) {
                }
            }
        }
        if (this.sqlStorageEnabled) {
            if (databaseSnapshot == null) {
                throw new IllegalStateException(
                        "Snapshot sazonal do banco nao foi inicializado."
                );
            }
            // An empty database with non-empty YAML data means a first switch to the database, so
            // the YAML-derived state is written there.
            if (databaseSnapshot.isEmpty()) {
                SeasonDataSnapshot yamlSnapshot = snapshot();
                if (!yamlSnapshot.isEmpty()
                        && this.sqlRepository.save(
                                yamlSnapshot,
                                buildData(yamlSnapshot).saveToString()
                )) {
                    plugin.getLogger().info(
                            "Seasonal YAML data migrated to "
                                    + plugin.getStorageService()
                                    .getDatabaseType()
                                    + "."
                    );
                }
            } else {
                applySnapshot(databaseSnapshot);
            }
        }
        // The state just loaded matches storage, so versions are reset and nothing is marked
        // unsaved.
        rankingDirty = true;
        synchronized (asyncSaveLock) {
            stateVersion = 0L;
            persistedVersion = 0L;
            dirty = false;
            asyncSaveRequested = false;
        }
        this.lastSaveAt = System.currentTimeMillis();
    }

    /**
     * Synchronized and waits for any running async save first, so an older background write cannot
     * finish after this newer one. With database storage the database is written first, and the
     * file only after that succeeds; a failure on either side leaves the state marked unsaved and
     * returns false.
     */
    private synchronized boolean saveNow() {
        if (this.asyncSaveRunning) {
            awaitAsyncSave();
        }
        // While the plugin is disabled and its data folder is gone, nothing is written.
        if (!plugin.isEnabled() && !this.dataFile.getParentFile().exists()) {
            return false;
        }
        // The version is captured before the snapshot so SeasonSavePolicy can tell whether changes
        // arrived while it was being written.
        long snapshotVersion;
        synchronized (this.asyncSaveLock) {
            snapshotVersion = this.stateVersion;
        }
        SeasonDataSnapshot snapshot = snapshot();
        YamlConfiguration data = buildData(snapshot);
        try {
            if (!this.sqlStorageEnabled
                    || this.sqlRepository.save(
                    snapshot,
                    data.saveToString()
            )) {
                atomicSave(data, this.dataFile);
                synchronized (this.asyncSaveLock) {
                    SeasonSavePolicy.Completion completion =
                            SeasonSavePolicy.resolve(
                                    this.stateVersion,
                                    this.persistedVersion,
                                    snapshotVersion,
                                    true,
                                    false
                            );
                    this.persistedVersion = completion.persistedVersion();
                    this.dirty = completion.dirty();
                }
                this.lastSaveAt = System.currentTimeMillis();
                return true;
            }
            synchronized (this.asyncSaveLock) {
                this.dirty = true;
            }
            return false;
        } catch (IOException exception) {
            plugin.getLogger().log(Level.SEVERE, "Nao foi possivel salvar seasons-data.yml", exception);
            synchronized (this.asyncSaveLock) {
                this.dirty = true;
            }
        }
        return false;
    }

    /**
     * Runtime sections are always written, since this same text is what the database stores as
     * runtime and what loadData parses back. The heavy sections are written only when storage is
     * YAML or a YAML backup is wanted; otherwise a single marker takes their place. The active
     * season and event come from the live fields, not from the snapshot.
     */
    private YamlConfiguration buildData(SeasonDataSnapshot snapshot) {
        YamlConfiguration data = new YamlConfiguration();
        data.set("schema", DATA_SCHEMA);
        if (activeSeason != null) {
            data.set("active_season.id", activeSeason.id());
            data.set("active_season.display_name", activeSeason.displayName());
            data.set("active_season.started_at", activeSeason.startedAt());
            data.set("active_season.ends_at", activeSeason.endsAt());
        }
        if (this.sqlStorageEnabled && !this.yamlBackupEnabled) {
            data.set("sql_storage", true);
        } else {
            for (SeasonProgress state : snapshot.progress().values()) {
                String path = "progress." + state.islandId();
                data.set(path + ".points", state.points());
                data.set(path + ".updated_at", state.updatedAt());
                state.categories().forEach((category, value) ->
                        data.set(path + ".categories." + category, value));
                data.set(
                        path + ".rewarded_placements",
                        new ArrayList<>(state.rewardedPlacements())
                );
            }
            snapshot.trophies().forEach((islandId, values) -> {
                List<Map<String, Object>> serialized = new ArrayList<>();
                for (SeasonTrophy trophy : values) {
                    Map<String, Object> map = new LinkedHashMap<>();
                    map.put("id", trophy.id());
                    map.put("display_name", trophy.displayName());
                    map.put("season_id", trophy.seasonId());
                    map.put("position", trophy.position());
                    map.put("awarded_at", trophy.awardedAt());
                    map.put("source", trophy.source());
                    serialized.add(map);
                }
                data.set("trophies." + islandId, serialized);
            });
            data.set("history.seasons", serializeSeasonHistory(snapshot.history()));
            data.set("history.global_events", serializeGlobalHistory(snapshot.globalHistory()));

            List<Map<String, Object>> serializedOperations = new ArrayList<>();
            snapshot.rewardOperations().values().stream()
                    .sorted(Comparator.comparingLong(
                            SeasonRewardOperation::createdAt
                    ))
                    .forEach(operation -> {
                        Map<String, Object> map =
                                new LinkedHashMap<>();

                        map.put("id", operation.id());
                        map.put("source", operation.source());
                        map.put(
                                "island_id",
                                operation.islandId() == null
                                        ? ""
                                        : operation.islandId().toString()
                        );
                        map.put("season_id", operation.seasonId());
                        map.put("position", operation.position());
                        map.put("score", operation.score());
                        map.put(
                                "season_points",
                                operation.seasonPoints()
                        );
                        map.put(
                                "trophy_id",
                                operation.trophyId()
                        );
                        map.put(
                                "commands",
                                operation.commands()
                        );
                        map.put(
                                "status",
                                operation.status().name()
                        );
                        map.put(
                                "created_at",
                                operation.createdAt()
                        );
                        map.put(
                                "updated_at",
                                operation.updatedAt()
                        );

                        serializedOperations.add(map);
                    });

            data.set(
                    "reward_operations",
                    serializedOperations
            );
        }
        if (this.activeGlobalEvent != null) {
            data.set("global.active.id", this.activeGlobalEvent.definitionId());
            data.set("global.active.started_at", this.activeGlobalEvent.startedAt());
            data.set("global.active.ends_at", this.activeGlobalEvent.endsAt());
            this.activeGlobalEvent.contributions().forEach((id, value) ->
                    data.set("global.active.contributions." + id, value));
        }
        data.set("global.next_auto_at", this.nextGlobalAutoAt);
        data.set("global.rotation_index", this.globalRotationIndex);

        for (InvasionRuntime runtime : this.invasions.values()) {
            String path = "invasions.active." + runtime.islandId();
            data.set(path + ".definition", runtime.definitionId());
            data.set(path + ".started_by", runtime.startedBy() == null ? "" : runtime.startedBy().toString());
            data.set(path + ".started_at", runtime.startedAt());
            data.set(path + ".status", runtime.status().name());
            data.set(path + ".wave", runtime.wave());
            data.set(path + ".kills", runtime.kills());
            data.set(path + ".next_wave_at", runtime.nextWaveAt());
            data.set(path + ".entities", runtime.aliveEntities().stream().map(UUID::toString).toList());
        }
        this.invasionCooldowns.forEach((islandId, values) -> values.forEach((id, value) ->
                data.set("invasions.cooldowns." + islandId + "." + id, value)));
        return data;
    }

    /**
     * Builds new progress and operation objects and immutable maps and lists, so the data being
     * written is separated from the live maps changed later by the game.
     */
    private SeasonDataSnapshot snapshot() {
        Map<UUID, SeasonProgress> progressCopy = new LinkedHashMap<>();
        this.progress.forEach((id, state) -> progressCopy.put(
                id,
                new SeasonProgress(
                        id,
                        state.points(),
                        state.categories(),
                        state.rewardedPlacements(),
                        state.updatedAt()
                )
        ));
        Map<UUID, List<SeasonTrophy>> trophyCopy = new LinkedHashMap<>();
        this.trophies.forEach((id, values) -> trophyCopy.put(id, List.copyOf(values)));
        List<SeasonHistoryEntry> seasonHistory;
        synchronized (this.history) {
            seasonHistory = List.copyOf(this.history);
        }
        List<GlobalEventHistoryEntry> eventHistory;
        synchronized (this.globalHistory) {
            eventHistory = List.copyOf(this.globalHistory);
        }
        Map<String, SeasonRewardOperation> operationCopy =
                new LinkedHashMap<>();

        rewardOperations.forEach(
                (id, operation) -> operationCopy.put(
                        id,
                        new SeasonRewardOperation(
                                operation.id(),
                                operation.source(),
                                operation.islandId(),
                                operation.seasonId(),
                                operation.position(),
                                operation.score(),
                                operation.seasonPoints(),
                                operation.trophyId(),
                                operation.commands(),
                                operation.status(),
                                operation.createdAt(),
                                operation.updatedAt()
                        )
                )
        );

        return new SeasonDataSnapshot(
             Map.copyOf(progressCopy),
             Map.copyOf(trophyCopy),
             seasonHistory,
             eventHistory,
             Map.copyOf(operationCopy)
        );
    }

    /**
     * Only one autosave runs at a time; a request during one just sets a flag. The snapshot and
     * YAML are built on the calling thread, and only the database and file writes run on the
     * storage executor. When the finished save needs a successor, it is queued through the
     * scheduler so the next snapshot is again taken on the server thread.
     */
    private void queueAsyncSave() {
        long snapshotVersion;
        synchronized (this.asyncSaveLock) {
            if (this.asyncSaveRunning) {
                this.asyncSaveRequested = true;
                return;
            }
            this.asyncSaveRunning = true;
            this.asyncSaveRequested = false;
            snapshotVersion = this.stateVersion;
        }

        SeasonDataSnapshot snapshot;
        YamlConfiguration data;
        try {
            snapshot = snapshot();
            data = buildData(snapshot);
        } catch (RuntimeException exception) {
            synchronized (this.asyncSaveLock) {
                this.asyncSaveRunning = false;
                this.dirty = true;
            }
            plugin.getLogger().log(Level.SEVERE, "Nao foi possivel preparar o autosave sazonal", exception);
            return;
        }

        this.asyncSaveFuture = plugin.getStorageService().executor().submit(() -> {
            boolean saved = true;
            // A failed database write skips the file write as well, matching saveNow.
            if (this.sqlStorageEnabled
                    && !this.sqlRepository.save(snapshot, data.saveToString())) {
                saved = false;
            }
            if (saved) {
                try {
                    atomicSave(data, this.dataFile);
                } catch (IOException exception) {
                    saved = false;
                    plugin.getLogger().log(Level.SEVERE, "Nao foi possivel salvar seasons-data.yml", exception);
                }
            }
            boolean repeat;
            synchronized (this.asyncSaveLock) {
                this.asyncSaveRunning = false;
                SeasonSavePolicy.Completion completion =
                        SeasonSavePolicy.resolve(
                                this.stateVersion,
                                this.persistedVersion,
                                snapshotVersion,
                                saved,
                                this.asyncSaveRequested
                        );
                this.persistedVersion = completion.persistedVersion();
                this.dirty = completion.dirty();
                repeat = completion.repeat();
                this.asyncSaveRequested = false;
                if (saved) {
                    this.lastSaveAt = System.currentTimeMillis();
                }
            }
            if (repeat && plugin.isEnabled()) {
                Bukkit.getScheduler().runTask(plugin, this::queueAsyncSave);
            }
        });
    }

    /**
     * Waits up to 30 seconds; a timeout or failure is only logged, and the caller goes on to save
     * anyway.
     */
    private void awaitAsyncSave() {
        Future<?> future = this.asyncSaveFuture;
        if (future == null) {
            return;
        }

        try {
            future.get(30, TimeUnit.SECONDS);
        } catch (Exception exception) {
            plugin.getLogger().log(Level.WARNING, "Nao foi possivel aguardar o autosave sazonal; sera feita uma gravacao final.", exception);
        }
    }

    /**
     * Replaces stored collections with database contents and trims the histories to the current
     * limit.
     */
    private void applySnapshot(SeasonDataSnapshot snapshot) {
        this.progress.clear();
        this.progress.putAll(snapshot.progress());
        this.trophies.clear();
        snapshot.trophies().forEach((id, values) ->
                this.trophies.put(id, List.copyOf(values)));
        synchronized (this.history) {
            this.history.clear();
            this.history.addAll(snapshot.history());
            trim(this.history, this.historyLimit);
        }
        synchronized (this.globalHistory) {
            this.globalHistory.clear();
            this.globalHistory.addAll(snapshot.globalHistory());
            trim(this.globalHistory, this.historyLimit);
        }

        rewardOperations.clear();
        rewardOperations.putAll(
                snapshot.rewardOperations()
        );
    }

    /**
     * Entries are appended in stored order, which is already newest first. Winners lacking a valid
     * island id are dropped, missing fields take defaults, and the result is trimmed to
     * historyLimit.
     */
    private void loadSeasonHistory(List<Map<?, ?>> maps) {
        synchronized (this.history) {
            for (Map<?, ?> map : maps) {
                List<SeasonHistoryEntry.Winner> winners = new ArrayList<>();
                Object rawWinners = map.get("winners");
                if (rawWinners instanceof List<?> list) {
                    for (Object raw : list) {
                        if (!(raw instanceof Map<?, ?> winner)) {
                            continue;
                        }
                        UUID id = parseUuid(String.valueOf(winner.get("island_id")));
                        if (id == null) {
                            continue;
                        }
                        winners.add(new SeasonHistoryEntry.Winner(
                                parseInt(winner.get("position"), 0, 0, 1000),
                                id,
                                String.valueOf(value(
                                        winner,
                                        "island_name",
                                        "Ilha"
                                )),
                                String.valueOf(value(
                                        winner,
                                        "owner_name",
                                        "Desconhecido"
                                )),
                                parseLong(
                                        winner.get("points"),
                                        0L
                                )
                        ));
                    }
                }
                this.history.add(new SeasonHistoryEntry(
                        String.valueOf(value(
                                map,
                                "season_id",
                                "unknown"
                        )),
                        String.valueOf(value(
                                map,
                                "display_name",
                                "Temporada"
                        )),
                        parseLong(
                                map.get("started_at"),
                                0L
                        ),
                        parseLong(
                                map.get("ended_at"),
                                0L
                        ),
                        List.copyOf(winners),
                        parseLong(
                                map.get(
                                        "participating_islands"
                                ),
                                0L
                        ),
                        parseLong(
                                map.get("total_points"),
                                0L
                        )
                ));
            }
            trim(this.history, this.historyLimit);
        }
    }

    /**
     * Same as loadSeasonHistory, except that a missing participant count defaults to the number of
     * winners read.
     */
    private void loadGlobalHistory(List<Map<?, ?>> maps) {
        synchronized (this.globalHistory) {
            for (Map<?, ?> map : maps) {
                List<GlobalEventHistoryEntry.Winner> winners = new ArrayList<>();
                Object rawWinners = map.get("winners");
                if (rawWinners instanceof List<?> list) {
                    for (Object raw : list) {
                        if (!(raw instanceof Map<?, ?> winner)) {
                            continue;
                        }
                        UUID id = parseUuid(String.valueOf(winner.get("island_id")));
                        if (id == null) {
                            continue;
                        }
                        winners.add(new GlobalEventHistoryEntry.Winner(
                                parseInt(winner.get("position"), 0, 0, 1000),
                                id,
                                String.valueOf(value(
                                        winner,
                                        "island_name",
                                        "Ilha"
                                )),
                                String.valueOf(value(
                                        winner,
                                        "owner_name",
                                        "Desconhecido"
                                )),
                                parseLong(
                                        winner.get("contribution"),
                                        0L
                                )
                        ));
                    }
                }
                this.globalHistory.add(new GlobalEventHistoryEntry(
                        String.valueOf(value(
                                map,
                                "event_id",
                                "unknown"
                        )),
                        String.valueOf(value(
                                map,
                                "display_name",
                                "Evento"
                        )),
                        parseLong(
                                map.get("started_at"),
                                0L
                        ),
                        parseLong(
                                map.get("ended_at"),
                                0L
                        ),
                        List.copyOf(winners),
                        parseLong(
                                map.get(
                                        "participating_islands"
                                ),
                                winners.size()
                        ),
                        parseLong(
                                map.get(
                                        "total_contribution"
                                ),
                                0L
                        )
                ));
            }
            trim(this.globalHistory, this.historyLimit);
        }
    }

    /**
     * Each entry becomes a plain map with a nested winners list, the form loadSeasonHistory reads
     * back.
     */
    private List<Map<String, Object>> serializeSeasonHistory(List<SeasonHistoryEntry> values) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (SeasonHistoryEntry entry : values) {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("season_id", entry.seasonId());
            map.put("display_name", entry.displayName());
            map.put("started_at", entry.startedAt());
            map.put("ended_at", entry.endedAt());
            map.put("participating_islands", entry.participatingIslands());
            map.put("total_points", entry.totalPoints());
            List<Map<String, Object>> winners = new ArrayList<>();
            for (SeasonHistoryEntry.Winner winner : entry.winners()) {
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("position", winner.position());
                item.put("island_id", winner.islandId().toString());
                item.put("island_name", winner.islandName());
                item.put("owner_name", winner.ownerName());
                item.put("points", winner.points());
                winners.add(item);
            }
            map.put("winners", winners);
            result.add(map);
        }
        return result;
    }

    private List<Map<String, Object>> serializeGlobalHistory(List<GlobalEventHistoryEntry> values) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (GlobalEventHistoryEntry entry : values) {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("event_id", entry.eventId());
            map.put("display_name", entry.displayName());
            map.put("started_at", entry.startedAt());
            map.put("ended_at", entry.endedAt());
            map.put("participating_islands", entry.participatingIslands());
            map.put("total_contribution", entry.totalContribution());
            List<Map<String, Object>> winners = new ArrayList<>();
            for (GlobalEventHistoryEntry.Winner winner : entry.winners()) {
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("position", winner.position());
                item.put("island_id", winner.islandId().toString());
                item.put("island_name", winner.islandName());
                item.put("owner_name", winner.ownerName());
                item.put("contribution", winner.contribution());
                winners.add(item);
            }
            map.put("winners", winners);
            result.add(map);
        }
        return result;
    }

    /**
     * First run after 20 ticks and then every 20, about once per second at the normal tick rate;
     * does nothing if the timer already exists.
     */
    private void startTask() {
        if (this.task != null) {
            return;
        }
        this.task = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 20L, 20L);
    }

    private void restartTask() {
        if (this.task != null) {
            this.task.cancel();
        }
        this.task = null;
        startTask();
    }

    private void removeAllInvasionEntities() {
        for (InvasionRuntime runtime : this.invasions.values()) {
            removeInvasionEntities(runtime);
        }
    }

    /**
     * Mobs that cannot be found, for example in unloaded chunks, are simply forgotten; the set is
     * emptied in every case.
     */
    private void removeInvasionEntities(InvasionRuntime runtime) {
        for (UUID entityId : runtime.aliveEntities()) {
            Entity entity = Bukkit.getEntity(entityId);
            if (entity != null) {
                entity.remove();
            }
        }
        runtime.clearEntities();
    }

    /**
     * Every change bumps the version; if an async save is in flight, it is asked to run again so
     * this change is not lost.
     */
    private void markDirty() {
        synchronized (this.asyncSaveLock) {
            this.stateVersion++;
            this.dirty = true;
            if (this.asyncSaveRunning) {
                this.asyncSaveRequested = true;
            }
        }

        this.rankingDirty = true;
    }

    /**
     * Rendered once and sent to every online player and the console.
     */
    private void broadcastLang(String path, Map<String, String> placeholders) {
        String message = plugin.getLanguageService().render(path, placeholders);
        Bukkit.getOnlinePlayers().forEach(player -> player.sendMessage(message));
        Bukkit.getConsoleSender().sendMessage(message);
    }

    /**
     * Goes to island members who are online; offline members are skipped.
     */
    private void broadcastIslandLang(Island island, String path, Map<String, String> placeholders) {
        if (island == null) {
            return;
        }
        String message = plugin.getLanguageService().render(path, placeholders);
        for (UUID id : island.getMembers().keySet()) {
            Player player = Bukkit.getPlayer(id);
            if (player != null) {
                player.sendMessage(message);
            }
        }
    }

    private void playGlobalSound(String path) {
        Bukkit.getOnlinePlayers().forEach(player ->
                plugin.getSoundService().playConfiguredSound(player, path));
    }

    private void playIslandSound(Island island, String path) {
        if (island == null) {
            return;
        }
        island.getMembers().keySet().forEach(id -> {
            Player player = Bukkit.getPlayer(id);
            if (player != null) {
                plugin.getSoundService().playConfiguredSound(player, path);
            }
        });
    }

    /**
     * A null sender, such as a missing player, is ignored silently.
     */
    private void sendLang(CommandSender sender, String path, Map<String, String> placeholders) {
        if (sender != null) {
            plugin.getLanguageService().send(sender, path, placeholders);
        }
    }

    /**
     * Writes a temporary file beside the target, then moves it over the target, atomically where
     * the file system allows and as a plain replace otherwise, so readers see either the old file
     * or the complete new one.
     */
    private static void atomicSave(YamlConfiguration config, File file) throws IOException {
        File parent = file.getParentFile();
        if (parent != null) {
            Files.createDirectories(parent.toPath());
        }
        File temporary = new File(file.getParentFile(), file.getName() + ".tmp");
        config.save(temporary);
        try {
            Files.move(
                    temporary.toPath(),
                    file.toPath(),
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE
            );
        } catch (AtomicMoveNotSupportedException ignored) {
            Files.move(
                    temporary.toPath(),
                    file.toPath(),
                    StandardCopyOption.REPLACE_EXISTING
            );
        }
    }



    /**
     * Gives the requested id if unused, else the first free "_N" suffix from 2, e.g. with season_1
     * and season_1_2 used it returns season_1_3. A blank id becomes "season". If all suffixes up
     * to 999,999 are taken, the result ends in "_1000000" without being checked.
     */
    private String nextAvailableSeasonId(String requested) {
        String base = normalizeId(requested);
        if (base.isBlank()) {
            base = "season";
        }

        Set<String> used = new LinkedHashSet<>();
        synchronized (this.history) {
            for (SeasonHistoryEntry entry : this.history) {
                used.add(normalizeId(entry.seasonId()));
            }
        }
        if (this.activeSeason != null) {
            used.add(normalizeId(this.activeSeason.id()));
        }

        if (!used.contains(base)) {
            return base;
        }
        int suffix;
        for (suffix = 2; suffix < 1_000_000; suffix++) {
            if (!used.contains(base + "_" + suffix)) {
                break;
            }
        }
        return base + "_" + suffix;
    }

    /**
     * Non-positive input gives 0 and values too large saturate at Long.MAX_VALUE, e.g. 90 gives
     * 90,000.
     */
    private static long safeSecondsMillis(long seconds) {
        if (seconds <= 0L) {
            return 0L;
        }
        return seconds > Long.MAX_VALUE / 1000L
                ? Long.MAX_VALUE
                : seconds * 1000L;
    }

    /**
     * Clamps first, then converts, e.g. 90 minutes within 1..43,200 gives 5,400 seconds.
     */
    private static long safeSecondsFromMinutes(long minutes, long minimum, long maximum) {
        long clamped = Math.max(minimum, Math.min(maximum, minutes));
        return clamped > Long.MAX_VALUE / 60L ? Long.MAX_VALUE : clamped * 60L;
    }

    private static long safeMillisFromMinutes(long minutes, long minimum, long maximum) {
        return safeSecondsMillis(
                safeSecondsFromMinutes(minutes, minimum, maximum)
        );
    }

    /**
     * Trims, lowercases in the root locale and turns spaces into underscores, e.g. " Summer Cup "
     * becomes "summer_cup"; other whitespace is kept.
     */
    private static String normalizeId(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT).replace(' ', '_');
    }

    /**
     * For example 30 days gives 2,592,000,000 ms; non-positive days give 0 and huge values
     * saturate.
     */
    private static long safeDaysMillis(long days) {
        if (days <= 0L) {
            return 0L;
        }
        return days > Long.MAX_VALUE / 86_400_000L ? Long.MAX_VALUE : days * 86_400_000L;
    }

    /**
     * Saturating addition: now plus Long.MAX_VALUE stays at Long.MAX_VALUE instead of wrapping to
     * a past time.
     */
    private static long safeAdd(long left, long right) {
        if (right > 0L && left > Long.MAX_VALUE - right) {
            return Long.MAX_VALUE;
        }
        if (right < 0L && left < Long.MIN_VALUE - right) {
            return Long.MIN_VALUE;
        }
        return left + right;
    }

    /**
     * Removes from the end, so lists kept newest first lose their oldest entries; a negative limit
     * empties the list.
     */
    private static <T> void trim(List<T> values, int limit) {
        while (values.size() > Math.max(0, limit)) {
            values.removeLast();
        }
    }

    private static UUID parseUuid(String raw) {
        // The text "null" is rejected too because callers pass String.valueOf of possibly null
        // values.
        if (raw == null || raw.isBlank() || raw.equals("null")) {
            return null;
        }
        try {
            return UUID.fromString(raw);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    private static EntityType parseEntityType(String raw) {
        if (raw == null) {
            return null;
        }
        try {
            return EntityType.valueOf(raw.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    private static Object value(
            Map<?, ?> map,
            Object key,
            Object fallback
    ) {
        if (map == null || !map.containsKey(key)) {
            return fallback;
        }

        Object value = map.get(key);

        return value == null ? fallback : value;
    }

    /**
     * Numbers are truncated by intValue, text is parsed, and the result is clamped, e.g. 5,000
     * with a maximum of 1,000 gives 1,000. Unparseable input, including null, returns the
     * fallback, which is not clamped.
     */
    private static int parseInt(
            Object value,
            int fallback,
            int minimum,
            int maximum
    ) {
        try {
            int parsed = value instanceof Number number
                    ? number.intValue()
                    : Integer.parseInt(String.valueOf(value));

            return Math.max(minimum, Math.min(maximum, parsed));
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * Null becomes the text "null", which fails to parse and so returns the fallback.
     */
    private static long parseLong(Object value, long fallback) {
        try {
            return value instanceof Number number
                    ? number.longValue()
                    : Long.parseLong(String.valueOf(value));
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * NaN and infinities return the fallback instead of being clamped.
     */
    private static double parseDouble(
            Object value,
            double fallback,
            double minimum,
            double maximum
    ) {
        try {
            double parsed = value instanceof Number number
                    ? number.doubleValue()
                    : Double.parseDouble(String.valueOf(value));

            if (!Double.isFinite(parsed)) {
                return fallback;
            }

            return Math.max(minimum, Math.min(maximum, parsed));
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * A unique trophy is granted at most once per island per season; when unique is false, the
     * same trophy may be granted repeatedly.
     */
    private record TrophyDefinition(String id, String displayName, boolean unique) {
    }
}
