/*
 * Turns Bukkit block events into score changes. Each handler runs at MONITOR priority and skips
 * cancelled events, so it sees only changes that go ahead. It works out the material before and
 * after and passes both to the block score service, along with the island at that spot and the
 * dimension of its world. Changes outside any island are ignored. Piston events report no
 * materials, so they queue a recount instead.
 */
package br.com.bravotia.p_ilhas.score;

import br.com.bravotia.p_ilhas.P_Ilhas;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockFormEvent;
import org.bukkit.event.block.BlockGrowEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.world.StructureGrowEvent;

public final class BlockScoreListener implements Listener {
    private final P_Ilhas plugin;

    public BlockScoreListener(P_Ilhas plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        var island = plugin.getIslandManager().getIslandAt(event.getBlockPlaced().getLocation()).orElse(null);
        if (island == null) return;
        var dimension = plugin.getDimensionService().dimensionAt(event.getBlockPlaced().getWorld());
        // The replaced state supplies the old material, so placing into water or tall grass first
        // subtracts that block's value and then adds the new one.
        Material before = event.getBlockReplacedState().getType();
        Material after = event.getBlockPlaced().getType();
        plugin.getBlockScoreService().updateBlock(island, dimension, before, after);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        var island = plugin.getIslandManager().getIslandAt(event.getBlock().getLocation()).orElse(null);
        if (island == null) return;
        var dimension = plugin.getDimensionService().dimensionAt(event.getBlock().getWorld());
        // A broken block always counts as turning into air, which is worth zero, so the broken
        // material's full value is subtracted.
        plugin.getBlockScoreService().updateBlock(island, dimension, event.getBlock().getType(), Material.AIR);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onForm(BlockFormEvent event) {
        // The block's current type and the new state's type are both read while the event fires,
        // before the world changes, which gives the old and the new material.
        update(event.getBlock().getLocation(), event.getBlock().getType(), event.getNewState().getType());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onGrow(BlockGrowEvent event) {
        update(event.getBlock().getLocation(), event.getBlock().getType(), event.getNewState().getType());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onStructureGrow(StructureGrowEvent event) {
        // Each block the structure will place is scored on its own, comparing the block now in the
        // world with the planned state; update drops states outside any island.
        event.getBlocks().forEach(state ->
                update(state.getLocation(), state.getBlock().getType(), state.getType()));
    }

    /*
     * Pistons move blocks around; instead of tracking each moved block, the
     * whole island is queued for a recount.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPistonExtend(BlockPistonExtendEvent event) {
        queuePistonValidation(event.getBlock().getLocation());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPistonRetract(BlockPistonRetractEvent event) {
        queuePistonValidation(event.getBlock().getLocation());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockExplode(BlockExplodeEvent event) {
        // Every destroyed block is treated as becoming air, so its whole value leaves whichever
        // island holds it.
        event.blockList().forEach(block -> update(block.getLocation(), block.getType(), Material.AIR));
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityExplode(EntityExplodeEvent event) {
        event.blockList().forEach(block -> update(block.getLocation(), block.getType(), Material.AIR));
    }

    /**
     * Island and dimension are resolved for each location rather than once per event, because one
     * event can touch blocks of several islands.
     */
    private void update(Location location, Material before, Material after) {
        var island = plugin.getIslandManager().getIslandAt(location).orElse(null);
        if (island != null) {
            plugin.getBlockScoreService().updateBlock(
                    island, plugin.getDimensionService().dimensionAt(location.getWorld()), before, after);
        }
    }

    /**
     * Only the island containing the piston block is queued; the recount covers each generated
     * dimension of that island.
     */
    private void queuePistonValidation(Location location) {
        plugin.getIslandManager().getIslandAt(location)
                .ifPresent(plugin.getBlockScoreService()::queueRecount);
    }
}
