/*
 * Enforces island protection by cancelling Bukkit events. Player actions such as breaking,
 * placing, buckets and hanging entities go through check(), which asks the island manager whether
 * the player holds a given IslandPermission on the island at that block. Visitor actions and world
 * effects such as flow, fire, explosions, spawns and growth are decided by per-island boolean
 * settings read through islandSetting(), each call giving its own default. Every handler runs at
 * HIGH priority and skips events that are already cancelled. The sign handler also turns a
 * matching sign into the island's visit warp, saves it, and rolls the island back if the save
 * fails.
 */
package br.com.bravotia.p_ilhas.listener;

import br.com.bravotia.p_ilhas.P_Ilhas;
import br.com.bravotia.p_ilhas.island.Island;
import br.com.bravotia.p_ilhas.island.IslandPermission;
import br.com.bravotia.p_ilhas.util.LocationData;
import br.com.bravotia.p_ilhas.util.TextUtil;

import java.util.Iterator;
import java.util.Optional;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.EnderPearl;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockFadeEvent;
import org.bukkit.event.block.BlockFormEvent;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.block.BlockGrowEvent;
import org.bukkit.event.block.BlockIgniteEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.LeavesDecayEvent;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.EntityInteractEvent;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.event.hanging.HangingBreakByEntityEvent;
import org.bukkit.event.hanging.HangingPlaceEvent;
import org.bukkit.event.player.PlayerArmorStandManipulateEvent;
import org.bukkit.event.player.PlayerAttemptPickupItemEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerBucketFillEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.vehicle.VehicleDestroyEvent;
import org.bukkit.event.world.StructureGrowEvent;
import org.bukkit.inventory.EquipmentSlot;

/**
 * Holds no state besides the plugin reference, and each handler finds the island again from the
 * event's location.
 */
public class ProtectionListener implements Listener {

    /**
     * Single entry point to the island manager and the settings, language, config, AFK and border
     * services that every handler uses.
     */
    private final P_Ilhas plugin;

    public ProtectionListener(P_Ilhas plugin) { this.plugin = plugin; }

    /**
     * The player is marked active before the check, so a refused break still counts as activity.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        plugin.getAfkService().markActive(event.getPlayer());
        if (!check(event.getPlayer(), event.getBlock(), IslandPermission.BREAK)) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        plugin.getAfkService().markActive(event.getPlayer());
        // check() already sends the denial message, so the handler only cancels.
        if (!check(event.getPlayer(), event.getBlock(), IslandPermission.BUILD)) event.setCancelled(true);
    }

    /**
     * Turns a sign whose first row matches a configured header, compared without case, into the
     * island's visit sign and warp.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onSignChange(SignChangeEvent event) {
        Island island = plugin.getIslandManager().getIslandAt(event.getBlock().getLocation()).orElse(null);
        // The island is found by lookup and its bounds are checked again, so a sign outside them
        // stays a plain sign.
        if (island == null || !island.contains(event.getBlock().getLocation())) return;
        String header = event.getLine(0);
        if (header == null) return;
        // A missing or empty header list matches nothing, so ordinary signs pass through
        // untouched.
        boolean matches = plugin.getConfigService().get("visits.yml").getStringList("visits.sign.headers")
                .stream().anyMatch(value -> value.equalsIgnoreCase(header));
        if (!matches) return;
        plugin.getAfkService().markActive(event.getPlayer());
        // Without SET_WARP the sign is still placed as written, and only the warp setup is
        // refused.
        if (!plugin.getIslandManager().can(event.getPlayer(), island, IslandPermission.SET_WARP)) {
            event.getPlayer().sendMessage(plugin.getLanguageService().get("island.no_permission_island"));
            return;
        }
        // The five fields about to change are saved first, so a failed save can restore them and
        // keep the in-memory island in line with storage.
        LocationData previousWarp = island.getVisitWarp();
        LocationData previousSign = island.getVisitSign();
        String previousMessage = island.getWelcomeMessage();
        boolean previousEnabled = island.isVisitWarpEnabled();
        boolean previousPublic = island.isPublicIsland();
        island.setVisitWarpEnabled(true);
        // The warp is moved to the block's centre. For example, a sign at (10, 64, -3) gives a
        // warp at (10.5, 64, -2.5).
        island.setVisitWarp(LocationData.from(event.getBlock().getLocation().clone().add(0.5, 0.0, 0.5)));
        island.setVisitSign(LocationData.from(event.getBlock().getLocation()));
        // The stored welcome message comes from the sign's second row, and a null row is stored as
        // an empty string.
        island.setWelcomeMessage(event.getLine(1) == null ? "" : event.getLine(1));
        island.setPublicIsland(true);
        // On a failed save every field goes back to its old value and the sign placement is
        // cancelled, so no half-set warp survives.
        if (!plugin.getIslandManager().saveIslandCritical(island)) {
            island.setVisitWarp(previousWarp);
            island.setVisitSign(previousSign);
            island.setWelcomeMessage(previousMessage);
            island.setVisitWarpEnabled(previousEnabled);
            island.setPublicIsland(previousPublic);
            event.setCancelled(true);
            plugin.getLanguageService().send(event.getPlayer(), "island.storage_error");
            return;
        }
        // The header is always rewritten to the coloured tag, while the second and third rows get
        // defaults only when blank. A blank second row saves the message "" but shows "Bem-vindo"
        // on the sign.
        event.setLine(0, TextUtil.color("&b[P_Ilhas]"));
        if (event.getLine(1) == null || event.getLine(1).isBlank()) event.setLine(1, TextUtil.color("&aBem-vindo"));
        if (event.getLine(2) == null || event.getLine(2).isBlank()) event.setLine(2, island.getName());
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onInteract(PlayerInteractEvent event) {
        // Skips the off-hand event so a single click is checked once and not once per hand.
        if (event.getHand() == EquipmentSlot.OFF_HAND) return;
        Block block = event.getClickedBlock();
        // Clicks on air carry no block and are not checked.
        if (block == null) return;
        plugin.getAfkService().markActive(event.getPlayer());
        // This permission is used only on the check() path, which serves island members and blocks
        // outside any island.
        IslandPermission permission = isContainer(block.getType()) ? IslandPermission.CONTAINER : IslandPermission.INTERACT;
        Island island = plugin.getIslandManager().getIslandAt(block.getLocation()).orElse(null);
        // Non-members on an island are judged only by island settings through canVisitorUseBlock,
        // and check() is skipped for them.
        if (island != null && !island.isMember(event.getPlayer().getUniqueId())) {
            // A PHYSICAL action means stepping on a block, which is what lets pressure plates and
            // farmland be told apart from clicks.
            if (!canVisitorUseBlock(island, block.getType(), event.getAction() == Action.PHYSICAL)) {
                event.setCancelled(true);
                plugin.getLanguageService().send(event.getPlayer(), "island.protected");
            }
            return;
        }
        if (!check(event.getPlayer(), block, permission)) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBucketEmpty(PlayerBucketEmptyEvent event) {
        plugin.getAfkService().markActive(event.getPlayer());
        // Poured liquid lands on the neighbour across the clicked face, so BUILD is checked on
        // that block and not on the one clicked.
        if (!check(event.getPlayer(), event.getBlockClicked().getRelative(event.getBlockFace()), IslandPermission.BUILD)) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBucketFill(PlayerBucketFillEvent event) {
        plugin.getAfkService().markActive(event.getPlayer());
        // Scooping liquid counts as removing it, so it needs BREAK on the clicked block.
        if (!check(event.getPlayer(), event.getBlockClicked(), IslandPermission.BREAK)) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onDamage(EntityDamageByEntityEvent event) {
        // Only damage caused by a player, directly or through a projectile they shot, is checked,
        // and all other damage passes.
        Player player = attackingPlayer(event);
        if (player == null) return;
        plugin.getAfkService().markActive(player);
        Optional<Island> opt = plugin.getIslandManager().getIslandAt(event.getEntity().getLocation());
        // A player victim on an island is protected unless pvp is enabled there (default off),
        // whether or not the attacker is a member.
        if (opt.isPresent() && event.getEntity() instanceof Player && !islandSetting(opt.get(), "pvp", false)) {
            plugin.getLanguageService().send(player, "island.protected");
            event.setCancelled(true);
            return;
        }
        // Hurting a non-player entity on an island needs the attacker's MOB_DAMAGE permission, and
        // nothing is checked outside islands.
        if (opt.isPresent() && !(event.getEntity() instanceof Player) && !plugin.getIslandManager().can(player, opt.get(), IslandPermission.MOB_DAMAGE)) {
            plugin.getLanguageService().send(player, "island.protected");
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onTeleport(PlayerTeleportEvent event) {
        if (event.getTo() == null) return;
        Island fromIsland = plugin.getIslandManager().getIslandAt(event.getFrom()).orElse(null);
        // A chorus fruit teleport is judged by the island it starts from (chorus_fruit, default
        // off), wherever it lands.
        if (fromIsland != null && event.getCause() == PlayerTeleportEvent.TeleportCause.CHORUS_FRUIT
                && !islandSetting(fromIsland, "chorus_fruit", false)) {
            event.setCancelled(true);
            plugin.getLanguageService().send(event.getPlayer(), "island.protected");
            return;
        }
        Island island = plugin.getIslandManager().getIslandAt(event.getTo()).orElse(null);
        if (island == null) return;
        // For any teleport onto an island, the border service decides, and a false result cancels
        // the move.
        if (!plugin.getBorderService().enforceInsideBorder(event.getPlayer(), island, event.getTo())) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEntityExplode(EntityExplodeEvent event) {
        // Blocks are removed from the explosion's own list in place, so the explosion still
        // happens but spares blocks on islands with explosions off (default off).
        Iterator<Block> iterator = event.blockList().iterator();
        while (iterator.hasNext()) {
            Block block = iterator.next();
            Optional<Island> opt = plugin.getIslandManager().getIslandAt(block.getLocation());
            if (opt.isPresent() && !islandSetting(opt.get(), "explosions", false)) iterator.remove();
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockExplode(BlockExplodeEvent event) {
        // Same filtering as entity explosions, and orElse(false) keeps blocks outside any island
        // in the list so they still break.
        event.blockList().removeIf(block ->
                plugin.getIslandManager().getIslandAt(block.getLocation())
                        .map(island -> !islandSetting(island, "explosions", false))
                        .orElse(false));
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onSpawn(CreatureSpawnEvent event) {
        Island island = plugin.getIslandManager().getIslandAt(event.getLocation()).orElse(null);
        if (island == null) return;
        // Only this fixed set of passive types counts as animals.
        boolean animal = switch (event.getEntityType()) {
            case COW, SHEEP, PIG, CHICKEN, HORSE, DONKEY, MULE, MOOSHROOM, RABBIT, GOAT, CAMEL, FROG, BEE -> true;
            default -> false;
        };
        // Anything alive and spawnable outside the animal set, except villagers, counts as a
        // monster here. A zombie qualifies, and so does a wolf.
        boolean monster = event.getEntityType().isAlive() && event.getEntityType().isSpawnable()
                && !animal && event.getEntityType() != EntityType.VILLAGER;
        // Any of three switches turned off cancels the spawn, and all three default to on. Spawns
        // with reason CUSTOM always pass.
        if ((!islandSetting(island, "mob_spawn", true) || (animal && !islandSetting(island, "animal_spawn", true))
                || (monster && !islandSetting(island, "monster_spawn", true)))
                && event.getSpawnReason() != CreatureSpawnEvent.SpawnReason.CUSTOM) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onFlow(BlockFromToEvent event) {
        Optional<Island> from = plugin.getIslandManager().getIslandAt(event.getBlock().getLocation());
        Optional<Island> to = plugin.getIslandManager().getIslandAt(event.getToBlock().getLocation());
        // Flow that starts outside every island is never restricted, even when it enters one.
        if (from.isEmpty()) return;
        // Water and kelp flow default to off and lava flow likewise. Each is judged by the island
        // the liquid leaves.
        if ((event.getBlock().getType() == Material.WATER || event.getBlock().getType() == Material.KELP
                || event.getBlock().getType() == Material.KELP_PLANT)
                && !islandSetting(from.get(), "water_flow", false)) {
            event.setCancelled(true);
            return;
        }
        if (event.getBlock().getType() == Material.LAVA
                && !islandSetting(from.get(), "lava_flow", false)) {
            event.setCancelled(true);
            return;
        }
        // Any flow still allowed must end on the same island by id, so spreading into gaps or onto
        // a neighbour is cancelled.
        if (to.isEmpty() || !from.get().getId().equals(to.get().getId())) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPiston(BlockPistonExtendEvent event) {
        // Pistons outside the island world are never restricted.
        if (!plugin.getIslandManager().isIslandWorld(event.getBlock().getLocation())) return;
        Island source = plugin.getIslandManager().getIslandAt(event.getBlock().getLocation()).orElse(null);
        // The pistons setting defaults to on and is read from the piston's own island.
        if (source != null && !islandSetting(source, "pistons", true)) {
            event.setCancelled(true);
            return;
        }
        // Each moved block's destination, one step in the push direction, must be on the piston's
        // island. A piston outside every island is cancelled as soon as it moves any block, but
        // still extends when it moves nothing.
        for (Block block : event.getBlocks()) {
            Island target = plugin.getIslandManager().getIslandAt(block.getRelative(event.getDirection()).getLocation()).orElse(null);
            if (source == null || target == null || !source.getId().equals(target.getId())) {
                event.setCancelled(true);
                return;
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPistonRetract(BlockPistonRetractEvent event) {
        // Same rules as extension, applied to the blocks a retracting piston pulls.
        if (!plugin.getIslandManager().isIslandWorld(event.getBlock().getLocation())) return;
        Island source = plugin.getIslandManager().getIslandAt(event.getBlock().getLocation()).orElse(null);
        if (source != null && !islandSetting(source, "pistons", true)) {
            event.setCancelled(true);
            return;
        }
        for (Block block : event.getBlocks()) {
            Island target = plugin.getIslandManager().getIslandAt(block.getRelative(event.getDirection()).getLocation()).orElse(null);
            if (source == null || target == null || !source.getId().equals(target.getId())) {
                event.setCancelled(true);
                return;
            }
        }
    }

    /**
     * Handles the same break event as onBreak. Because of ignoreCancelled it does not run if the
     * event is already cancelled when it is reached.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBreakWelcomeSign(BlockBreakEvent event) {
        Island island = plugin.getIslandManager().getIslandAt(event.getBlock().getLocation()).orElse(null);
        // Acts only when the broken block is exactly the stored visit-sign location, and the null
        // checks cover islands without a sign.
        if (island == null || island.getVisitSign() == null || island.getVisitSign().toLocation() == null
                || !event.getBlock().getLocation().equals(island.getVisitSign().toLocation())) return;
        // Removing the visit sign needs both SET_WARP and BREAK.
        if (!plugin.getIslandManager().can(event.getPlayer(), island, IslandPermission.SET_WARP)
                || !plugin.getIslandManager().can(event.getPlayer(), island, IslandPermission.BREAK)) {
            event.setCancelled(true);
            return;
        }
        // The warp is cleared through the manager. If that fails, the break is cancelled so the
        // sign stays while its warp is still stored.
        if (!plugin.getIslandManager().clearVisitWarp(island)) {
            event.setCancelled(true);
            plugin.getLanguageService().send(event.getPlayer(), "island.storage_error");
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onDrop(PlayerDropItemEvent event) {
        // Judged by where the player stands, not where the item lands. Members may always drop,
        // and visitors need visitor_drop (default off).
        Island island = plugin.getIslandManager().getIslandAt(event.getPlayer().getLocation()).orElse(null);
        if (island != null && !island.isMember(event.getPlayer().getUniqueId())
                && !islandSetting(island, "visitor_drop", false)) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPickup(PlayerAttemptPickupItemEvent event) {
        // Same rule as dropping, using visitor_pickup.
        Island island = plugin.getIslandManager().getIslandAt(event.getPlayer().getLocation()).orElse(null);
        if (island != null && !island.isMember(event.getPlayer().getUniqueId())
                && !islandSetting(island, "visitor_pickup", false)) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onCommand(PlayerCommandPreprocessEvent event) {
        Island island = plugin.getIslandManager().getIslandAt(event.getPlayer().getLocation()).orElse(null);
        // Members and players off any island are never blocked.
        if (island == null || island.isMember(event.getPlayer().getUniqueId())) return;
        // A global switch in visitors.yml and a per-island switch, both on by default, must each
        // be enabled before commands are filtered.
        if (!plugin.getConfigService().get("visitors.yml").getBoolean("visitors.security.block_commands.enabled", true)) return;
        if (!islandSetting(island, "block_visitor_commands", true)) return;
        // The whole lowercased message, slash included, is matched by prefix. A whitelist entry
        // "/is" lets "/is home" through and also "/island".
        String message = event.getMessage().toLowerCase();
        plugin.getAfkService().markActive(event.getPlayer());
        for (String allowed : plugin.getConfigService().get("visitors.yml").getStringList("visitors.security.block_commands.whitelist")) {
            if (message.startsWith(allowed.toLowerCase())) return;
        }
        event.setCancelled(true);
        plugin.getLanguageService().send(event.getPlayer(), "visitors.command_blocked");
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onProjectile(ProjectileLaunchEvent event) {
        // Only projectiles fired by players are considered, and any other kind only marks the
        // shooter active.
        if (!(event.getEntity().getShooter() instanceof Player player)) return;
        plugin.getAfkService().markActive(player);
        if (event.getEntity() instanceof EnderPearl) {
            // The shooter's own position decides, so a pearl thrown from an island with
            // ender_pearl off (default off) is cancelled wherever it would land.
            Island island = plugin.getIslandManager().getIslandAt(player.getLocation()).orElse(null);
            if (island != null && !islandSetting(island, "ender_pearl", false)) {
                event.setCancelled(true);
                plugin.getLanguageService().send(player, "island.protected");
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onArmorStand(PlayerArmorStandManipulateEvent event) {
        Island island = plugin.getIslandManager().getIslandAt(event.getRightClicked().getLocation()).orElse(null);
        // Visitors first need armor_stand (default off). Without a return on success, they and
        // members must then also pass the INTERACT check.
        if (island != null && !island.isMember(event.getPlayer().getUniqueId())
                && !islandSetting(island, "armor_stand", false)) {
            event.setCancelled(true);
            return;
        }
        if (!check(event.getPlayer(), event.getRightClicked().getLocation().getBlock(), IslandPermission.INTERACT)) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onInteractEntity(PlayerInteractEntityEvent event) {
        Island island = plugin.getIslandManager().getIslandAt(event.getRightClicked().getLocation()).orElse(null);
        // Members and clicks off any island pass, and for visitors only frames and villagers are
        // restricted.
        if (island == null || island.isMember(event.getPlayer().getUniqueId())) return;
        if (event.getRightClicked().getType() == EntityType.ITEM_FRAME
                || event.getRightClicked().getType() == EntityType.GLOW_ITEM_FRAME) {
            // Both kinds of item frame share the item_frame setting, and the early return keeps
            // them out of the villager check.
            if (!islandSetting(island, "item_frame", false)) event.setCancelled(true);
            return;
        }
        if (event.getRightClicked().getType() == EntityType.VILLAGER
                && !islandSetting(island, "villager_interact", false)) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onHangingPlace(HangingPlaceEvent event) {
        // Placements without a player pass, and BUILD is checked on the block the hanging entity
        // is placed on.
        if (!(event.getPlayer() instanceof Player player)) return;
        if (!check(player, event.getBlock(), IslandPermission.BUILD)) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onHangingBreak(HangingBreakByEntityEvent event) {
        if (!(event.getRemover() instanceof Player player)) return;
        // Only removal by a player is checked, against the block the entity occupies.
        if (!check(player, event.getEntity().getLocation().getBlock(), IslandPermission.BREAK)) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onVehicleDestroy(VehicleDestroyEvent event) {
        if (!(event.getAttacker() instanceof Player player)) return;
        // Vehicles broken by non-players or by nothing pass unchecked.
        if (!check(player, event.getVehicle().getLocation().getBlock(), IslandPermission.BREAK)) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onIgnite(BlockIgniteEvent event) {
        Island island = plugin.getIslandManager().getIslandAt(event.getBlock().getLocation()).orElse(null);
        // Every kind of ignition on an island, player lighting included, is cancelled unless
        // fire_spread is on (default off).
        if (island != null && !islandSetting(island, "fire_spread", false)) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBurn(BlockBurnEvent event) {
        Island island = plugin.getIslandManager().getIslandAt(event.getBlock().getLocation()).orElse(null);
        // Blocks burning away follow the same fire_spread setting as ignition.
        if (island != null && !islandSetting(island, "fire_spread", false)) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onFade(BlockFadeEvent event) {
        Island island = plugin.getIslandManager().getIslandAt(event.getBlock().getLocation()).orElse(null);
        if (island == null) return;
        Material material = event.getBlock().getType();
        // The three checks are independent. Farmland drying back is governed by crop_trample
        // (default off), while ice and snow melting default to on.
        if (material == Material.FARMLAND && !islandSetting(island, "crop_trample", false)) event.setCancelled(true);
        if ((material == Material.ICE || material == Material.FROSTED_ICE) && !islandSetting(island, "ice_melt", true))
            event.setCancelled(true);
        if ((material == Material.SNOW || material == Material.SNOW_BLOCK) && !islandSetting(island, "snow_melt", true))
            event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onLeavesDecay(LeavesDecayEvent event) {
        Island island = plugin.getIslandManager().getIslandAt(event.getBlock().getLocation()).orElse(null);
        // Leaf decay is allowed unless leaf_decay is turned off.
        if (island != null && !islandSetting(island, "leaf_decay", true)) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onNaturalGrowth(BlockGrowEvent event) {
        Island island = plugin.getIslandManager().getIslandAt(event.getBlock().getLocation()).orElse(null);
        // Saplings, propagules, mushrooms and fungi are skipped here, so their growth into trees
        // is left to the tree_growth check.
        if (island == null || isTreeStarter(event.getBlock().getType())) return;
        if (!islandSetting(island, "crop_growth", true)) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onTreeGrowth(StructureGrowEvent event) {
        Island island = plugin.getIslandManager().getIslandAt(event.getLocation()).orElse(null);
        // Whole-structure growth, such as a sapling becoming a tree, defaults to allowed.
        if (island != null && !islandSetting(island, "tree_growth", true)) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onNaturalForm(BlockFormEvent event) {
        Island island = plugin.getIslandManager().getIslandAt(event.getBlock().getLocation()).orElse(null);
        if (island == null) return;
        // Judged by the block being formed, not the one it replaces.
        Material newType = event.getNewState().getType();
        if ((newType == Material.SNOW || newType == Material.SNOW_BLOCK) && !islandSetting(island, "snow_form", true))
            event.setCancelled(true);
        if ((newType == Material.ICE || newType == Material.FROSTED_ICE) && !islandSetting(island, "ice_form", true))
            event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onMobCropTrample(EntityInteractEvent event) {
        // Only farmland is checked. mob_crop_trample defaults to off, so non-player trampling is
        // cancelled on islands.
        if (event.getBlock().getType() != Material.FARMLAND) return;
        Island island = plugin.getIslandManager().getIslandAt(event.getBlock().getLocation()).orElse(null);
        if (island != null && !islandSetting(island, "mob_crop_trample", false)) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEntityChangeBlock(EntityChangeBlockEvent event) {
        // Falling blocks are excluded so sand and gravel can still land. Every other entity block
        // change, such as an enderman taking a block, needs mob_griefing (default off).
        if (event.getEntityType() == EntityType.FALLING_BLOCK) return;
        Island island = plugin.getIslandManager().getIslandAt(event.getBlock().getLocation()).orElse(null);
        if (island != null && !islandSetting(island, "mob_griefing", false)) event.setCancelled(true);
    }

    /**
     * Returns the player behind the damage, whether they hit directly or fired the projectile, or
     * null when no player is involved.
     */
    private Player attackingPlayer(EntityDamageByEntityEvent event) {
        if (event.getDamager() instanceof Player player) return player;
        if (event.getDamager() instanceof Projectile projectile && projectile.getShooter() instanceof Player player) return player;
        return null;
    }

    /**
     * Returns false for a null player or block and true anywhere outside the island world. Inside
     * that world but off every island, only the bypass permission allows the action, with a
     * message when denied. On an island the manager's answer decides, with a protected message on
     * denial.
     */
    private boolean check(Player player, Block block, IslandPermission permission) {
        if (player == null || block == null) return false;
        if (!plugin.getIslandManager().isIslandWorld(block.getLocation())) return true;
        Optional<Island> opt = plugin.getIslandManager().getIslandAt(block.getLocation());
        if (opt.isEmpty()) {
            if (!player.hasPermission("pilhas.bypass.border")) plugin.getLanguageService().send(player, "island.outside_border");
            return player.hasPermission("pilhas.bypass.border");
        }
        Island island = opt.get();
        boolean allowed = plugin.getIslandManager().can(player, island, permission);
        if (!allowed) plugin.getLanguageService().send(player, "island.protected");
        return allowed;
    }

    /**
     * Name matching catches every chest and shulker variant, for example TRAPPED_CHEST and
     * ENDER_CHEST, and the other containers are listed one by one.
     */
    private boolean isContainer(Material material) {
        return material.name().contains("CHEST") || material.name().contains("SHULKER") || material == Material.BARREL
                || material == Material.HOPPER || material == Material.FURNACE || material == Material.BLAST_FURNACE
                || material == Material.SMOKER || material == Material.DISPENSER || material == Material.DROPPER;
    }

    /**
     * Containers are checked first, and hoppers, dispensers and droppers pass on either their own
     * setting or container_access. Furnaces use only the furnace setting. Farmland falls under
     * pressure_plate only when stepped on, and any block not matched here is open to visitors.
     */
    private boolean canVisitorUseBlock(Island island, Material material, boolean physicalAction) {
        if (isContainer(material)) {
            if (material == Material.HOPPER) return islandSetting(island, "hoppers", false) || islandSetting(island, "container_access", false);
            if (material == Material.DISPENSER) return islandSetting(island, "dispensers", false) || islandSetting(island, "container_access", false);
            if (material == Material.DROPPER) return islandSetting(island, "droppers", false) || islandSetting(island, "container_access", false);
            if (material == Material.FURNACE || material == Material.BLAST_FURNACE || material == Material.SMOKER)
                return islandSetting(island, "furnace", false);
            return islandSetting(island, "container_access", false);
        }
        if (material.name().endsWith("_DOOR") || material.name().endsWith("_TRAPDOOR") || material.name().endsWith("_FENCE_GATE"))
            return islandSetting(island, "door_interact", false);
        if (material.name().endsWith("_BUTTON")) return islandSetting(island, "button_interact", false);
        if (material == Material.LEVER) return islandSetting(island, "lever_interact", false);
        if (physicalAction && (material.name().contains("PRESSURE_PLATE") || material == Material.FARMLAND))
            return islandSetting(island, "pressure_plate", false);
        if (material == Material.CRAFTING_TABLE) return islandSetting(island, "crafting", false);
        if (material == Material.ANVIL || material == Material.CHIPPED_ANVIL || material == Material.DAMAGED_ANVIL)
            return islandSetting(island, "anvil", false);
        if (material == Material.ENCHANTING_TABLE) return islandSetting(island, "enchanting", false);
        return true;
    }

    /**
     * Every setting lookup goes through here, with the default chosen at each call site.
     */
    private boolean islandSetting(Island island, String id, boolean fallback) {
        return plugin.getIslandSettingsService().value(island, id, fallback);
    }

    /**
     * Returns false for null, and otherwise matches the blocks whose growth becomes a structure
     * and is left to the tree_growth setting.
     */
    private boolean isTreeStarter(Material material) {
        if (material == null) return false;
        return material.name().endsWith("_SAPLING") || material == Material.MANGROVE_PROPAGULE
                || material == Material.BROWN_MUSHROOM || material == Material.RED_MUSHROOM
                || material == Material.CRIMSON_FUNGUS || material == Material.WARPED_FUNGUS;
    }
}
