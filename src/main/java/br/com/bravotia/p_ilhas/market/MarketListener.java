/*
 * Keeps market-linked blocks intact and drops the chest link when an island goes away. For breaks
 * and explosions it asks the market service whether each block is linked. A break of a linked
 * block is cancelled with a message, while explosions simply spare those blocks. Island reset and
 * delete both clear the island's chest link and log a warning if the service reports it could not.
 */
package br.com.bravotia.p_ilhas.market;

import br.com.bravotia.p_ilhas.P_Ilhas;
import br.com.bravotia.p_ilhas.event.IslandDeleteEvent;
import br.com.bravotia.p_ilhas.event.IslandResetEvent;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.entity.EntityExplodeEvent;

public final class MarketListener implements Listener {

    private final P_Ilhas plugin;

    public MarketListener(P_Ilhas plugin) {
        this.plugin = plugin;
    }

    /**
     * Runs at HIGHEST with ignoreCancelled, so a break already cancelled by another listener gets
     * no second message.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        if (!plugin.getMarketService().isLinkedBlock(event.getBlock())) {
            return;
        }
        event.setCancelled(true);
        plugin.getLanguageService().send(event.getPlayer(), "market.protection.break_linked_chest");
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBlockExplode(BlockExplodeEvent event) {
        // Only linked blocks are pulled from the list; the rest of the explosion still goes ahead.
        event.blockList().removeIf(block -> plugin.getMarketService().isLinkedBlock(block));
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onEntityExplode(EntityExplodeEvent event) {
        event.blockList().removeIf(block -> plugin.getMarketService().isLinkedBlock(block));
    }

    @EventHandler
    public void onReset(IslandResetEvent event) {
        // The result arrives later; a false value only logs a warning and does not stop the reset.
        plugin.getMarketService().clearChestLink(event.getIsland().getId()).thenAccept(cleared -> {
            if (!cleared) {
                plugin.getLogger().warning("Nao foi possivel remover o vinculo do bau do mercado apos reset da ilha "
                    + event.getIsland().getId() + ".");
            }
        });
    }

    @EventHandler
    public void onDelete(IslandDeleteEvent event) {
        plugin.getMarketService().clearChestLink(event.getIsland().getId()).thenAccept(cleared -> {
            if (!cleared) {
                plugin.getLogger().warning("Nao foi possivel remover o vinculo do bau do mercado apos exclusao da ilha "
                    + event.getIsland().getId() + ".");
            }
        });
    }
}
