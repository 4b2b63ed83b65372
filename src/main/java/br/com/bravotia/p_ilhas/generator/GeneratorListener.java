/*
 * Handles island behaviour inside the plugin's managed worlds: it swaps fluid-formed stone for
 * generator rolls and guards arrivals on islands that are not ready. It also runs a per-island End
 * dragon encounter with its own exit portal and removes the side gateways the dragon fight leaves
 * behind. Arrival events defer to the next tick and then lead to handleManagedArrival and
 * scheduleEndEncounter. That path repairs the End schematic once, builds the portal and spawns a
 * dragon tagged with the island id. The tag ties spawning, conflict removal, the lethal-damage
 * sequence and the post-death cleanup together. pendingEndEncounters and managedDragonDeaths keep
 * one timer per island and one death sequence per dragon.
 */
package br.com.bravotia.p_ilhas.generator;

import br.com.bravotia.p_ilhas.P_Ilhas;
import br.com.bravotia.p_ilhas.island.Island;
import br.com.bravotia.p_ilhas.island.IslandDimension;
import br.com.bravotia.p_ilhas.island.IslandDimensionData;
import br.com.bravotia.p_ilhas.schematic.SchematicType;
import br.com.bravotia.p_ilhas.util.BlockKey;
import br.com.bravotia.p_ilhas.util.TextUtil;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.EnderDragon;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockFormEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.PortalCreateEvent;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitTask;

public class GeneratorListener implements Listener {
    /**
     * Delays in ticks for the repeated post-death cleanup passes, from the next tick to 240 ticks
     * (12 seconds at 20 ticks per second). Each pass purges gateways and re-checks the exit portal
     * again.
     */
    private static final long[] POST_DRAGON_CHECK_TICKS = {1L, 20L, 60L, 120L, 240L};

    private final P_Ilhas plugin;
    /**
     * Lower-cased names of worlds whose gateway removal was already logged, so the info message
     * appears at most once per world for this listener.
     */
    private final Set<String> warnedGatewayWorlds = ConcurrentHashMap.newKeySet();
    /**
     * One pending delayed encounter task per island id; its presence blocks a second timer for the
     * same island.
     */
    private final Map<UUID, BukkitTask> pendingEndEncounters = new ConcurrentHashMap<>();
    /**
     * Ids of dragons whose managed death sequence is in progress; add returning false marks a
     * repeated lethal hit on a dragon already being handled.
     */
    private final Set<UUID> managedDragonDeaths = ConcurrentHashMap.newKeySet();

    /**
     * Key of the persistent string tag that holds the owning island's UUID on each dragon spawned
     * here.
     */
    private final NamespacedKey dragonIslandKey;

    public GeneratorListener(P_Ilhas plugin) {
        this.plugin = plugin;
        this.dragonIslandKey = new NamespacedKey(plugin, "dragon_island");
        // Deferred to the first scheduler tick so that End worlds already loaded are purged once
        // at startup.
        Bukkit.getScheduler().runTask(plugin, this::sanitizeLoadedEndWorlds);
    }

    /**
     * Only stone types are handled; every other formed block passes through unchanged.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onForm(BlockFormEvent event) {
        Material type = event.getNewState().getType();
        if (type != Material.COBBLESTONE && type != Material.STONE && type != Material.BASALT) {
            return;
        }

        // Outside an island nothing changes; inside one the formed block takes the island's
        // generator roll and its position is recorded as generated.
        plugin.getIslandManager().getIslandAt(event.getBlock().getLocation()).ifPresent(island -> {
            event.getNewState().setType(plugin.getGeneratorService().roll(island));
            plugin.getIslandManager().registerGenerated(island, BlockKey.of(event.getBlock().getLocation()));
        });
    }

    /**
     * LOWEST priority, and the event is never cancelled here; the work itself is deferred.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onChunkLoad(ChunkLoadEvent event) {
        World world = event.getWorld();
        if (!plugin.getDimensionService().isManagedWorld(world)) {
            return;
        }

        if (isManagedEndWorld(world)
                && plugin.getConfig().getBoolean("dimensions.end.dragon.remove_side_gateways", true)) {
            Chunk chunk = event.getChunk();
            // Blocks are changed on the next tick, outside the load event, and the isLoaded check
            // skips chunks unloaded in between.
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (chunk.isLoaded()) purgeGateways(chunk);
            });
        }
    }

    /**
     * Only the End platform reason is affected, and only in managed End worlds when
     * block_entry_platform is on (default true).
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onEndPlatformCreate(PortalCreateEvent event) {
        if (event.getReason() != PortalCreateEvent.CreateReason.END_PLATFORM) {
            return;
        }

        if (!isManagedEndWorld(event.getWorld())) {
            return;
        }

        if (plugin.getConfig().getBoolean("dimensions.end.dragon.block_entry_platform", true)) {
            event.setCancelled(true);
        }
    }

    /**
     * MONITOR only observes; the handling runs a tick later, once the player is settled in the new
     * world.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerChangedWorld(PlayerChangedWorldEvent event) {
        Player player = event.getPlayer();
        if (!plugin.getDimensionService().isManagedWorld(player.getWorld())) {
            return;
        }
        Bukkit.getScheduler().runTask(plugin, () -> handleManagedArrival(player));
    }

    /**
     * The destination world is checked now, but the handler runs next tick, when the player's own
     * location reflects the completed teleport.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerTeleport(PlayerTeleportEvent event) {
        org.bukkit.Location destination = event.getTo();
        if (destination == null
                || destination.getWorld() == null
                || !plugin.getDimensionService().isManagedWorld(destination.getWorld())) {
            return;
        }
        Bukkit.getScheduler().runTask(plugin, () -> handleManagedArrival(event.getPlayer()));
    }

    /**
     * Re-checks online state and world because a tick has passed since the event. A player
     * standing on an island that is not ready loses the border and goes to the configured reset
     * spawn, if it has a world. The current island is cleared and the busy message sent; the End
     * steps are then skipped.
     */
    private void handleManagedArrival(Player player) {
        if (player == null || !player.isOnline() || !plugin.getDimensionService().isManagedWorld(player.getWorld())) {
            return;
        }

        Island atLocation = plugin.getIslandManager().getIslandAt(player.getLocation()).orElse(null);
        if (atLocation != null && !atLocation.isReady()) {
            org.bukkit.Location safeSpawn = plugin.getIslandManager().getConfiguredResetSpawn();
            plugin.getBorderService().removeBorder(player);
            if (safeSpawn != null && safeSpawn.getWorld() != null) {
                player.teleport(safeSpawn);
            }
            plugin.getIslandEnterExitService().updateCurrentIsland(player, null);
            plugin.getLanguageService().send(player, "island.busy");
            return;
        }

        if (!isManagedEndWorld(player.getWorld())) return;

        // The encounter only starts for the arriving player's own island, and only while the
        // player stands inside it.
        Island island = plugin.getIslandManager().getIslandByPlayer(player.getUniqueId()).orElse(null);
        if (island == null || !island.isReady() || !island.contains(player.getLocation())) return;

        scheduleEndEncounter(island, player.getWorld());
    }

    /**
     * Scheduling is skipped when a portal already exists near the desired spot, a live tagged
     * dragon exists or a timer is pending. Example: the default delay of 20 seconds becomes 400
     * ticks, and a configured 0 or negative delay is raised to 1 second.
     */
    private void scheduleEndEncounter(Island island, World world) {
        if (!plugin.getConfig().getBoolean("dimensions.end.dragon.spawn_on_entry", true)) return;

        org.bukkit.Location desiredPortal = desiredPortalLocation(world, island);
        if (desiredPortal == null) return;

        removeInteriorPodium(island, desiredPortal);
        clearVanillaPodium(dimensionCenter(world, island), desiredPortal);
        removeConflictingDragons(island);

        if (containsEndPortal(desiredPortal) || hasTaggedDragon(world, island.getId())) {
            return;
        }

        if (pendingEndEncounters.containsKey(island.getId())) {
            return;
        }

        int delaySeconds = Math.max(1, plugin.getConfig().getInt("dimensions.end.dragon.spawn_delay_seconds", 20));
        notifyIslandEndPlayers(island, "dimension.end_encounter_preparing", Map.of("seconds", String.valueOf(delaySeconds)));

        // The delayed task frees its map slot first so that later arrivals can schedule again,
        // even when one of the checks below aborts the encounter.
        BukkitTask task = Bukkit.getScheduler().runTaskLater(plugin, () -> {
            pendingEndEncounters.remove(island.getId());
            if (!plugin.isEnabled() || !island.isReady()) return;

            // Any online player in a managed End world inside the island counts, not just the
            // player who triggered the timer.
            boolean playerPresent = Bukkit.getOnlinePlayers().stream()
                    .anyMatch(online -> isManagedEndWorld(online.getWorld()) && island.contains(online.getLocation()));
            if (!playerPresent) return;

            IslandDimensionData current = island.getDimensionData(IslandDimension.END);
            if (current == null || !current.generated()) return;

            org.bukkit.Location portal = desiredPortalLocation(world, island);
            if (portal == null) return;

            removeConflictingDragons(island);
            // Portal building and spawning wait for the repair callback, so they run against the
            // pasted terrain; the location is computed again inside it.
            repairEndSchematicBeforeEncounter(island, world, () -> {
                org.bukkit.Location repairedPortal = desiredPortalLocation(world, island);
                if (repairedPortal == null || !island.isReady()) return;

                if (!containsEndPortal(repairedPortal)) buildExitPortal(repairedPortal);
                if (!hasTaggedDragon(world, island.getId())) {
                    spawnIslandDragon(island, repairedPortal);
                }
                notifyIslandEndPlayers(island, "dimension.end_encounter_ready", Map.of());
            });
        }, delaySeconds * 20L);
        // The entry is stored after runTaskLater returns; the task runs at least 20 ticks later,
        // so it always finds and removes it.
        pendingEndEncounters.put(island.getId(), task);
    }

    /**
     * Runs at most once per island successfully, tracked by a settings flag; when repair is off or
     * already done, the continuation runs at once. The schematic comes from the END dimension
     * data, or the dimension's default when that id is missing or blank. On paste failure only a
     * severe log is written and the continuation never runs, so no portal or dragon appears for
     * that attempt.
     */
    private void repairEndSchematicBeforeEncounter(Island island, World world, Runnable continuation) {
        if (island == null || world == null || continuation == null) return;
        if (!plugin.getConfig().getBoolean("dimensions.end.dragon.repair_schematic_after_vanilla_portal", true)
                || Boolean.TRUE.equals(island.getSettings().getOrDefault("system_end_schematic_repaired", false))) {
            continuation.run();
            return;
        }

        IslandDimensionData data = island.getDimensionData(IslandDimension.END);
        String schematicId = data != null && data.schematicId() != null && !data.schematicId().isBlank()
                ? data.schematicId()
                : plugin.getDimensionService().defaultSchematic(IslandDimension.END);
        org.bukkit.Location center = dimensionCenter(world, island);
        if (center == null || schematicId == null || schematicId.isBlank()) {
            continuation.run();
            return;
        }

        plugin.getSchematicService().pasteOrFallback(
                null,
                schematicId,
                center,
                false,
                () -> {
                    // The flag is set and saved before continuing; a failed critical save only
                    // logs a warning, so the next encounter may repair again.
                    island.getSettings().put("system_end_schematic_repaired", true);
                    island.markDirty();
                    if (!plugin.getIslandManager().saveIslandCritical(island)) {
                        plugin.getLogger().warning("A schematic do End foi reparada, mas o marcador nao pode ser persistido para a ilha " + island.getId());
                    }
                    continuation.run();
                },
                () -> plugin.getLogger().severe("Nao foi possivel reparar a schematic do End antes do dragao da ilha " + island.getId())
        );
    }

    /**
     * Players are messaged only when the language service has the key, so missing keys are skipped
     * silently.
     */
    private void notifyIslandEndPlayers(Island island, String key, Map<String, String> placeholders) {
        for (Player online : Bukkit.getOnlinePlayers()) {
            if (online.getWorld() != null
                    && isManagedEndWorld(online.getWorld())
                    && island.contains(online.getLocation())
                    && plugin.getLanguageService().has(key)) {
                plugin.getLanguageService().send(online, key, placeholders);
            }
        }
    }

    /**
     * Uses the END home only when it lies in this world, subtracting the schematic's spawn offset.
     * Example: home at (100, 70, 200) with an offset of (0, 2, 3) gives (100, 68, 197). With an
     * unknown schematic it drops 2 in Y; without a usable home it falls back to the dimension
     * service's generation center.
     */
    private org.bukkit.Location dimensionCenter(World world, Island island) {
        if (world == null || island == null) return null;
        IslandDimensionData data = island.getDimensionData(IslandDimension.END);
        org.bukkit.Location home = data == null || data.home() == null ? null : data.home().toLocation();
        if (home != null && home.getWorld() == world) {
            SchematicType schematic = plugin.getSchematicService().get(data.schematicId());
            if (schematic != null) {
                return home.clone().subtract(schematic.spawnOffsetX(), schematic.spawnOffsetY(), schematic.spawnOffsetZ());
            }
            return home.clone().subtract(0.0D, 2.0D, 0.0D);
        }
        return plugin.getDimensionService().generationCenter(world, island, IslandDimension.END);
    }

    /**
     * The absolute Y is used only when it is above the world's minimum height; otherwise Y is the
     * center's block Y plus offsetY. Example: center Y 100 with the default offset of -30 gives
     * 70. The result is clamped to between min height + 2 and max height - 5, and X and Z are
     * centred in the block with + 0.5.
     */
    private org.bukkit.Location desiredPortalLocation(World world, Island island) {
        org.bukkit.Location center = dimensionCenter(world, island);
        if (center == null) return null;

        int offsetX = plugin.getConfig().getInt("dimensions.end.dragon.main_exit_portal_offset_x", 0);
        int offsetY = plugin.getConfig().getInt("dimensions.end.dragon.main_exit_portal_offset_y", -30);
        int offsetZ = plugin.getConfig().getInt("dimensions.end.dragon.main_exit_portal_offset_z", 0);
        int absoluteY = plugin.getConfig().getInt("dimensions.end.dragon.main_exit_portal_y", -9999);

        int requestedY = absoluteY > world.getMinHeight() ? absoluteY : center.getBlockY() + offsetY;
        int y = Math.max(world.getMinHeight() + 2, Math.min(world.getMaxHeight() - 5, requestedY));

        return new org.bukkit.Location(world,
                center.getBlockX() + offsetX + 0.5,
                y,
                center.getBlockZ() + offsetZ + 0.5);
    }

    /**
     * Y defaults to 35 above the center and is clamped 10 blocks inside the world's height limits;
     * a center at Y 64 gives 99. The dragon is made persistent and kept when no player is near. It
     * is tagged with the island id, and its podium is set to the island's portal so its fight
     * circles there instead of the world origin.
     */
    private void spawnIslandDragon(Island island, org.bukkit.Location portal) {
        World world = portal.getWorld();
        org.bukkit.Location center = dimensionCenter(world, island);
        if (world == null || center == null) return;

        double x = center.getX() + plugin.getConfig().getDouble("dimensions.end.dragon.spawn_offset.x", 0.0D);
        double y = Math.max(world.getMinHeight() + 10, Math.min(world.getMaxHeight() - 10,
                center.getY() + plugin.getConfig().getDouble("dimensions.end.dragon.spawn_offset.y", 35.0D)));
        double z = center.getZ() + plugin.getConfig().getDouble("dimensions.end.dragon.spawn_offset.z", 0.0D);

        EnderDragon dragon = world.spawn(new org.bukkit.Location(world, x, y, z), EnderDragon.class);
        dragon.setPersistent(true);
        dragon.setRemoveWhenFarAway(false);
        String configuredName = plugin.getConfig().getString("dimensions.end.dragon.name", "&5Dragão de {owner}");
        if (configuredName != null && !configuredName.isBlank()) {
            // Owners without a name show as "Ilha" in the {owner} placeholder; a blank configured
            // name leaves the dragon unnamed.
            dragon.setCustomName(TextUtil.color(configuredName.replace("{owner}",
                    island.getOwnerName() == null ? "Ilha" : island.getOwnerName())));
            dragon.setCustomNameVisible(plugin.getConfig().getBoolean("dimensions.end.dragon.name_visible", true));
        }
        dragon.getPersistentDataContainer().set(dragonIslandKey, PersistentDataType.STRING, island.getId().toString());
        dragon.setPodium(portal);
        dragon.setPhase(EnderDragon.Phase.CIRCLING);
    }

    /**
     * Dead or invalid entities still carrying the tag are ignored, so a dragon being removed does
     * not block a new spawn.
     */
    private boolean hasTaggedDragon(World world, java.util.UUID islandId) {
        for (EnderDragon dragon : world.getEntitiesByClass(EnderDragon.class)) {
            String tagged = dragon.getPersistentDataContainer().get(dragonIslandKey, PersistentDataType.STRING);
            if (islandId.toString().equals(tagged) && dragon.isValid() && !dragon.isDead()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Scans the world of the island's END home, on a copied list because entities are removed
     * during the loop. Dragons tagged for this island are kept; any other dragon, untagged or
     * tagged for another island, is removed when its body or podium lies inside this island.
     */
    private void removeConflictingDragons(Island island) {
        IslandDimensionData data = island.getDimensionData(IslandDimension.END);
        org.bukkit.Location home = data == null || data.home() == null ? null : data.home().toLocation();
        if (home == null || home.getWorld() == null) return;

        for (EnderDragon dragon : new ArrayList<>(home.getWorld().getEntitiesByClass(EnderDragon.class))) {
            String tagged = dragon.getPersistentDataContainer().get(dragonIslandKey, PersistentDataType.STRING);
            if (island.getId().toString().equals(tagged)) continue;

            org.bukkit.Location podium;
            try {
                // A runtime exception from getPodium is treated as having no podium, so the body
                // position alone decides.
                podium = dragon.getPodium();
            } catch (RuntimeException ignored) {
                podium = null;
            }
            if (island.contains(dragon.getLocation()) || (podium != null && island.contains(podium))) {
                dragon.remove();
            }
        }
    }

    private void removeInteriorPodium(Island island, org.bukkit.Location desiredPortal) {
    }

    private void clearVanillaPodium(org.bukkit.Location center, org.bukkit.Location desiredPortal) {
    }

    /**
     * Unless block_damage is enabled (default false), the explosion keeps going but its block list
     * is emptied, so no blocks break.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onManagedDragonBlockDamage(EntityExplodeEvent event) {
        if (!(event.getEntity() instanceof EnderDragon)) return;
        if (!isManagedEndWorld(event.getLocation().getWorld())) return;
        if (plugin.getConfig().getBoolean("dimensions.end.dragon.block_damage", false)) return;

        event.blockList().clear();
    }

    /**
     * Same block_damage rule for direct block changes by a dragon, which are cancelled.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onManagedDragonChangeBlock(EntityChangeBlockEvent event) {
        if (!(event.getEntity() instanceof EnderDragon)) return;
        if (!isManagedEndWorld(event.getBlock().getWorld())) return;
        if (plugin.getConfig().getBoolean("dimensions.end.dragon.block_damage", false)) return;

        event.setCancelled(true);
    }

    /**
     * Intercepts only the hit that would bring a tagged dragon's health to zero or below. Example:
     * 5 health with 6 final damage goes to the managed sequence, while 6 damage on 10 health
     * passes. Unparsable tags or unknown islands release the claim and let vanilla death proceed.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onManagedDragonLethalDamage(EntityDamageEvent event) {
        if (!(event.getEntity() instanceof EnderDragon dragon)) return;
        if (!plugin.getConfig().getBoolean("dimensions.end.dragon.managed_death_sequence", true)) return;

        String tagged = dragon.getPersistentDataContainer().get(dragonIslandKey, PersistentDataType.STRING);
        if (tagged == null || dragon.getHealth() - event.getFinalDamage() > 0.0D || !managedDragonDeaths.add(dragon.getUniqueId())) {
            return;
        }

        UUID islandId;
        try {
            islandId = UUID.fromString(tagged);
        } catch (IllegalArgumentException exception) {
            managedDragonDeaths.remove(dragon.getUniqueId());
            return;
        }

        Island island = plugin.getIslandManager().getIsland(islandId).orElse(null);
        if (island == null) {
            managedDragonDeaths.remove(dragon.getUniqueId());
            return;
        }

        org.bukkit.Location deathLocation = dragon.getLocation().clone();
        World world = dragon.getWorld();
        // The fatal hit is cancelled and the dragon frozen as invulnerable and hovering, so
        // nothing kills it during the tick before removal.
        event.setCancelled(true);
        dragon.setInvulnerable(true);
        dragon.setPhase(EnderDragon.Phase.HOVER);

        // The dragon is removed instead of dying, and the sequence supplies the rest itself. It
        // drops XP (12000 by default; 0 or less drops none) and builds the exit portal if it is
        // missing. It also purges gateways and schedules the repeated cleanup passes. The finally
        // block releases the death claim even when a step throws.
        Bukkit.getScheduler().runTask(plugin, () -> {
            try {
                dragon.remove();

                int xp = Math.max(0, plugin.getConfig().getInt("dimensions.end.dragon.death_experience", 12_000));
                if (xp > 0) {
                    ExperienceOrb orb = world.spawn(deathLocation, ExperienceOrb.class);
                    orb.setExperience(xp);
                }

                org.bukkit.Location desired = desiredPortalLocation(world, island);
                if (desired != null && !containsEndPortal(desired)) {
                    buildExitPortal(desired);
                }
                purgeLoadedGateways(world);

                for (long delay : POST_DRAGON_CHECK_TICKS) {
                    Bukkit.getScheduler().runTaskLater(plugin, () -> sanitizeAfterDragonDeath(world, islandId), delay);
                }
            } finally {
                managedDragonDeaths.remove(dragon.getUniqueId());
            }
        });
    }

    /**
     * Runs for dragons that actually die in managed End worlds, such as untagged ones or tagged
     * ones when the managed sequence is off. The island comes from the tag or, failing that, the
     * death location; it may stay null, and then the portal step in the cleanup passes is skipped.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDragonDeath(EntityDeathEvent event) {
        if (!(event.getEntity() instanceof EnderDragon)) return;

        World world = event.getEntity().getWorld();
        if (!isManagedEndWorld(world)) return;

        UUID islandId = null;
        String taggedIsland = event.getEntity().getPersistentDataContainer()
                .get(dragonIslandKey, PersistentDataType.STRING);
        if (taggedIsland != null) {
            try { islandId = UUID.fromString(taggedIsland); } catch (IllegalArgumentException ignored) { islandId = null; }
        }
        if (islandId == null) {
            islandId = plugin.getIslandManager().getIslandAt(event.getEntity().getLocation())
                    .map(Island::getId).orElse(null);
        }

        // Copied to an effectively final variable for capture by the scheduled lambdas.
        java.util.UUID resolvedIslandId = islandId;
        for (long delay : POST_DRAGON_CHECK_TICKS) {
            Bukkit.getScheduler().runTaskLater(plugin,
                    () -> sanitizeAfterDragonDeath(world, resolvedIslandId), delay);
        }
    }

    private void sanitizeLoadedEndWorlds() {
        if (!plugin.getConfig().getBoolean("dimensions.end.dragon.remove_side_gateways", true)) {
            return;
        }
        for (World world : Bukkit.getWorlds()) {
            if (isManagedEndWorld(world)) purgeLoadedGateways(world);
        }
    }

    /**
     * The gateway purge runs on every call when enabled, but the log line is written only on the
     * first call per world that removes blocks.
     */
    private void sanitizeAfterDragonDeath(World world, UUID islandId) {
        if (world == null || !isManagedEndWorld(world)) {
            return;
        }

        if (plugin.getConfig().getBoolean("dimensions.end.dragon.remove_side_gateways", true)) {
            int removed = purgeLoadedGateways(world);
            if (removed > 0 && warnedGatewayWorlds.add(world.getName().toLowerCase(java.util.Locale.ROOT))) {
                plugin.getLogger().info("Os portais laterais do dragao foram removidos do mundo '"
                        + world.getName() + "'. Somente o portal central foi mantido.");
            }
        }

        if (plugin.getConfig().getBoolean("dimensions.end.dragon.ensure_main_exit_portal", true)) {
            ensureMainExitPortal(world, islandId);
        }
    }

    /**
     * Acts only when relocation below the island is enabled and an island id is known.
     */
    private void ensureMainExitPortal(World world, UUID islandId) {
        if (plugin.getConfig().getBoolean("dimensions.end.dragon.relocate_main_exit_portal_below_island", true) && islandId != null
                && ensureIslandExitPortal(world, islandId)) {
            return;
        }
    }

    /**
     * Returns false without building when the island is unknown or its END home is missing or in
     * another world; otherwise it builds if needed and reports whether a portal is now found.
     */
    private boolean ensureIslandExitPortal(World world, UUID islandId) {
        Island island = plugin.getIslandManager().getIsland(islandId).orElse(null);
        if (island == null) return false;
        IslandDimensionData data = island.getDimensionData(IslandDimension.END);
        org.bukkit.Location home = data == null || data.home() == null ? null : data.home().toLocation();
        if (home == null || home.getWorld() != world) return false;

        org.bukkit.Location desired = desiredPortalLocation(world, island);
        if (desired == null) return false;
        if (!containsEndPortal(desired)) buildExitPortal(desired);
        return containsEndPortal(desired);
    }

    /**
     * Layout around the center block: a 5x5 bedrock floor one block below; then at center level a
     * bedrock outer ring with a bedrock center. The 8 blocks between them are end portal, and a
     * 3-block bedrock pillar sits above the center. setType with false skips physics updates, so
     * the portal blocks are placed without neighbour updates.
     */
    private void buildExitPortal(org.bukkit.Location center) {
        World world = center.getWorld();
        if (world == null) {
            return;
        }

        int baseX = center.getBlockX();
        int baseY = center.getBlockY();
        int baseZ = center.getBlockZ();

        for (int x = -2; x <= 2; x++) {
            for (int z = -2; z <= 2; z++) {
                world.getBlockAt(baseX + x, baseY - 1, baseZ + z)
                        .setType(Material.BEDROCK, false);
            }
        }

        for (int x = -2; x <= 2; x++) {
            for (int z = -2; z <= 2; z++) {
                Block block = world.getBlockAt(baseX + x, baseY, baseZ + z);
                if (Math.max(Math.abs(x), Math.abs(z)) == 2) {
                    block.setType(Material.BEDROCK, false);
                } else if (x == 0 && z == 0) {
                    block.setType(Material.BEDROCK, false);
                } else {
                    block.setType(Material.END_PORTAL, false);
                }
            }
        }

        for (int y = 1; y <= 3; y++) {
            world.getBlockAt(baseX, baseY + y, baseZ)
                    .setType(Material.BEDROCK, false);
        }
    }

    /**
     * Scans an 11 by 8 by 11 box, 968 blocks, from one below the center to six above and five out
     * on each side. It stops at the first end portal block, so a portal slightly off the desired
     * spot still counts.
     */
    private boolean containsEndPortal(org.bukkit.Location center) {
        World world = center.getWorld();
        if (world == null) return false;

        int baseX = center.getBlockX();
        int baseY = center.getBlockY();
        int baseZ = center.getBlockZ();

        for (int x = baseX - 5; x <= baseX + 5; x++) {
            for (int y = baseY - 1; y <= baseY + 6; y++) {
                for (int z = baseZ - 5; z <= baseZ + 5; z++) {
                    if (world.getBlockAt(x, y, z).getType() == Material.END_PORTAL) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    private int purgeLoadedGateways(World world) {
        int removed = 0;
        for (Chunk chunk : world.getLoadedChunks()) {
            removed += purgeGateways(chunk);
        }
        return removed;
    }

    /**
     * End gateways are found through the chunk's tile entities, so only gateway blocks with a
     * block entity are detected.
     */
    private int purgeGateways(Chunk chunk) {
        int removed = 0;
        for (BlockState state : chunk.getTileEntities()) {
            if (state.getType() == Material.END_GATEWAY) {
                removed += clearGatewayStructure(state.getLocation());
            }
        }
        return removed;
    }

    /**
     * Clears a 5 by 7 by 5 box, 175 blocks, around the gateway, turning every end gateway and
     * bedrock block in it into air. It returns how many blocks were cleared, not how many
     * gateways.
     */
    private int clearGatewayStructure(org.bukkit.Location center) {
        World world = center.getWorld();
        if (world == null) {
            return 0;
        }

        int removed = 0;
        int centerX = center.getBlockX();
        int centerY = center.getBlockY();
        int centerZ = center.getBlockZ();

        for (int x = centerX - 2; x <= centerX + 2; x++) {
            for (int y = centerY - 3; y <= centerY + 3; y++) {
                for (int z = centerZ - 2; z <= centerZ + 2; z++) {
                    Block block = world.getBlockAt(x, y, z);
                    Material type = block.getType();

                    if (type == Material.END_GATEWAY || type == Material.BEDROCK) {
                        block.setType(Material.AIR, false);
                        removed++;
                    }
                }
            }
        }

        return removed;
    }

    /**
     * All four checks must hold: an existing world with THE_END environment that the dimension
     * service manages and maps to the END dimension.
     */
    private boolean isManagedEndWorld(World world) {
        return world != null
                && world.getEnvironment() == World.Environment.THE_END
                && plugin.getDimensionService().isManagedWorld(world)
                && plugin.getDimensionService().dimensionAt(world) == IslandDimension.END;
    }
}
