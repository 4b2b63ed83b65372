/*
 * Tracks which ready island each online player is on and applies per-island client-side state:
 * border, personal time, personal weather, flight and a welcome message. sync looks up the island
 * at the player's location, and updateCurrentIsland compares it with the last recorded island id
 * to choose enter, leave or switch; staying on the same island reapplies state without the
 * welcome. Three concurrent collections keyed by player UUID hold the last island, the welcome
 * cooldown expiry and flight this service granted. clear forgets one player, and shutdown resets
 * every online player before emptying all three.
 */
package br.com.bravotia.p_ilhas.island;

import br.com.bravotia.p_ilhas.P_Ilhas;
import br.com.bravotia.p_ilhas.util.TextUtil;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.WeatherType;
import org.bukkit.entity.Player;

public class IslandEnterExitService {

    private final P_Ilhas plugin;
    /**
     * Player UUID to the id of the ready island last entered; the entry is removed on leave.
     */
    private final Map<UUID, UUID> lastIslandByPlayer = new ConcurrentHashMap<>();
    /**
     * Player UUID to the epoch milliseconds until which the welcome message is suppressed.
     */
    private final Map<UUID, Long> welcomeCooldown = new ConcurrentHashMap<>();
    // Players whose flight was enabled by this service, so only that flight gets revoked.
    private final Set<UUID> pluginGrantedFlight = ConcurrentHashMap.newKeySet();

    public IslandEnterExitService(P_Ilhas plugin) {
        this.plugin = plugin;
    }

    public UUID getLastIslandId(Player player) {
        return player == null ? null : this.lastIslandByPlayer.get(player.getUniqueId());
    }

    public Island getLastIsland(Player player) {
        UUID islandId = getLastIslandId(player);
        // The island is looked up by id each time, so a deleted island yields null and is treated
        // as if the player was on no island.
        return islandId == null ? null : this.plugin.getIslandManager().getIsland(islandId).orElse(null);
    }

    public void sync(Player player) {
        if (player == null || !player.isOnline()) {
            return;
        }
        Island current = this.plugin.getIslandManager().getIslandAt(player.getLocation()).orElse(null);
        updateCurrentIsland(player, current);
    }

    public void updateCurrentIsland(Player player, Island current) {
        if (player == null) {
            return;
        }
        Island previous = getLastIsland(player);
        // An island that is not ready counts as no island, so walking onto one behaves like
        // leaving.
        current = current != null && current.isReady() ? current : null;

        // Island ids are compared, and both null counts as the same, so a player moving outside
        // islands triggers nothing.
        if (sameIsland(previous, current)) {
            if (current != null) {
                applyIslandState(player, current, false);
            }
            return;
        }

        if (previous != null && current == null) {
            onLeaveIsland(player, previous);
        } else if (previous == null && current != null) {
            onEnterIsland(player, current);
        } else if (previous != null) {
            onSwitchIsland(player, previous, current);
        }
    }

    public void onEnterIsland(Player player, Island island) {
        if (player == null || island == null) {
            return;
        }
        this.lastIslandByPlayer.put(player.getUniqueId(), island.getId());
        applyIslandState(player, island, true);
    }

    public void onLeaveIsland(Player player, Island island) {
        if (player == null) {
            return;
        }
        this.lastIslandByPlayer.remove(player.getUniqueId());
        // The border is kept while the player is still in an island world and removed only outside
        // one.
        if (!this.plugin.getBorderService().isIslandWorld(player.getLocation())) {
            this.plugin.getBorderService().removeBorder(player);
        }
        player.resetPlayerTime();
        player.resetPlayerWeather();
        revokePluginFlight(player);
    }

    public void onSwitchIsland(Player player, Island oldIsland, Island newIsland) {
        if (player == null) {
            return;
        }
        // Time, weather and granted flight are reset before entering, so the new island's settings
        // are applied on top of defaults.
        player.resetPlayerTime();
        player.resetPlayerWeather();
        revokePluginFlight(player);
        if (newIsland == null) {
            onLeaveIsland(player, oldIsland);
            return;
        }
        onEnterIsland(player, newIsland);
    }

    public void clear(Player player) {
        if (player == null) {
            return;
        }
        // Only forgets tracked state; the player's current flight, time and weather are left as
        // they are.
        this.lastIslandByPlayer.remove(player.getUniqueId());
        this.welcomeCooldown.remove(player.getUniqueId());
        this.pluginGrantedFlight.remove(player.getUniqueId());
    }

    public void applyIslandState(Player player, Island island, boolean entered) {
        if (player == null || island == null || !island.isReady()) {
            return;
        }
        this.plugin.getBorderService().applyBorder(player, island);
        applyTime(player, island);
        applyWeather(player, island);
        applyFlight(player, island);
        if (entered) {
            sendWelcome(player, island);
            // The visual border shows on enter unless both the borders.yml flag and the island's
            // show_border_on_enter setting are false; each defaults to true.
            if (this.plugin.getConfigService().get("borders.yml").getBoolean("border_system.always_reapply_on_enter", true)
                    || this.plugin.getIslandSettingsService().value(island, "show_border_on_enter", true)) {
                this.plugin.getBorderService().showVisualBorder(player, island);
            }
        }
    }

    public void refreshAllPlayers() {
        for (Player online : Bukkit.getOnlinePlayers()) {
            sync(online);
        }
    }

    public void shutdown() {
        for (Player online : Bukkit.getOnlinePlayers()) {
            // Flight is revoked before the set is cleared, because revokePluginFlight only acts on
            // players still recorded in it.
            revokePluginFlight(online);
            online.resetPlayerTime();
            online.resetPlayerWeather();
        }
        this.lastIslandByPlayer.clear();
        this.welcomeCooldown.clear();
        this.pluginGrantedFlight.clear();
    }

    public void refreshIslandPlayers(Island island) {
        if (island == null) {
            return;
        }
        for (Player online : Bukkit.getOnlinePlayers()) {
            Island current = this.plugin.getIslandManager().getIslandAt(online.getLocation()).orElse(null);
            if (current != null && current.getId().equals(island.getId())) {
                // The given island object is passed in after its id matches the island found at
                // the player's location.
                updateCurrentIsland(online, island);
            }
        }
    }

    private void applyFlight(Player player, Island island) {
        // Flight needs membership or coop status plus the island's fly_on_island setting, which
        // defaults to false.
        boolean allowedPlayer = island.isMember(player.getUniqueId()) || this.plugin.getCoopService().isCoop(island, player.getUniqueId());
        boolean desired = allowedPlayer && this.plugin.getIslandSettingsService().value(island, "fly_on_island", false);
        if (!desired) {
            revokePluginFlight(player);
            return;
        }
        // Players who could already fly are not recorded, so revoking never removes flight they
        // got some other way.
        if (!player.getAllowFlight()) {
            player.setAllowFlight(true);
            this.pluginGrantedFlight.add(player.getUniqueId());
        }
    }

    private void revokePluginFlight(Player player) {
        if (player == null) {
            return;
        }
        // Set.remove reports whether the player was recorded; the entry is dropped even when a
        // creative or spectator player keeps flight below.
        if (!this.pluginGrantedFlight.remove(player.getUniqueId())) {
            return;
        }
        if (player.getGameMode() == GameMode.CREATIVE || player.getGameMode() == GameMode.SPECTATOR) {
            return;
        }
        if (player.isFlying()) {
            player.setFlying(false);
        }
        player.setAllowFlight(false);
    }

    private void applyTime(Player player, Island island) {
        if (this.plugin.getIslandSettingsService().value(island, "always_day", false)) {
            // always_day takes priority when always_night is also on, and false makes the time
            // fixed instead of relative to the world clock.
            player.setPlayerTime(6000L, false);
            return;
        }
        if (this.plugin.getIslandSettingsService().value(island, "always_night", false)) {
            player.setPlayerTime(18000L, false);
            return;
        }
        player.resetPlayerTime();
    }

    private void applyWeather(Player player, Island island) {
        // Either setting gives clear personal weather; with neither on, the player follows the
        // world's weather.
        if (this.plugin.getIslandSettingsService().value(island, "clear_weather", false)
                || this.plugin.getIslandSettingsService().value(island, "lock_weather", false)) {
            player.setPlayerWeather(WeatherType.CLEAR);
            return;
        }
        player.resetPlayerWeather();
    }

    private void sendWelcome(Player player, Island island) {
        if (!this.plugin.getIslandSettingsService().value(island, "welcome_message", true)) {
            return;
        }
        long now = System.currentTimeMillis();
        if (this.welcomeCooldown.getOrDefault(player.getUniqueId(), 0L) > now) {
            return;
        }
        // The cooldown starts even when the island has no message: a send at t=0 stores 10000, so
        // a re-entry at 4000 is skipped and one at 12000 is allowed.
        this.welcomeCooldown.put(player.getUniqueId(), now + 10_000L);
        if (island.getWelcomeMessage() != null && !island.getWelcomeMessage().isBlank()) {
            player.sendMessage(TextUtil.color(island.getWelcomeMessage()));
        }
    }

    private boolean sameIsland(Island first, Island second) {
        if (first == null || second == null) {
            return first == second;
        }
        return first.getId().equals(second.getId());
    }
}
