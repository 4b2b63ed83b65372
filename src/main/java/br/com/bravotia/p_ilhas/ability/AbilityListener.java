package br.com.bravotia.p_ilhas.ability;

import br.com.bravotia.p_ilhas.P_Ilhas;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockDropItemEvent;

/**
 * Bukkit adapter for ability break handlers and drop handlers.
 *
 * <p>The listener only forwards Bukkit events to the ability service.</p>
 */
public final class AbilityListener implements Listener {
  private final P_Ilhas plugin;

  /**
   * Creates an adapter bound to the current plugin instance.
   *
   * @param plugin active plugin
   */
  public AbilityListener(P_Ilhas plugin) {
    this.plugin = plugin;
  }

  /**
   * Forwards a final block break to Tree Feller, Vein Miner and Auto Replant, in that order.
   *
   * <p>{@code ignoreCancelled} skips breaks cancelled by another plugin or protection.</p>
   *
   * @param event Bukkit block break
   */
  @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
  public void onTreeBreak(BlockBreakEvent event) {
    // MONITOR runs after every other priority, so the break's cancellation state is already
    // settled here. All three handlers receive the same event in this fixed order.
    plugin.getAbilityService().handleTreeFeller(event);
    plugin.getAbilityService().handleVeinMiner(event);
    plugin.getAbilityService().handleAutoReplant(event);
  }

  /**
   * Runs ability drop transformations after lower-priority plugins have edited vanilla drops.
   *
   * @param event Bukkit block drop-item event
   */
  @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
  public void onBlockDrops(BlockDropItemEvent event) {
    // Both handlers share one event, so auto pickup sees the drop list exactly as auto smelt left
    // it. Swapping these lines changes what gets picked up.
    plugin.getAbilityService().handleAutoSmelt(event);
    plugin.getAbilityService().handleAutoPickup(event);
  }
}
