/*
 * Each handler filters down to hoppers and spawners and resolves the island containing the block.
 * It then reads or updates that island's counts through the island limit service. Limits come from
 * the upgrade service and are switched on per type in limits.yml, defaulting to on.
 */
package br.com.bravotia.p_ilhas.listener;

import br.com.bravotia.p_ilhas.P_Ilhas;
import br.com.bravotia.p_ilhas.island.Island;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityExplodeEvent;

/**
 * Keeps per-island hopper and spawner counts in step with placing, breaking and explosions, and
 * enforces the upgrade limits when blocks are placed. The handlers run at HIGHEST, after the
 * protection rules (HIGH), so refused placements and breaks and explosion blocks spared by an
 * island are not counted.
 */
public class LimitListener implements Listener {
    private final P_Ilhas plugin;
    public LimitListener(P_Ilhas plugin){this.plugin=plugin;}

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event){
        Material type = event.getBlockPlaced().getType();
        if(type != Material.HOPPER && type != Material.SPAWNER) return;
        Island island = plugin.getIslandManager().getIslandAt(event.getBlockPlaced().getLocation()).orElse(null);
        // Blocks outside every island are neither limited nor counted.
        if(island==null) return;

        // While an island is being recounted, placements there are refused outright, so no
        // increment lands during the rebuild.
        if(plugin.getIslandLimitService().isRecounting(island)){
            event.setCancelled(true);
            plugin.getLanguageService().send(event.getPlayer(),"limits.recounting");
            return;
        }

        if(type==Material.HOPPER && plugin.getConfigService().get("limits.yml").getBoolean("limits.hoppers.enabled",true)){
            // Compares the count after this placement: with 10 hoppers counted and a limit of 10,
            // next is 11 and the placement is cancelled; with 9 counted, next is 10 and it is
            // allowed.
            int next = plugin.getIslandLimitService().hopperCount(island)+1;
            if(next>plugin.getUpgradeService().hopperLimit(island)){
                event.setCancelled(true);
                plugin.getLanguageService().send(event.getPlayer(),"limits.hopper");
                return;
            }
        }
        if(type==Material.SPAWNER && plugin.getConfigService().get("limits.yml").getBoolean("limits.spawners.enabled",true)){
            int next = plugin.getIslandLimitService().spawnerCount(island)+1;
            if(next>plugin.getUpgradeService().spawnerLimit(island)){
                event.setCancelled(true);
                plugin.getLanguageService().send(event.getPlayer(),"limits.spawner");
                return;
            }
        }
        // Counted whether or not the limit is enabled, as breaks, explosions and recounts are.
        plugin.getIslandLimitService().increment(island, type);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event){
        Material type=event.getBlock().getType();
        if(type!=Material.HOPPER && type!=Material.SPAWNER) return;
        // Breaks outside any island change no count.
        plugin.getIslandManager().getIslandAt(event.getBlock().getLocation()).ifPresent(island->plugin.getIslandLimitService().decrement(island,type));
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBlockExplode(BlockExplodeEvent event){
        // Only blocks still in the list at HIGHEST are decremented, each against the island that
        // contains it.
        event.blockList().forEach(block->decrementDestroyed(block.getLocation(),block.getType()));
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onEntityExplode(EntityExplodeEvent event){
        event.blockList().forEach(block->decrementDestroyed(block.getLocation(),block.getType()));
    }

    /**
     * Shared by both explosion kinds: skips other materials and positions outside islands.
     */
    private void decrementDestroyed(Location location, Material type){
        if(type!=Material.HOPPER && type!=Material.SPAWNER) return;
        plugin.getIslandManager().getIslandAt(location).ifPresent(island->plugin.getIslandLimitService().decrement(island,type));
    }
}
