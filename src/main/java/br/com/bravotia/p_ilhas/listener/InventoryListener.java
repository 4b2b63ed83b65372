/*
 * Handles clicks, closes and drags in inventories whose holder is a MenuHolder. Every click there
 * is cancelled first, then filtered so that only plain clicks in the top inventory reach the menu
 * service. Setting-toggle actions are checked against the setting's permission before dispatch.
 * After dispatch, a task refreshes borders and enter/exit state for players on the affected
 * island. Closes are forwarded to the menu service, and drags are cancelled outright.
 */
package br.com.bravotia.p_ilhas.listener;

import br.com.bravotia.p_ilhas.P_Ilhas;
import br.com.bravotia.p_ilhas.island.Island;
import br.com.bravotia.p_ilhas.menu.MenuHolder;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryType;

public class InventoryListener implements Listener {
    private final P_Ilhas plugin;

    public InventoryListener(P_Ilhas plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        if (!(event.getInventory().getHolder() instanceof MenuHolder holder)) return;

        // Cancel before any filter returns, so no item moves in or out of a menu even when the
        // click is then ignored.
        event.setCancelled(true);

        if (event.getClick().isShiftClick()) return;
        if (event.getClick().isKeyboardClick()) return;
        if (event.getClick().isCreativeAction()) return;
        // Matched by name, so any click type whose name contains DOUBLE_CLICK is dropped.
        if (event.getClick().name().contains("DOUBLE_CLICK")) return;
        // Number-key swaps report a hotbar button from 0 to 8; other clicks report -1.
        if (event.getHotbarButton() >= 0) return;

        if (
                event.getAction() == InventoryAction.COLLECT_TO_CURSOR ||
                        event.getAction() == InventoryAction.MOVE_TO_OTHER_INVENTORY ||
                        event.getAction() == InventoryAction.HOTBAR_SWAP ||
                        event.getAction() == InventoryAction.HOTBAR_MOVE_AND_READD ||
                        event.getAction() == InventoryAction.DROP_ALL_SLOT ||
                        event.getAction() == InventoryAction.DROP_ONE_SLOT ||
                        event.getAction() == InventoryAction.DROP_ALL_CURSOR ||
                        event.getAction() == InventoryAction.DROP_ONE_CURSOR
        ) {
            return;
        }

        if (event.getSlotType() == InventoryType.SlotType.OUTSIDE) return;
        // Clicks in the player's own inventory, the bottom half of the view, never trigger menu
        // actions.
        if (event.getClickedInventory() == null || event.getClickedInventory() != event.getInventory()) return;

        Player player = (Player) event.getWhoClicked();

        // A refused click is dropped silently, and the event stays cancelled.
        if (!plugin.getActionGuardService().allowMenuClick(player)) {
            return;
        }

        List<String> actions = holder.actions(event.getSlot());

        // The island toggle prefix wins; the admin prefix is only searched when no island toggle
        // is bound to the slot.
        String settingId = settingId(actions, "TOGGLE_ISLAND_SETTING:");

        if (settingId == null) {
            settingId = settingId(actions, "ADMIN_TOGGLE_SETTING:");
        }

        // The check runs before handleClick, so a refused toggle never reaches the menu service;
        // the message names the setting and its required permission.
        if (settingId != null && !plugin.getIslandSettingsService().canChange(player, settingId)) {
            plugin.getLanguageService().send(
                    player,
                    "settings.flag_no_permission",
                    Map.of(
                            "setting", settingId,
                            "permission", plugin.getIslandSettingsService().permission(settingId)
                    )
            );

            plugin.getSoundService().playConfiguredSound(player, "sounds.error");
            return;
        }

        boolean settingAction = settingId != null;
        // Resolved before handleClick runs, from the holder's context as it stands at click time.
        Island contextIsland = settingAction
                ? resolveContextIsland(player, holder)
                : null;

        plugin.getMenuService().handleClick(holder, event);

        if (settingAction && contextIsland != null) {
            // Deferred to the next server tick, after this handler and handleClick have returned.
            Bukkit.getScheduler().runTask(plugin, () -> {
                plugin.getBorderService().refreshPlayersInIsland(contextIsland);
                plugin.getIslandEnterExitService().refreshIslandPlayers(contextIsland);
            });
        }
    }

    /**
     * Returns the trimmed text after the first non-null action that starts with the prefix,
     * ignoring case. For example, "toggle_island_setting: pvp " with prefix
     * "TOGGLE_ISLAND_SETTING:" gives "pvp". An action equal to the prefix gives an empty string,
     * not null.
     */
    private String settingId(List<String> actions, String prefix) {
        if (actions == null || prefix == null) {
            return null;
        }

        for (String action : actions) {
            if (action == null) {
                continue;
            }

            if (action.regionMatches(true, 0, prefix, 0, prefix.length())) {
                return action.substring(prefix.length()).trim();
            }
        }

        return null;
    }

    /**
     * Checks three sources in order: the island_id in the context, then the island of
     * admin_target_uuid, then the clicker's own island. A malformed UUID falls through to the next
     * source, but a valid id with no island returns null at once.
     */
    private Island resolveContextIsland(Player player, MenuHolder holder) {
        String islandId = holder.context().get("island_id");

        if (islandId != null) {
            try {
                return plugin.getIslandManager()
                        .getIsland(UUID.fromString(islandId))
                        .orElse(null);
            } catch (IllegalArgumentException ignored) {
            }
        }

        String targetId = holder.context().get("admin_target_uuid");

        if (targetId != null) {
            try {
                return plugin.getIslandManager()
                        .getIslandByPlayer(UUID.fromString(targetId))
                        .orElse(null);
            } catch (IllegalArgumentException ignored) {
            }
        }

        return plugin.getIslandManager()
                .getIslandByPlayer(player.getUniqueId())
                .orElse(null);
    }

    @EventHandler
    public void onClose(InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player player)) {
            return;
        }

        if (!(event.getInventory().getHolder() instanceof MenuHolder holder)) {
            return;
        }

        plugin.getMenuService().handleClose(player, holder);
    }

    @EventHandler
    public void onDrag(InventoryDragEvent event) {
        // Drags can spread items over several slots, so they are refused in menus as a whole.
        if (event.getInventory().getHolder() instanceof MenuHolder) {
            event.setCancelled(true);
        }
    }
}
