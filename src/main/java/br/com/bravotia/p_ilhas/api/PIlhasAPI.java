package br.com.bravotia.p_ilhas.api;

import br.com.bravotia.p_ilhas.P_Ilhas;
import br.com.bravotia.p_ilhas.island.Island;
import br.com.bravotia.p_ilhas.pet.PetState;
import br.com.bravotia.p_ilhas.reputation.ReputationStats;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;

/**
 * Public service resolved through Bukkit's Services Manager.
 *
 * <p>State-changing operations dispatch internally to the server primary thread and return a
 * {@link CompletableFuture} so external plugins can remain non-blocking.</p>
 *
 * <p>Resolve the service in another plugin as follows:</p>
 * <pre>{@code
 * PIlhasAPI api = Bukkit.getServicesManager().load(PIlhasAPI.class);
 * }</pre>
 */
public final class PIlhasAPI {

    /** Semantic version of the public P_Ilhas API contract. */
    public static final String API_VERSION = "2.0.0";

    /**
     * Set.of is immutable, so getCapabilities can hand it out directly. A new public feature needs
     * its string added here before hasCapability reports it.
     */
    private static final Set<String> CAPABILITIES = Set.of(
            "api.structured-results",
            "islands.read",
            "islands.snapshots",
            "islands.teleport-home",
            "pets.read",
            "pets.appearance.read",
            "pets.appearance.write",
            "pets.appearance.events",
            "pets.evolution.read");

    private final P_Ilhas plugin;

    public PIlhasAPI(P_Ilhas plugin) {
        this.plugin = plugin;
    }

    /**
     * Empty when no provider is registered with the Services Manager, because load returns null in
     * that case.
     */
    public static Optional<PIlhasAPI> get() {
        return Optional.ofNullable(Bukkit.getServicesManager().load(PIlhasAPI.class));
    }

    public String getApiVersion() {
        return API_VERSION;
    }

    public String getPluginVersion() {
        return plugin.getPluginMeta().getVersion();
    }

    /**
     * Every *Result method and withIsland check this first and answer API_NOT_READY. The plain
     * Optional getters below do not check it.
     */
    public boolean isReady() {
        return plugin.isEnabled() && plugin.getIslandManager() != null;
    }

    public Set<String> getCapabilities() {
        return CAPABILITIES;
    }

    public boolean hasCapability(String capability) {
        // Set.of sets throw on contains(null), so a null capability is answered false before the
        // lookup.
        return capability != null && CAPABILITIES.contains(capability);
    }

    /**
     * Returns an immutable copy of the loaded island list.
     *
     * @return loaded islands
     */
    public Collection<Island> getIslands() {
        // The copy keeps callers from mutating the manager's list and from seeing islands loaded
        // or unloaded afterwards.
        return List.copyOf(plugin.getIslandManager().getIslands());
    }
    /**
     * Finds a loaded island by its UUID.
     *
     * @param islandId island UUID
     * @return an island or an empty optional
     */
    public Optional<Island> getIsland(UUID islandId) {
        // Unlike getIslandResult, this does not check isReady or a null id.
        return plugin.getIslandManager().getIsland(islandId);
    }
    /**
     * Finds the island of a player.
     *
     * @param playerId player UUID
     * @return the player's island
     */
    public Optional<Island> getIslandByPlayer(UUID playerId) {
        return plugin.getIslandManager().getIslandByPlayer(playerId);
    }
    /**
     * Resolves the island at a Bukkit location.
     *
     * @param location island location
     * @return matching island
     */
    public Optional<Island> getIslandAt(Location location) {
        return plugin.getIslandManager().getIslandAt(location);
    }
    /**
     * Checks whether a player has an island.
     *
     * @param playerId player UUID
     * @return {@code true} when the player has an island
     */
    public boolean hasIsland(UUID playerId) {
        return plugin.getIslandManager().hasIsland(playerId);
    }
    /**
     * Returns the reputation statistics of an island.
     *
     * @param islandId island UUID
     * @return current reputation statistics
     */
    public ReputationStats getReputation(UUID islandId) {
        return plugin.getReputationService().stats(islandId, null);
    }

    /**
     * Returns immutable snapshots for every loaded island.
     *
     * @return read-only island snapshots
     */
    public Collection<IslandSnapshot> getIslandSnapshots() {
        // toList() returns an unmodifiable list. Each island is copied into a snapshot at call
        // time.
        return plugin.getIslandManager().getIslands().stream().map(this::snapshot).toList();
    }

    /**
     * Returns an immutable island snapshot.
     *
     * @param islandId island UUID
     * @return snapshot when the island exists
     */
    public Optional<IslandSnapshot> getIslandSnapshot(UUID islandId) {
        return getIsland(islandId).map(this::snapshot);
    }

    /**
     * Returns an immutable island snapshot by player.
     *
     * @param playerId player UUID
     * @return snapshot when the player has an island
     */
    public Optional<IslandSnapshot> getIslandSnapshotByPlayer(UUID playerId) {
        return getIslandByPlayer(playerId).map(this::snapshot);
    }

    /**
     * Structured equivalent of {@link #getIslandSnapshot(UUID)} for defensive integrations.
     *
     * @param islandId island UUID
     * @return a typed result instead of an ambiguous empty optional
     */
    public ApiResult<IslandSnapshot> getIslandResult(UUID islandId) {
        if (!isReady()) {
            return ApiResult.failure("API_NOT_READY", "P_Ilhas API is not ready");
        }
        // A null island id reports ISLAND_NOT_FOUND, not a separate code. The player variant below
        // uses PLAYER_REQUIRED instead.
        if (islandId == null) {
            return ApiResult.failure("ISLAND_NOT_FOUND", "Island id is required");
        }
        return getIslandSnapshot(islandId)
                .map(value -> ApiResult.success("ISLAND_FOUND", value))
                .orElseGet(() -> ApiResult.failure("ISLAND_NOT_FOUND", "Island not found"));
    }

    /**
     * Structured equivalent of {@link #getIslandSnapshotByPlayer(UUID)}.
     *
     * @param playerId player UUID
     * @return a typed result instead of an ambiguous empty optional
     */
    public ApiResult<IslandSnapshot> getIslandByPlayerResult(UUID playerId) {
        if (!isReady()) {
            return ApiResult.failure("API_NOT_READY", "P_Ilhas API is not ready");
        }
        if (playerId == null) {
            return ApiResult.failure("PLAYER_REQUIRED", "Player id is required");
        }
        return getIslandSnapshotByPlayer(playerId)
                .map(value -> ApiResult.success("ISLAND_FOUND", value))
                .orElseGet(() -> ApiResult.failure("ISLAND_NOT_FOUND", "Player does not have an island"));
    }

    /**
     * Returns the public state of an island pet when the system is enabled.
     *
     * @param islandId island UUID
     * @return immutable pet snapshot
     */
    public Optional<PetSnapshot> getPet(UUID islandId) {
        // Null id, missing service, disabled pets and unknown island all give the same empty
        // result. getPetResult tells these cases apart.
        if (islandId == null || plugin.getPetService() == null || !plugin.getPetService().enabled()) {
            return Optional.empty();
        }
        return plugin.getIslandManager().getIsland(islandId).map(island -> {
            // The state is read once, so hunger, happiness, experience and the derived level
            // values all come from the same state object.
            PetState state = plugin.getPetService().state(island);
            return new PetSnapshot(
                    plugin.getPetService().petName(island),
                    plugin.getPetService().petMode(island),
                    plugin.getPetService().petMood(island),
                    state.hunger(),
                    state.happiness(),
                    plugin.getPetService().level(state),
                    state.experience(),
                    plugin.getPetService().experienceIntoLevel(state),
                    plugin.getPetService().experienceToNextLevel(state),
                    state.foodsEaten(),
                    state.petsReceived());
        });
    }

    /**
     * Returns the visual identity of an island pet.
     *
     * @param islandId island UUID
     * @return immutable visual snapshot
     */
    public Optional<PetAppearanceSnapshot> getPetAppearance(UUID islandId) {
        if (islandId == null || plugin.getPetService() == null || !plugin.getPetService().enabled()) {
            return Optional.empty();
        }
        return plugin.getIslandManager().getIsland(islandId).map(plugin.getPetService()::appearance);
    }

    /**
     * Structured equivalent of {@link #getPet(UUID)} for interoperable external plugins.
     *
     * @param islandId island UUID
     * @return successful result with a pet snapshot or a stable failure code
     */
    public ApiResult<PetSnapshot> getPetResult(UUID islandId) {
        if (!isReady()) {
            return ApiResult.failure("API_NOT_READY", "P_Ilhas API is not ready");
        }
        // Checked here so disabled pets report PET_DISABLED instead of falling through to
        // ISLAND_NOT_FOUND from getPet's empty result. A null island id still ends as
        // ISLAND_NOT_FOUND.
        if (plugin.getPetService() == null || !plugin.getPetService().enabled()) {
            return ApiResult.failure("PET_DISABLED", "Pet system is disabled");
        }
        return getPet(islandId)
                .map(value -> ApiResult.success("PET_FOUND", value))
                .orElseGet(() -> ApiResult.failure("ISLAND_NOT_FOUND", "Island not found"));
    }

    /**
     * Structured equivalent of {@link #getPetAppearance(UUID)}.
     *
     * @param islandId island UUID
     * @return successful result with visual state or a stable failure code
     */
    public ApiResult<PetAppearanceSnapshot> getPetAppearanceResult(UUID islandId) {
        if (!isReady()) {
            return ApiResult.failure("API_NOT_READY", "P_Ilhas API is not ready");
        }
        if (plugin.getPetService() == null || !plugin.getPetService().enabled()) {
            return ApiResult.failure("PET_DISABLED", "Pet system is disabled");
        }
        return getPetAppearance(islandId)
                .map(value -> ApiResult.success("PET_APPEARANCE_FOUND", value))
                .orElseGet(() -> ApiResult.failure("ISLAND_NOT_FOUND", "Island not found"));

    }

    /**
     * Reads the island-wide pet evolution, skill points, cosmetics and expedition state.
     *
     * @param islandId island UUID
     * @return immutable evolution snapshot when the island exists
     */
    public Optional<PetEvolutionSnapshot> getPetEvolution(UUID islandId) {
        if (islandId == null || plugin.getPetService() == null || !plugin.getPetService().enabled()) {
            return Optional.empty();
        }
        return plugin.getIslandManager().getIsland(islandId).map(plugin.getPetService()::evolutionSnapshot);
    }

    /**
     * Structured variant of {@link #getPetEvolution(UUID)}.
     *
     * @param islandId island UUID
     * @return successful result or a stable failure code
     */
    public ApiResult<PetEvolutionSnapshot> getPetEvolutionResult(UUID islandId) {
        if (!isReady()) {
            return ApiResult.failure("API_NOT_READY", "P_Ilhas API is not ready");
        }
        if (plugin.getPetService() == null || !plugin.getPetService().enabled()) {
            return ApiResult.failure("PET_DISABLED", "Pet system is disabled");
        }
        return getPetEvolution(islandId)
                .map(value -> ApiResult.success("PET_EVOLUTION_FOUND", value))
                .orElseGet(() -> ApiResult.failure("ISLAND_NOT_FOUND", "Island not found"));
    }

    /**
     * Selects the island pet body.
     *
     * <p>The result is completed on the Bukkit primary thread.</p>
     *
     * @param actor acting player
     * @param islandId target island
     * @param type requested body type
     * @return operation result
     */
    public CompletableFuture<ApiResult<PetAppearanceSnapshot>> setPetVisual(
            Player actor,
            UUID islandId,
            PetVisualType type) {
        // Readiness and island lookup run inside the scheduled task, so they reflect the state
        // when the task executes, not when it was requested. The pet service's result is returned
        // unchanged.
        return onMainThread(() -> withIsland(islandId, island -> {
            return plugin.getPetService().setVisualType(actor, island, type);
        }));

    }

    /**
     * Selects a pet entity type.
     *
     * @param actor acting player
     * @param islandId target island
     * @param mobType requested entity type
     * @return operation result
     */
    public CompletableFuture<ApiResult<PetAppearanceSnapshot>> setPetMob(
            Player actor,
            UUID islandId,
            EntityType mobType) {
        return onMainThread(() -> withIsland(islandId, island -> {
            return plugin.getPetService().setMobType(actor, island, mobType);
        }));

    }

    /**
     * Stores the texture source used by skull heads.
     *
     * @param actor acting player
     * @param islandId target island
     * @param source texture source
     * @return operation result
     */
    public CompletableFuture<ApiResult<PetAppearanceSnapshot>> setPetSkullTexture(
            Player actor,
            UUID islandId,
            String source) {
        return onMainThread(() -> withIsland(islandId, island -> {
            return plugin.getPetService().setSkullTexture(actor, island, source);
        }));

    }

    /**
     * Stores a player name used as a skull source.
     *
     * @param actor acting player
     * @param islandId target island
     * @param playerName Minecraft player name
     * @return operation result
     */
    public CompletableFuture<ApiResult<PetAppearanceSnapshot>> setPetSkullPlayer(
            Player actor,
            UUID islandId,
            String playerName) {
        return onMainThread(() -> withIsland(islandId, island -> {
            return plugin.getPetService().setSkullPlayer(actor, island, playerName);
        }));

    }

    /**
     * Restores the default island pet identity.
     *
     * @param actor acting player
     * @param islandId target island
     * @return operation result
     */
    public CompletableFuture<ApiResult<PetAppearanceSnapshot>> resetPetAppearance(
            Player actor,
            UUID islandId) {
        return onMainThread(() -> withIsland(islandId, island -> {
            return plugin.getPetService().resetAppearance(actor, island);
        }));

    }

    /**
     * Trusted variant of {@link #setPetVisual(Player, UUID, PetVisualType)} without a player actor.
     *
     * @param islandId target island
     * @param type requested body type
     * @return operation result
     */
    public CompletableFuture<ApiResult<PetAppearanceSnapshot>> setPetVisualTrusted(
            UUID islandId,
            PetVisualType type) {
        // Same dispatch and island checks as the actor variant, but with no player; the fixed
        // string "API_TRUSTED" is passed to the service instead.
        return onMainThread(() -> withIsland(islandId, island -> {
            return plugin.getPetService().setVisualTypeSystem(island, type, "API_TRUSTED");

        }));

    }

    /**
     * Trusted variant of {@link #setPetMob(Player, UUID, EntityType)} without a player actor.
     */
    public CompletableFuture<ApiResult<PetAppearanceSnapshot>> setPetMobTrusted(
            UUID islandId,
            EntityType mobType) {
        return onMainThread(() -> withIsland(islandId, island -> {
            return plugin.getPetService().setMobTypeSystem(island, mobType, "API_TRUSTED");

        }));

    }

    /**
     * Trusted variant of {@link #setPetSkullTexture(Player, UUID, String)} without a player actor.
     */
    public CompletableFuture<ApiResult<PetAppearanceSnapshot>> setPetSkullTextureTrusted(
            UUID islandId,
            String source) {
        return onMainThread(() -> withIsland(islandId, island -> {
            return plugin.getPetService().setSkullTextureSystem(island, source, "API_TRUSTED");

        }));

    }

    /**
     * Trusted variant of {@link #setPetSkullPlayer(Player, UUID, String)}.
     */
    public CompletableFuture<ApiResult<PetAppearanceSnapshot>> setPetSkullPlayerTrusted(
            UUID islandId,
            String playerName) {
        return onMainThread(() -> withIsland(islandId, island -> {
            return plugin.getPetService().setSkullPlayerSystem(island, playerName, "API_TRUSTED");

        }));

    }

    /**
     * Trusted variant of {@link #resetPetAppearance(Player, UUID)}.
     */
    public CompletableFuture<ApiResult<PetAppearanceSnapshot>> resetPetAppearanceTrusted(
            UUID islandId) {
        return onMainThread(() -> withIsland(islandId, island -> {
            return plugin.getPetService().resetAppearanceSystem(island, "API_TRUSTED");

        }));

    }
    /**
     * Teleports the player to their island home on the calling thread without reporting the outcome.
     *
     * <p>Callers that need the result should prefer {@link #teleportHomeResult(Player)}.</p>
     *
     * @param player player to be moved; can be {@code null}
     */
    public void teleportHome(Player player) {
        // A null player is ignored silently.
        if (player == null) {
            return;
        }
        // Runs on the caller's thread with no dispatch to the primary thread. A player without an
        // island is not moved and gets no result.
        plugin.getIslandManager().getIslandByPlayer(player.getUniqueId())
                .ifPresent(island -> player.teleport(island.getHome().toLocation()));
    }

    /**
     * Schedules home teleportation and reports the observed result.
     *
     * @param player player to be moved
     * @return a future containing the destination when Bukkit accepted the teleport
     */
    public CompletableFuture<ApiResult<Location>> teleportHomeResult(Player player) {
        return onMainThread(() -> {
            // The null check sits inside the task, so even a null player yields a completed future
            // rather than an exception.
            if (player == null) {
                return ApiResult.failure("PLAYER_REQUIRED", "Player is required");
            }
            Optional<Island> island = plugin.getIslandManager().getIslandByPlayer(player.getUniqueId());
            if (island.isEmpty()) {
                return ApiResult.failure("ISLAND_NOT_FOUND", "Player does not have an island");
            }
            Location home = island.get().getHome().toLocation();
            // A home without a loaded world fails here with HOME_UNAVAILABLE instead of being
            // passed to teleport.
            if (home == null || home.getWorld() == null) {
                return ApiResult.failure("HOME_UNAVAILABLE", "Island home is unavailable");
            }
            // teleport returns false when Bukkit rejects the move. The clone gives the caller its
            // own Location, so edits to it cannot affect the one used here.
            return player.teleport(home)
                    ? ApiResult.success("TELEPORTED_HOME", home.clone())
                    : ApiResult.failure("TELEPORT_FAILED", "Bukkit rejected the teleport");
        });
    }

    /**
     * Forces a full invalidation of internal caches.
     */
    public void invalidateCaches() {
        plugin.getCacheService().invalidateAll();
    }

    /**
     * Status is exposed by enum name only. Members come from the map's key set, which
     * IslandSnapshot copies.
     */
    private IslandSnapshot snapshot(Island island) {
        return new IslandSnapshot(
                island.getId(),
                island.getName(),
                island.getOwner(),
                island.getOwnerName(),
                island.getLevel(),
                island.getXp(),
                island.getBank(),
                island.getStatus().name(),
                island.getMembers().keySet());
    }

    /**
     * Shared guard for the pet appearance operations. A null id and an unknown id both yield
     * ISLAND_NOT_FOUND, differing only in the message.
     */
    private ApiResult<PetAppearanceSnapshot> withIsland(
            UUID islandId,
            Function<Island, ApiResult<PetAppearanceSnapshot>> operation) {
        if (!isReady()) {
            return ApiResult.failure("API_NOT_READY", "P_Ilhas API is not ready");
        }
        if (islandId == null) {
            return ApiResult.failure("ISLAND_NOT_FOUND", "Island id is required");
        }
        return plugin.getIslandManager().getIsland(islandId).map(operation).orElseGet(() -> ApiResult.failure("ISLAND_NOT_FOUND", "Island not found"));
    }

    /**
     * The returned future is always completed with an ApiResult, never completed exceptionally.
     * Failures inside the operation become INTERNAL_ERROR, and failures to schedule become
     * SCHEDULING_FAILED; both carry the exception's simple class name.
     */
    private <T> CompletableFuture<ApiResult<T>> onMainThread(
            Supplier<ApiResult<T>> operation) {
        CompletableFuture<ApiResult<T>> future = new CompletableFuture<>();
        Runnable task = () -> {
            try {
                // Checked when the task runs, not when it is scheduled, so a plugin disabled in
                // between answers PLUGIN_DISABLED.
                if (!plugin.isEnabled()) {
                    future.complete(ApiResult.failure("PLUGIN_DISABLED", "P_Ilhas is disabled"));
                    return;
                }
                future.complete(operation.get());
            } catch (Throwable throwable) {
                plugin.getLogger().log(Level.SEVERE, "Falha em uma operacao da API publica.", throwable);
                future.complete(ApiResult.failure("INTERNAL_ERROR", throwable.getClass().getSimpleName()));
            }
        };
        try {
            // On the primary thread the task runs inline, so the future is already complete when
            // it is returned.
            if (Bukkit.isPrimaryThread()) {
                task.run();
            } else {
                // From any other thread the task waits for the next server tick. The Bukkit
                // scheduler throws if the plugin is disabled; the catch below turns that into
                // SCHEDULING_FAILED.
                Bukkit.getScheduler().runTask(plugin, task);
            }
        } catch (Throwable throwable) {
            plugin.getLogger().log(Level.SEVERE, "Nao foi possivel agendar uma operacao da API publica.", throwable);
            future.complete(ApiResult.failure("SCHEDULING_FAILED", throwable.getClass().getSimpleName()));
        }
        return future;
    }
}
