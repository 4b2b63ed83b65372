/*
 * Rate-limits player actions by remembering, per player and action name, when the last attempt was
 * allowed. reload reads an on/off flag and three cooldowns from anti-exploit.yml, clamps them, and
 * prunes old entries. The menu-click, vote and destructive helpers all delegate to allow, each
 * with its own cooldown and notify flag. clear removes one player's timestamps. cleanup removes
 * entries older than two minutes, and here it runs only from reload.
 */
package br.com.bravotia.p_ilhas.security;

import br.com.bravotia.p_ilhas.P_Ilhas;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public final class ActionGuardService {
    private final P_Ilhas plugin;
    /**
     * Key is the player UUID plus the action name; the value is the epoch millis of the last
     * allowed attempt.
     */
    private final Map<ActionKey, Long> lastActions = new ConcurrentHashMap<>();
    private volatile boolean enabled;
    private volatile long menuClickMillis;
    private volatile long voteMillis;
    private volatile long destructiveMillis;

    public ActionGuardService(P_Ilhas plugin) {
        this.plugin = plugin;
        reload();
    }

    public void reload() {
        YamlConfiguration config = plugin.getConfigService().get("anti-exploit.yml");
        enabled = config.getBoolean("anti_exploit.enabled", true);
        menuClickMillis = millis(config.getLong("anti_exploit.cooldowns.menu_click_ms", 250));
        voteMillis = millis(config.getLong("anti_exploit.cooldowns.reputation_vote_ms", 1000));
        destructiveMillis = millis(config.getLong("anti_exploit.cooldowns.destructive_action_ms", 1500));
        cleanup();
    }

    /**
     * Clamps a configured cooldown into 0..60000 ms, so -5 becomes 0, which turns the check off in
     * allow, and 90000 becomes 60000.
     */
    private long millis(long value) { return Math.max(0, Math.min(60_000L, value)); }

    public boolean allowMenuClick(Player player) { return allow(player, "MENU_CLICK", menuClickMillis, false); }
    public boolean allowVote(Player player) { return allow(player, "REPUTATION_VOTE", voteMillis, true); }
    /**
     * Each action suffix gets its own key, so different destructive actions cool down separately
     * but all use the same duration.
     */
    public boolean allowDestructive(Player player, String action) { return allow(player, "DESTRUCTIVE_" + action, destructiveMillis, true); }

    public boolean allow(Player player, String action, long cooldownMillis, boolean notify) {
        // These cases return true without recording a timestamp.
        if (!enabled || player == null || player.hasPermission("pilhas.antiexploit.bypass") || cooldownMillis <= 0) return true;
        long now = System.currentTimeMillis();
        var key = new ActionKey(player.getUniqueId(), action);
        // putIfAbsent records a first attempt atomically, so it is always allowed.
        Long previous = lastActions.putIfAbsent(key, now);
        if (previous == null) return true;
        // replace succeeds only if the stored value still equals previous, so if two callers race
        // past the cooldown only one gets true. Example: cooldown 1000, previous 5000, now 6200,
        // elapsed 1200 >= 1000, so the stored time becomes 6200.
        if (now - previous >= cooldownMillis) return lastActions.replace(key, previous, now);
        // A rejected attempt leaves the timestamp unchanged, so the cooldown keeps counting from
        // the last allowed action.
        if (notify) plugin.getLanguageService().send(player, "general.action_cooldown");
        return false;
    }

    public void clear(UUID playerId) {
        if (playerId != null) lastActions.keySet().removeIf(key -> key.playerId.equals(playerId));
    }

    public void cleanup() {
        // 120000 ms is longer than the 60000 ms maximum cooldown, so a pruned entry could no
        // longer block any action.
        long cutoff = System.currentTimeMillis() - 120_000L;
        lastActions.entrySet().removeIf(entry -> entry.getValue() < cutoff);
    }

    private record ActionKey(UUID playerId, String action) {}
}
