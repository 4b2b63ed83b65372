/*
 * Gives each player a client-side world border around the island they stand on. reload fills the
 * border-type map from borders.yml and reads the flags that control every other method; before it
 * runs, the flags are false and the map is empty. applyBorder builds a WorldBorder fitted to the
 * island's block bounds and coloured by the island's selected type, then records it per player in
 * activeBorders and activeIslandByPlayer. select, show, refreshBorder and validateOnlinePlayers
 * all end in applyBorder or clearBorder, and clearBorder undoes both maps.
 */
package br.com.bravotia.p_ilhas.border;

import br.com.bravotia.p_ilhas.P_Ilhas;
import br.com.bravotia.p_ilhas.island.Island;
import br.com.bravotia.p_ilhas.island.IslandDimension;
import br.com.bravotia.p_ilhas.util.LocationData;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.WorldBorder;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

public class BorderService {
    /**
     * The size offset is too small to see, and the transition is long enough that the border never
     * visibly finishes moving.
     */
    private static final double COLOR_TRANSITION_DELTA = 0.01D;
    private static final long COLOR_TRANSITION_SECONDS = 31536000L;
    private final P_Ilhas plugin;
    /**
     * Insertion order keeps all() in config order; keys are always lowercase ids.
     */
    private final Map<String, BorderType> borders = new LinkedHashMap<>();
    /**
     * Stores the earliest time, in epoch millis, at which each player may call show again.
     */
    private final Map<UUID, Long> cooldown = new ConcurrentHashMap<>();
    private final Map<UUID, WorldBorder> activeBorders = new ConcurrentHashMap<>();
    private final Map<UUID, UUID> activeIslandByPlayer = new ConcurrentHashMap<>();
    private boolean enabled;
    private boolean usePlayerWorldBorder;
    private boolean removeOnLeaveIsland;
    private boolean alwaysReapplyOnEnter;
    private boolean damageOutside;

    public BorderService(P_Ilhas plugin) { this.plugin = plugin; }

    public void reload() {
        borders.clear();
        var config = plugin.getConfigService().get("borders.yml");
        ConfigurationSection root = config.getConfigurationSection("border_system");
        ConfigurationSection configBorder = plugin.getConfig().getConfigurationSection("border");
        // A missing border_system section means enabled.
        enabled = root == null || root.getBoolean("enabled", true);
        // use_player_worldborder falls back to the older use_real_worldborder key, then to true,
        // and is forced false when the system is disabled.
        usePlayerWorldBorder = enabled && (root == null || root.getBoolean("use_player_worldborder", root.getBoolean("use_real_worldborder", true)));
        removeOnLeaveIsland = root == null || root.getBoolean("remove_on_leave_island", true);
        alwaysReapplyOnEnter = root == null || root.getBoolean("always_reapply_on_enter", true);
        // The main config's border section wins, but only when it actually contains the key;
        // otherwise borders.yml decides.
        damageOutside = readBoolean(configBorder, root, "damage_outside", false);
        ConfigurationSection s = config.getConfigurationSection("borders");
        // With no borders section, default is the only type.
        if (s == null) { borders.put("default", defaultBorder()); return; }
        for (String id : s.getKeys(false)) {
            String p = "borders." + id + ".";
            // An unknown material name gives null and falls back to the light blue glass icon.
            Material icon = Material.matchMaterial(config.getString(p + "icon", "LIGHT_BLUE_STAINED_GLASS"));
            if (icon == null) icon = Material.LIGHT_BLUE_STAINED_GLASS;
            // Ids are lowercased, so lookups ignore case; two ids that differ only in case
            // overwrite each other, and the last one wins.
            borders.put(id.toLowerCase(), new BorderType(id.toLowerCase(), config.getString(p + "display_name", id), icon, config.getString(p + "permission", ""), config.getString(p + "worldborder.color", "BLUE")));
        }
        // Keeps a default entry present so the fallback in get finds a type.
        if (!borders.containsKey("default")) borders.put("default", defaultBorder());
    }

    public Collection<BorderType> all() { return borders.values(); }
    /**
     * A null or unknown id resolves to the default type.
     */
    public BorderType get(String id) { return borders.getOrDefault(id == null ? "default" : id.toLowerCase(), borders.get("default")); }

    public boolean select(Player player, Island island, String id) {
        if (id == null || island == null) return false;
        BorderType type = borders.get(id.toLowerCase());
        // The && binds before ||, so the type is rejected when it is missing, or when it has a
        // non-empty permission the player lacks; an empty permission is open to everyone.
        if (type == null || !type.permission().isEmpty() && !player.hasPermission(type.permission())) return false;
        String previousBorder = island.getSelectedBorder();
        island.setSelectedBorder(type.id());
        // If the save fails, the in-memory choice is rolled back so the island never keeps an
        // unsaved selection.
        if (!plugin.getIslandManager().saveIslandCritical(island)) {
            island.setSelectedBorder(previousBorder);
            return false;
        }
        refreshPlayersInIsland(island);
        plugin.getSoundService().playConfiguredSound(player, "sounds.border_changed");
        return true;
    }

    /**
     * Only checks that each generated dimension's centre resolves to a loaded world and logs when
     * it does not; no border is created here.
     */
    public void registerIslandBorder(Island island) {
        if (island == null || island.getCenter() == null) return;
        for (IslandDimension dimension : IslandDimension.values()) {
            if (dimension != IslandDimension.OVERWORLD && !island.isDimensionGenerated(dimension)) continue;
            LocationData data = island.centerForDimension(dimension);
            if (data.toLocation() == null) debug("Nao foi possivel registrar WorldBorder da ilha " + island.getId() + " na dimensao " + dimension.name() + ": mundo ausente.");
        }
    }

    public void applyBorder(Player player, Island island) {
        if (!enabled || player == null) return;
        // With no ready island, the border is cleared only outside the island worlds, so a player
        // walking between islands keeps the last border.
        if (island == null || !island.isReady()) { if (removeOnLeaveIsland && !isIslandWorld(player.getLocation())) clearBorder(player); return; }
        // Without a player border, only the island is tracked, so validateOnlinePlayers can still
        // detect island changes.
        if (!usePlayerWorldBorder) { activeIslandByPlayer.put(player.getUniqueId(), island.getId()); return; }
        IslandDimension dimension = island.dimensionAtWorld(player.getWorld().getName());
        if (dimension == null) { clearBorder(player); debug("Borda nao aplicada para " + player.getName() + ": mundo atual nao pertence a ilha " + island.getId()); return; }
        if (dimension != IslandDimension.OVERWORLD && !island.isDimensionGenerated(dimension)) { clearBorder(player); debug("Borda nao aplicada para " + player.getName() + ": dimensao " + dimension.name() + " ainda nao gerada na ilha " + island.getId()); return; }
        Location center = island.centerForDimension(dimension).toLocation();
        if (center == null || center.getWorld() == null) { clearBorder(player); debug("Borda nao aplicada para " + player.getName() + ": centro/mundo ausente na ilha " + island.getId() + " dimensao " + dimension.name()); return; }
        WorldBorder border = Bukkit.createWorldBorder();
        // Centres on block edges: for minBlockX 0 and maxBlockX 99, (0+99+1)/2 = 50, so a 100-wide
        // border covers blocks 0 to 99 exactly.
        double alignedCenterX = (island.minBlockX() + island.maxBlockX() + 1) / 2.0D;
        double alignedCenterZ = (island.minBlockZ() + island.maxBlockZ() + 1) / 2.0D;
        border.setCenter(alignedCenterX, alignedCenterZ);
        // The size never drops below 2.
        applyWorldBorderColor(border, Math.max(2.0D, island.getBorderSize()), get(island.getSelectedBorder()));
        // Warnings are off and there is no buffer; damage starts right at the edge, 0.2 per block,
        // only when damage_outside is set.
        border.setWarningDistance(0); border.setWarningTime(0); border.setDamageAmount(damageOutside ? 0.2D : 0.0D); border.setDamageBuffer(0.0D);
        player.setWorldBorder(border); activeBorders.put(player.getUniqueId(), border); activeIslandByPlayer.put(player.getUniqueId(), island.getId());
    }

    private void applyWorldBorderColor(WorldBorder border, double size, BorderType type) {
        // A missing type or colour means BLUE; the value is trimmed and uppercased, so "green"
        // matches.
        String color = type == null || type.worldBorderColor() == null ? "BLUE" : type.worldBorderColor().trim().toUpperCase(Locale.ROOT);
        // A very slow growing/shrinking transition makes the client draw the border green/red instead of blue.
        switch (color) {
            case "GREEN" -> {
                // For example, size 100 starts at 99.99 and grows back towards 100; the max keeps
                // the start size from going below 1.
                border.setSize(Math.max(1.0D, size - COLOR_TRANSITION_DELTA));
                border.setSize(size, COLOR_TRANSITION_SECONDS);
            }
            case "RED" -> {
                // Starts just larger and shrinks back towards size.
                border.setSize(size + COLOR_TRANSITION_DELTA);
                border.setSize(size, COLOR_TRANSITION_SECONDS);
            }
            default -> border.setSize(size);
        }
    }

    public void clearBorder(Player player) { if (player == null) return; player.setWorldBorder(null); activeBorders.remove(player.getUniqueId()); activeIslandByPlayer.remove(player.getUniqueId()); }
    public void removeBorder(Player player) { clearBorder(player); }
    public void refreshBorder(Player player, Island island) { if (island == null) { if (removeOnLeaveIsland) clearBorder(player); return; } applyBorder(player, island); }
    /**
     * When the player is not standing in an island, falls back to the island last recorded for
     * them.
     */
    public void refreshBorder(Player player) { if (player == null) return; Island island = plugin.getIslandManager().getIslandAt(player.getLocation()).orElse(null); if (island == null) { UUID active = activeIslandByPlayer.get(player.getUniqueId()); island = active == null ? null : plugin.getIslandManager().getIsland(active).orElse(null); } refreshBorder(player, island); }
    public void updatePlayersInsideIsland(Island island) { refreshPlayersInIsland(island); }
    /**
     * Only online players whose location the island contains are updated.
     */
    public void refreshPlayersInIsland(Island island) { if (island == null) return; for (Player player : Bukkit.getOnlinePlayers()) if (island.contains(player.getLocation())) applyBorder(player, island); }
    public void rebuildVisualBorder(Island island) { refreshPlayersInIsland(island); }
    /**
     * Never blocks movement; always returns true.
     */
    public boolean enforceInsideBorder(Player player, Island island, Location attempted) { return true; }
    /**
     * Unready islands never count as outside.
     */
    public boolean isOutsideBorder(Location location, Island island) { return location != null && island != null && island.isReady() && !island.contains(location); }
    public boolean hasActiveBorder(Player player) { return player != null && activeBorders.containsKey(player.getUniqueId()); }
    public UUID activeIslandId(Player player) { return player == null ? null : activeIslandByPlayer.get(player.getUniqueId()); }
    /**
     * True when the world name matches, ignoring case, the configured world of any dimension.
     */
    public boolean isIslandWorld(Location location) { if (location == null || location.getWorld() == null) return false; String world = location.getWorld().getName(); for (IslandDimension dimension : IslandDimension.values()) if (world.equalsIgnoreCase(plugin.getDimensionService().worldName(dimension))) return true; return false; }
    public boolean isNearBorder(Location location, Island island, double margin) {
        if (location == null || island == null || island.getCenter() == null || location.getWorld() == null) return false;
        IslandDimension dimension = island.dimensionAtWorld(location.getWorld().getName()); if (dimension == null) return false;
        // Measures from the dimension centre, not the aligned centre used in applyBorder. Example:
        // size 100 gives half 50; x 47 with margin 5 gives 50-47 = 3, which is at most 5, so it is
        // near. Any point beyond half on either axis also counts.
        LocationData center = island.centerForDimension(dimension); double half = island.getBorderSize() / 2.0D; double dx = Math.abs(location.getX() - center.x()); double dz = Math.abs(location.getZ() - center.z()); return half - dx <= margin || half - dz <= margin || dx > half || dz > half;
    }
    /**
     * The cooldown is stored before applying, even if applyBorder does nothing. The default is 10
     * seconds times 1000 ms, and the bypass permission skips the wait.
     */
    public void show(Player player, Island island) { if (player == null || island == null || !enabled) return; long now = System.currentTimeMillis(); long next = cooldown.getOrDefault(player.getUniqueId(), 0L); if (next > now && !player.hasPermission("pilhas.bypass.cooldown")) { plugin.getLanguageService().send(player, "border.cooldown"); return; } cooldown.put(player.getUniqueId(), now + plugin.getConfig().getLong("border.show_cooldown_seconds", 10L) * 1000L); applyBorder(player, island); plugin.getLanguageService().send(player, "border.updated"); }
    public void showVisualBorder(Player player, Island island) { applyBorder(player, island); }
    /**
     * Off-island players outside island worlds lose their border and current island; those inside
     * an island world but between islands are left unchanged.
     */
    public void validateOnlinePlayers() { if (!enabled || plugin.getIslandManager() == null) return; for (Player player : Bukkit.getOnlinePlayers()) { Island island = plugin.getIslandManager().getIslandAt(player.getLocation()).orElse(null); if (island == null) { if (!isIslandWorld(player.getLocation())) { clearBorder(player); plugin.getIslandEnterExitService().updateCurrentIsland(player, null); } continue; } UUID active = activeIslandByPlayer.get(player.getUniqueId());
            // Reapplies when configured to always do so, when the island changed, or when a player
            // border is expected but not recorded.
            if (alwaysReapplyOnEnter || !island.getId().equals(active) || (usePlayerWorldBorder && !hasActiveBorder(player))) applyBorder(player, island); plugin.getIslandEnterExitService().updateCurrentIsland(player, island); } }
    private BorderType defaultBorder() { return new BorderType("default", "&bBorda Azul", Material.LIGHT_BLUE_STAINED_GLASS, "", "BLUE"); }
    /**
     * The fallback is used only when primary lacks the key, not when primary holds false.
     */
    private boolean readBoolean(ConfigurationSection primary, ConfigurationSection fallback, String key, boolean def) { if (primary != null && primary.contains(key)) return primary.getBoolean(key, def); return fallback == null ? def : fallback.getBoolean(key, def); }
    /**
     * Debug messages are logged at warning level, and only when debug is true.
     */
    private void debug(String message) { if (plugin.getConfig().getBoolean("debug", false)) plugin.getLogger().warning(message); }
}
