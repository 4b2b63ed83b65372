/*
 * Routes Bukkit events to the plugin's pet service, looking it up through the plugin on every call
 * and holding no other state. Interaction and protection handlers run at LOWEST priority, so later
 * handlers already see the event cancelled. Damage, combustion, targeting, portal, transform,
 * leash and shear events are cancelled for any entity the service reports as a pet. Chunk loads
 * are handed to a scheduled task. Island create, reset and delete events are forwarded to the
 * matching service lifecycle method.
 */
package br.com.bravotia.p_ilhas.pet;

import br.com.bravotia.p_ilhas.P_Ilhas;
import br.com.bravotia.p_ilhas.event.IslandCreateEvent;
import br.com.bravotia.p_ilhas.event.IslandDeleteEvent;
import br.com.bravotia.p_ilhas.event.IslandResetEvent;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityCombustEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityPortalEvent;
import org.bukkit.event.entity.EntityTargetLivingEntityEvent;
import org.bukkit.event.entity.EntityTransformEvent;
import org.bukkit.event.entity.PlayerLeashEntityEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerShearEntityEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.inventory.EquipmentSlot;

public final class PetListener implements Listener {

    private final P_Ilhas plugin;

    public PetListener(P_Ilhas plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onPetInteract(PlayerInteractEntityEvent event) {
        // Bukkit fires this event once per hand, so only the main-hand copy passes; without this
        // check handleInteract would run twice for a single click.
        if (event.getHand() != EquipmentSlot.HAND) {
            return;
        }
        // handleInteract returns true only when it handled the click, so clicks on other entities
        // keep their normal effect.
        if (plugin.getPetService().handleInteract(event.getPlayer(), event.getRightClicked())) {
            event.setCancelled(true);
        }
    }

    /**
     * Cancelling every damage event for a pet makes pets take no damage from any source.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onPetDamage(EntityDamageEvent event) {
        if (plugin.getPetService().isPet(event.getEntity())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onPetCombust(EntityCombustEvent event) {
        if (plugin.getPetService().isPet(event.getEntity())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onPetTarget(EntityTargetLivingEntityEvent event) {
        if (plugin.getPetService().isPet(event.getEntity())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onPetPortal(EntityPortalEvent event) {
        if (plugin.getPetService().isPet(event.getEntity())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onPetTransform(EntityTransformEvent event) {
        if (plugin.getPetService().isPet(event.getEntity())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onPetLeash(PlayerLeashEntityEvent event) {
        if (plugin.getPetService().isPet(event.getEntity())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onPetShear(PlayerShearEntityEvent event) {
        if (plugin.getPetService().isPet(event.getEntity())) {
            event.setCancelled(true);
        }
    }

    /**
     * MONITOR runs after all other handlers for the load.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onChunkLoad(ChunkLoadEvent event) {
        // runTask defers the work to a later server tick on the main thread, so handleChunkLoad
        // runs after this load event has finished rather than inside it; the chunk reference is
        // captured for that later call.
        plugin.getServer().getScheduler().runTask(plugin, () ->
                plugin.getPetService().handleChunkLoad(event.getChunk()));
    }

    @EventHandler
    public void onIslandCreate(IslandCreateEvent event) {
        plugin.getPetService().onIslandCreated(event.getIsland());
    }

    @EventHandler
    public void onIslandReset(IslandResetEvent event) {
        plugin.getPetService().onIslandReset(event.getIsland());
    }

    @EventHandler
    public void onIslandDelete(IslandDeleteEvent event) {
        // Deletion passes only the island id, while create and reset pass the whole island object.
        plugin.getPetService().onIslandDeleted(event.getIsland().getId());
    }
}
