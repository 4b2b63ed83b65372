/*
 * Handles player-side island behaviour: the redstone and keep-inventory settings, turning
 * lava-formed obsidian back into lava buckets, entry checks with border and current-island
 * tracking on move and teleport, void-rescue respawns, and cleanup on quit. Two maps keyed by
 * player UUID hold per-player state. One is a cooldown for the private-island message; the other
 * is a respawn destination stored at death and consumed at respawn. Both are cleared on quit. Most
 * tracking updates after teleport, world change, join and respawn run in scheduler tasks, so they
 * happen after the event itself completes.
 */
package br.com.bravotia.p_ilhas.listener;

import br.com.bravotia.p_ilhas.P_Ilhas;
import br.com.bravotia.p_ilhas.island.Island;
import br.com.bravotia.p_ilhas.island.IslandPermission;
import br.com.bravotia.p_ilhas.mission.MissionProgressContext;
import br.com.bravotia.p_ilhas.mission.MissionType;
import br.com.bravotia.p_ilhas.util.BlockKey;

import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockFormEvent;
import org.bukkit.event.block.BlockRedstoneEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public class PlayerListener implements Listener {
    private final P_Ilhas plugin;
    /**
     * Holds, per player, the time in milliseconds until which the "island.private" message stays
     * silent.
     */
    private final Map<UUID,Long> messageCooldown=new ConcurrentHashMap<>();
    /**
     * Written in onDeath, then removed in onRespawn or onQuit, so a destination is used at most
     * once.
     */
    private final Map<UUID, Location> voidRespawnDestinations = new ConcurrentHashMap<>();

    public PlayerListener(P_Ilhas plugin){this.plugin=plugin;}

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onRedstone(BlockRedstoneEvent event){
        Island island = plugin.getIslandManager().getIslandAt(event.getBlock().getLocation()).orElse(null);
        // Forcing the new current to 0 cuts power; with the default true, redstone works unless
        // the island turns the setting off.
        if(island != null && !plugin.getIslandSettingsService().value(island, "redstone", true)) event.setNewCurrent(0);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onObsidianForm(BlockFormEvent event){
        // At MONITOR with ignoreCancelled, only formations that actually happen are recorded.
        if(!plugin.getConfig().getBoolean("obsidian_bucket.enabled",true) || event.getNewState().getType()!=Material.OBSIDIAN) return;
        Block block=event.getBlock();
        // Registering the position lets onRecoverObsidian tell lava-formed obsidian apart from
        // other obsidian.
        plugin.getIslandManager().getIslandAt(block.getLocation()).ifPresent(island->plugin.getIslandManager().registerGenerated(island,BlockKey.of(block.getLocation())));
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onRecoverObsidian(PlayerInteractEvent event){
        if(!plugin.getConfig().getBoolean("obsidian_bucket.enabled",true)) return;
        if(event.getAction()!=Action.RIGHT_CLICK_BLOCK || event.getClickedBlock()==null || event.getClickedBlock().getType()!=Material.OBSIDIAN || event.getHand()==null) return;
        ItemStack handItem=event.getItem();
        if(handItem==null || handItem.getType()!=Material.BUCKET) return;
        Block block=event.getClickedBlock();
        BlockKey key=BlockKey.of(block.getLocation());
        // With only_formed_from_lava on, which is the default, only positions registered in
        // onObsidianForm can be scooped.
        if(plugin.getConfig().getBoolean("obsidian_bucket.only_formed_from_lava",true) && !plugin.getIslandManager().isGenerated(key)) return;
        Island island=plugin.getIslandManager().getIslandAt(block.getLocation()).orElse(null);
        Player player=event.getPlayer();
        // Requires an island that is ready and a player with BREAK permission on it.
        if(island==null || !island.isReady() || !plugin.getIslandManager().can(player,island,IslandPermission.BREAK)) return;
        event.setCancelled(true);
        plugin.getAfkService().markActive(player);
        // Passing false skips physics updates for neighbouring blocks.
        block.setType(Material.AIR,false);
        // Both registries drop the position, since it is now air.
        plugin.getIslandManager().unregisterGenerated(key);
        plugin.getIslandManager().unregisterPlaced(key);
        replaceOneBucket(player,event.getHand());
        // Counted toward missions as one lava bucket fill at this block.
        plugin.getMissionService().progress(player,island,MissionType.BUCKET_FILL,Material.LAVA_BUCKET.name(),1L,new MissionProgressContext(key,false,true,false,Set.of("LAVA","BUCKET_FILL")));
        // The message is optional and is only sent when the language key exists.
        if(plugin.getLanguageService().has("generator.obsidian_recovered")) plugin.getLanguageService().send(player,"generator.obsidian_recovered");
    }

    @EventHandler(ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event){
        // Origem/destino ou mundo podem vir nulos em casos extremos; encerra cedo.
        if(event == null) return;

        Player player = event.getPlayer();
        if(player == null) return;

        Location from = event.getFrom();
        Location to = event.getTo();

        if(from == null || to == null || from.getWorld() == null || to.getWorld() == null){
            debug("PlayerMoveEvent ignorado para " + player.getName() + ": origem/destino ou mundo nulo.");
            return;
        }

        // Runs before the same-block check, so turning the head in place also marks the player
        // active.
        plugin.getAfkService().markActive(player);

        UUID playerId = player.getUniqueId();
        Island lastKnownIsland = plugin.getIslandEnterExitService().getLastIsland(player);
        // Movement within one block stops here.
        if(from.getBlockX()==to.getBlockX() && from.getBlockY()==to.getBlockY() && from.getBlockZ()==to.getBlockZ()) return;

        Island fromIsland = plugin.getIslandManager().getIslandAt(from).orElse(null);
        Island toIsland = plugin.getIslandManager().getIslandAt(to).orElse(null);
        // Prefers the destination island, then the origin island, then the last recorded one;
        // stepping from an island into open space keeps the origin island.
        Island activeIsland = toIsland != null ? toIsland : (fromIsland != null ? fromIsland : lastKnownIsland);
        UUID islandId = activeIsland == null ? null : activeIsland.getId();

        boolean sameWorld = Objects.equals(from.getWorld(), to.getWorld());
        boolean sameChunk = sameWorld
                && from.getChunk().getX() == to.getChunk().getX()
                && from.getChunk().getZ() == to.getChunk().getZ();

        // True when the destination lies within 2.5 blocks of the active island's border.
        boolean nearBorder = activeIsland != null && plugin.getBorderService().isNearBorder(to, activeIsland, 2.5D);
        UUID lastIslandId = plugin.getIslandEnterExitService().getLastIslandId(player);

        /*
         * Hot path: o mesmo bloco já é filtrado acima. Este atalho evita recalcular mensagens/proteções/borda
         * quando a movimentação ainda está dentro do mesmo chunk da mesma ilha e não está
         * próxima do limite. 'nearBorder' garante que a recomposição visual continue correta perto da parede.
         */
        if(sameChunk && Objects.equals(islandId, lastIslandId) && !nearBorder && plugin.getBorderService().hasActiveBorder(player)) return;

        // With no island at all, state is left alone inside island worlds and cleared outside
        // them.
        if(activeIsland == null){
            if(!plugin.getBorderService().isIslandWorld(to)){
                plugin.getIslandEnterExitService().updateCurrentIsland(player, null);
                plugin.getBorderService().refreshBorder(player, null);
            }
            return;
        }

        // Saindo da área da ilha: mantém a ilha de origem e reaplica a borda.
        if(toIsland == null && fromIsland != null){
            plugin.getIslandEnterExitService().updateCurrentIsland(player, fromIsland);
            plugin.getBorderService().applyBorder(player, fromIsland);
            return;
        }

        // Entry is refused by cancelling and teleporting back to the origin. The message shows at
        // most once per 3 seconds: shown at time t, it stays silent until t+3000.
        if(toIsland != null && !canEnter(player, toIsland)){
            event.setCancelled(true);
            player.teleport(from);
            long now = System.currentTimeMillis();
            if(messageCooldown.getOrDefault(playerId,0L)<now){
                messageCooldown.put(playerId,now+3000L);
                plugin.getLanguageService().send(player,"island.private");
            }
            return;
        }

        // Reached either when entry is allowed, or when both ends lie outside islands with only
        // the last known island active. In the second case the current island is cleared while the
        // border is refreshed for that last island.
        plugin.getIslandEnterExitService().updateCurrentIsland(player, toIsland);
        plugin.getBorderService().refreshBorder(player, activeIsland);
    }

    @EventHandler(ignoreCancelled = true)
    public void onTeleport(PlayerTeleportEvent event){
        if(event == null || event.getPlayer() == null || event.getFrom() == null || event.getTo() == null
                || event.getFrom().getWorld() == null || event.getTo().getWorld() == null) return;

        Player player = event.getPlayer();
        Island fromIsland = plugin.getIslandManager().getIslandAt(event.getFrom()).orElse(null);
        Island toIsland = plugin.getIslandManager().getIslandAt(event.getTo()).orElse(null);
        Island lastKnownIsland = plugin.getIslandEnterExitService().getLastIsland(player);
        Island activeIsland = toIsland != null ? toIsland : (fromIsland != null ? fromIsland : lastKnownIsland);

        // Refused teleports are cancelled with the message every time, without the move cooldown.
        if(toIsland != null && !canEnter(player, toIsland)){
            event.setCancelled(true);
            plugin.getLanguageService().send(player,"island.private");
            return;
        }

        // When landing outside an island, the active island is kept only if the destination is
        // still in an island world.
        if(toIsland == null){
            Bukkit.getScheduler().runTask(plugin,()->{
                if(activeIsland != null && plugin.getBorderService().isIslandWorld(event.getTo())){
                    plugin.getIslandEnterExitService().updateCurrentIsland(player, activeIsland);
                    plugin.getBorderService().refreshBorder(player, activeIsland);
                }else{
                    plugin.getIslandEnterExitService().updateCurrentIsland(player, null);
                    plugin.getBorderService().refreshBorder(player, null);
                }
            });
            return;
        }

        Bukkit.getScheduler().runTask(plugin,()->{
            plugin.getIslandEnterExitService().updateCurrentIsland(player, toIsland);
            plugin.getBorderService().refreshBorder(player, toIsland);
        });
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event){
        // Sync waits 2 ticks after the join.
        Bukkit.getScheduler().runTaskLater(plugin,()->plugin.getIslandEnterExitService().sync(event.getPlayer()),2L);
    }

    @EventHandler
    public void onChangedWorld(PlayerChangedWorldEvent event){
        Bukkit.getScheduler().runTask(plugin,()->plugin.getIslandEnterExitService().sync(event.getPlayer()));
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onDeath(PlayerDeathEvent event){
        Player player=event.getEntity();
        Island island=plugin.getIslandManager().getIslandAt(player.getLocation()).orElse(null);
        // Drops are cleared along with keep-inventory so items are not both kept and dropped; the
        // setting defaults to off.
        if(island!=null && plugin.getIslandSettingsService().value(island, "keep_inventory_on_island", false)){
            event.setKeepInventory(true);
            event.getDrops().clear();
        }
        EntityDamageEvent lastDamage = player.getLastDamageCause();
        boolean managedWorld = plugin.getIslandManager().isIslandWorld(player.getLocation());
        boolean voidDeath = lastDamage != null && lastDamage.getCause() == EntityDamageEvent.DamageCause.VOID;
        boolean allIslandDeaths = plugin.getConfig().getBoolean("void_rescue.apply_to_all_deaths_in_island_worlds", true);
        // Rescue needs the feature on and a death in an island world, caused either by the void or
        // by anything when apply_to_all_deaths is on (the default).
        if(!plugin.getConfig().getBoolean("void_rescue.enabled", true) || !managedWorld || (!voidDeath && !allIslandDeaths)) return;
        Location destination = plugin.getIslandManager().resolveVoidRescueDestination(player);
        if(destination != null && destination.getWorld() != null) voidRespawnDestinations.put(player.getUniqueId(), destination.clone());
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onRespawn(PlayerRespawnEvent event){
        final Player player = event.getPlayer();
        // Removing the entry consumes it, so a later respawn without a new death uses the normal
        // location.
        final Location preferredDestination = voidRespawnDestinations.remove(player.getUniqueId());
        if(preferredDestination != null && preferredDestination.getWorld() != null) event.setRespawnLocation(preferredDestination);
        final Location finalPreferredDestination = preferredDestination == null ? null : preferredDestination.clone();
        // On the next tick: a forced teleport (on by default) for an online, living player, then
        // sync, then the optional message.
        Bukkit.getScheduler().runTask(plugin,()->{
            if(finalPreferredDestination != null && finalPreferredDestination.getWorld() != null && plugin.getConfig().getBoolean("void_rescue.force_teleport_after_respawn", true) && player.isOnline() && !player.isDead()){
                player.teleport(finalPreferredDestination, PlayerTeleportEvent.TeleportCause.PLUGIN);
            }
            plugin.getIslandEnterExitService().sync(player);
            if(finalPreferredDestination != null && plugin.getLanguageService().has("void.respawned")) plugin.getLanguageService().send(player,"void.respawned");
        });
    }

    @EventHandler public void onQuit(PlayerQuitEvent event){
        messageCooldown.remove(event.getPlayer().getUniqueId());
        voidRespawnDestinations.remove(event.getPlayer().getUniqueId());
        plugin.getIslandEnterExitService().clear(event.getPlayer());
        // Coops granted by the quitting player are cleared.
        plugin.getCoopService().clearCoopsByOwner(event.getPlayer().getUniqueId());
        plugin.getAfkService().clear(event.getPlayer());
        plugin.getActionGuardService().clear(event.getPlayer().getUniqueId());
        plugin.getIslandManager().getIslandByPlayer(event.getPlayer().getUniqueId()).ifPresent(island->plugin.getIslandManager().saveIsland(island,false));
    }

    /**
     * A single bucket becomes a lava bucket in the same hand. From a stack, one bucket is removed
     * and a lava bucket is added to the inventory, with any leftover dropped at the player's feet;
     * 16 buckets become 15 plus one lava bucket.
     */
    private void replaceOneBucket(Player player, EquipmentSlot hand) {
        ItemStack current=hand==EquipmentSlot.OFF_HAND ? player.getInventory().getItemInOffHand() : player.getInventory().getItemInMainHand();
        if(current.getAmount()<=1){
            if(hand==EquipmentSlot.OFF_HAND) player.getInventory().setItemInOffHand(new ItemStack(Material.LAVA_BUCKET));
            else player.getInventory().setItemInMainHand(new ItemStack(Material.LAVA_BUCKET));
            return;
        }
        current.setAmount(current.getAmount()-1);
        player.getInventory().addItem(new ItemStack(Material.LAVA_BUCKET)).values().forEach(leftover->player.getWorld().dropItemNaturally(player.getLocation(),leftover));
    }

    /**
     * Entry is allowed for public islands, members, coop players or holders of
     * pilhas.bypass.protection; a null player or island is refused.
     */
    private boolean canEnter(Player player, Island island){
        if(player==null || island==null) return false;
        UUID uuid=player.getUniqueId();
        return island.isPublicIsland() || island.isMember(uuid) || plugin.getCoopService().isCoop(island,uuid) || player.hasPermission("pilhas.bypass.protection");
    }

    /**
     * Logs at warning level only when the debug config key is true.
     */
    private void debug(String message) {
        if (plugin.getConfig().getBoolean("debug", false)) {
            plugin.getLogger().warning(message);
        }
    }
}
