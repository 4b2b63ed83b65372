/*
 * Manages island reputation votes in memory and records new ones. reload reads the settings and
 * categories from reputation.yml. load then rebuilds the vote cache and per-island counters from
 * storage and skips unknown categories, so reload must run first. vote applies a chain of rules,
 * writes the vote to storage asynchronously, and updates the cache and counters on the main thread
 * only after the write succeeds. pendingVotes blocks a second write for the same vote while one is
 * in flight, and clearingIslands refuses votes while an island's votes are being deleted.
 */
package br.com.bravotia.p_ilhas.reputation;

import br.com.bravotia.p_ilhas.P_Ilhas;
import br.com.bravotia.p_ilhas.event.ReputationVoteEvent;
import br.com.bravotia.p_ilhas.island.Island;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Statistic;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public class ReputationService {
    /**
     * Resolved once when the class loads. If the server API has neither candidate name, class
     * initialization fails.
     */
    private static final Statistic PLAYTIME_STATISTIC = resolvePlaytimeStatistic();

    private final P_Ilhas plugin;
    /**
     * Keeps categories in configuration order for categories(). reload clears and refills it.
     */
    private final Map<String, ReputationCategory> categories = new LinkedHashMap<>();
    /**
     * Holds one vote per island, voter and category triple. A changed vote replaces the earlier
     * one.
     */
    private final Map<VoteKey, ReputationVote> votes = new ConcurrentHashMap<>();
    /**
     * Per-island, per-category tallies that are always derived from votes through applyToCounter.
     */
    private final Map<UUID, Map<String, MutableCounter>> counters = new ConcurrentHashMap<>();
    private final Set<VoteKey> pendingVotes = ConcurrentHashMap.newKeySet();
    private final Set<UUID> clearingIslands = ConcurrentHashMap.newKeySet();

    private boolean enabled;
    private boolean requireVisit;
    private boolean allowPrivateIslands;
    private boolean allowVoteChange;
    private long changeCooldownMillis;
    private int minimumPlaytimeMinutes;

    public ReputationService(P_Ilhas plugin) { this.plugin = plugin; }

    public void reload() {
        YamlConfiguration cfg = plugin.getConfigService().get("reputation.yml");
        enabled = cfg.getBoolean("reputation.enabled", true);
        requireVisit = cfg.getBoolean("reputation.require_visit", true);
        allowPrivateIslands = cfg.getBoolean("reputation.allow_private_islands", false);
        allowVoteChange = cfg.getBoolean("reputation.allow_vote_change", true);
        long cooldownSeconds = Math.max(0L, cfg.getLong("reputation.change_cooldown_seconds", 86_400L));
        // Converts seconds to milliseconds and saturates at Long.MAX_VALUE instead of overflowing.
        // For example, the default 86,400 s becomes 86,400,000 ms.
        changeCooldownMillis = cooldownSeconds > Long.MAX_VALUE / 1000L ? Long.MAX_VALUE : cooldownSeconds * 1000L;
        minimumPlaytimeMinutes = Math.max(0, cfg.getInt("reputation.minimum_playtime_minutes", 0));
        categories.clear();
        ConfigurationSection section = cfg.getConfigurationSection("categories");
        if (section != null) {
            for (String rawId : section.getKeys(false)) {
                String id = normalize(rawId);
                // After lowercasing and trimming, an id must be 1 to 64 characters from a-z, 0-9,
                // underscore or hyphen. Two raw keys that normalize to the same id leave only the
                // later one.
                if (!id.matches("[a-z0-9_-]{1,64}")) {
                    plugin.getLogger().warning("Categoria de reputacao ignorada por ID invalido: " + rawId);
                    continue;
                }
                Material icon = Material.matchMaterial(section.getString(rawId + ".icon", "NETHER_STAR"));
                double configuredWeight = section.getDouble(rawId + ".weight", 1.0D);
                // A weight that is NaN, infinite, zero or negative falls back to 1.0.
                double weight = Double.isFinite(configuredWeight) && configuredWeight > 0.0D ? configuredWeight : 1.0D;
                categories.put(id, new ReputationCategory(
                    id,
                    section.getString(rawId + ".display_name", rawId),
                    icon == null ? Material.NETHER_STAR : icon,
                    weight,
                    List.copyOf(section.getStringList(rawId + ".description"))
                ));
            }
        }
        // Guarantees at least one category so votes and menus always have a target.
        if (categories.isEmpty()) categories.put("geral", new ReputationCategory("geral", "&eAvaliação geral", Material.NETHER_STAR, 1D, List.of()));
    }

    public void load() {
        List<ReputationVote> loadedVotes = plugin.getStorageService().loadReputationVotes();
        votes.clear();
        counters.clear();
        for (ReputationVote vote : loadedVotes) {
            // Drops stored votes whose island no longer exists or whose category is not
            // configured; these votes stay out of both the cache and the counters.
            if (plugin.getIslandManager().getIsland(vote.islandId()).isEmpty() || !categories.containsKey(vote.categoryId())) continue;
            votes.put(new VoteKey(vote.islandId(), vote.voterId(), vote.categoryId()), vote);
            applyToCounter(vote, 1);
        }
    }

    public boolean isEnabled() { return enabled; }
    public List<ReputationCategory> categories() { return List.copyOf(categories.values()); }
    public ReputationCategory category(String id) { return categories.get(normalize(id)); }

    public ReputationVote voteOf(UUID islandId, UUID voterId, String categoryId) {
        if (islandId == null || voterId == null) return null;
        return votes.get(new VoteKey(islandId, voterId, normalize(categoryId)));
    }

    public ReputationStats stats(Island island) {
        return island == null ? new ReputationStats(0, 0, 0D) : stats(island.getId(), null);
    }

    public ReputationStats stats(Island island, String categoryId) {
        return island == null ? new ReputationStats(0, 0, 0D) : stats(island.getId(), categoryId);
    }

    /**
     * A null or blank category gives the island-wide totals; any other value selects one category.
     * An island with no counters gives all zeros.
     */
    public ReputationStats stats(UUID islandId, String categoryId) {
        if (islandId == null) return new ReputationStats(0, 0, 0D);
        Map<String, MutableCounter> byCategory = counters.get(islandId);
        if (byCategory == null) return new ReputationStats(0, 0, 0D);
        if (categoryId == null || categoryId.isBlank()) {
            int up = 0;
            int down = 0;
            double score = 0D;
            // Counts are summed raw, while the score is weighted. For example, weight 2 with 3 up
            // and 1 down gives 4, and weight 1 with 0 up and 2 down gives -2, for 3 up, 3 down and
            // a score of 2.0. Categories that are no longer configured use weight 1.
            for (Map.Entry<String, MutableCounter> entry : byCategory.entrySet()) {
                ReputationCategory category = categories.get(entry.getKey());
                double weight = category == null ? 1D : category.weight();
                up += entry.getValue().positive;
                down += entry.getValue().negative;
                score += (entry.getValue().positive - entry.getValue().negative) * weight;
            }
            return new ReputationStats(up, down, score);
        }
        MutableCounter counter = byCategory.get(normalize(categoryId));
        // A single category's score is unweighted: positive minus negative.
        return counter == null ? new ReputationStats(0, 0, 0D) : new ReputationStats(counter.positive, counter.negative, counter.positive - counter.negative);
    }

    public String label(ReputationStats stats) {
        // With no votes the label is "none". Otherwise the approval thresholds are checked from
        // highest to lowest; 7 up and 3 down gives exactly 70%, which is "good".
        if (stats == null || stats.total() == 0) return plugin.getLanguageService().get("reputation.labels.none");
        double approval = stats.approvalPercent();
        if (approval >= 85D) return plugin.getLanguageService().get("reputation.labels.excellent");
        if (approval >= 70D) return plugin.getLanguageService().get("reputation.labels.good");
        if (approval >= 50D) return plugin.getLanguageService().get("reputation.labels.regular");
        return plugin.getLanguageService().get("reputation.labels.low");
    }

    public String formattedScore(ReputationStats stats) {
        double score = stats == null ? 0D : stats.score();
        // Scores within 0.0001 of a whole number print without decimals, so 2.0 becomes "2". Other
        // scores use one decimal in US format, so 2.5 becomes "2.5".
        if (Math.abs(score - Math.rint(score)) < 0.0001D) return String.valueOf((long) Math.rint(score));
        return String.format(java.util.Locale.US, "%.1f", score);
    }

    public void vote(Player voter, Island target, String categoryId, int value) {
        // The action guard can refuse the vote before any message is sent here.
        if (!plugin.getActionGuardService().allowVote(voter)) return;
        if (!enabled) { plugin.getLanguageService().send(voter, "reputation.disabled"); return; }
        if (target == null || !target.isReady()) { plugin.getLanguageService().send(voter, "island.not_found"); return; }
        if (clearingIslands.contains(target.getId())) { plugin.getLanguageService().send(voter, "reputation.pending"); return; }
        if (!voter.hasPermission("pilhas.reputation.vote")) { plugin.getLanguageService().send(voter, "general.no_permission"); return; }
        ReputationCategory category = category(categoryId);
        if (category == null) { plugin.getLanguageService().send(voter, "reputation.invalid_category"); return; }
        if (value != 1 && value != -1) { plugin.getLanguageService().send(voter, "reputation.invalid_vote"); return; }
        // Bypass skips only the visit, playtime and change-cooldown checks. Own-island, coop,
        // private-island and vote-change rules still apply.
        boolean bypass = voter.hasPermission("pilhas.reputation.bypass");
        if (target.isMember(voter.getUniqueId()) || plugin.getCoopService().isCoop(target, voter.getUniqueId())) {
            plugin.getLanguageService().send(voter, "reputation.own_island");
            return;
        }
        if (!allowPrivateIslands && !target.isPublicIsland()) {
            plugin.getLanguageService().send(voter, "reputation.private_island");
            return;
        }
        if (!bypass && requireVisit && !target.contains(voter.getLocation())) {
            plugin.getLanguageService().send(voter, "reputation.visit_required");
            return;
        }
        if (!bypass && minimumPlaytimeMinutes > 0) {
            // Both candidate statistics are read as ticks at 20 per second. For example, 72,000
            // ticks is 60 minutes.
            long playedTicks = Math.max(0L, voter.getStatistic(PLAYTIME_STATISTIC));
            long playedMinutes = playedTicks / 20L / 60L;
            if (playedMinutes < minimumPlaytimeMinutes) {
                plugin.getLanguageService().send(voter, "reputation.playtime_required", Map.of("minutes", String.valueOf(minimumPlaytimeMinutes)));
                return;
            }
        }
        VoteKey key = new VoteKey(target.getId(), voter.getUniqueId(), category.id());
        ReputationVote previous = votes.get(key);
        // Repeating the same value is refused; only an opposite value counts as a change.
        if (previous != null && previous.value() == value) {
            plugin.getLanguageService().send(voter, "reputation.already_voted");
            return;
        }
        if (previous != null && !allowVoteChange) {
            plugin.getLanguageService().send(voter, "reputation.change_disabled");
            return;
        }
        long now = System.currentTimeMillis();
        if (!bypass && previous != null && changeCooldownMillis > 0L) {
            // If the clock is earlier than the stored time, elapsed is treated as 0, so the full
            // cooldown applies.
            long elapsed = now >= previous.updatedAt() ? now - previous.updatedAt() : 0L;
            if (elapsed < changeCooldownMillis) {
                long remainingMillis = changeCooldownMillis - elapsed;
                // Remaining time is rounded up to whole seconds. For example, 1,500 ms shows as 2
                // s, and 3,661,000 ms becomes 3,661 s, shown as "1h 1m".
                long remaining = remainingMillis / 1000L + (remainingMillis % 1000L == 0L ? 0L : 1L);
                plugin.getLanguageService().send(voter, "reputation.cooldown", java.util.Map.of("time", formatDuration(remaining)));
                return;
            }
        }
        // add fails while another write for the same key is still in flight. The key is released
        // only when that write completes.
        if (!pendingVotes.add(key)) {
            plugin.getLanguageService().send(voter, "reputation.pending");
            return;
        }
        ReputationVote next = new ReputationVote(target.getId(), voter.getUniqueId(), category.id(), value, now);
        // The completion callback may run off the main thread. The cache, messages and the event
        // are therefore handled in finish on the server scheduler.
        plugin.getStorageService().upsertReputationVote(next).whenComplete((ignored, throwable) -> {
            Runnable finish = () -> {
                pendingVotes.remove(key);
                // The voter may have left since voting, so messages, menu refresh and the event
                // are only sent to an online player.
                Player online = Bukkit.getPlayer(voter.getUniqueId());
                if (throwable != null) {
                    plugin.getLogger().warning("Falha ao registrar voto de reputacao: " + throwable.getMessage());
                    if (online != null) plugin.getLanguageService().send(online, "reputation.storage_error");
                    return;
                }
                // The vote is already stored, but the cache is only updated if its category still
                // exists after any reload.
                if (categories.containsKey(next.categoryId())) {
                    ReputationVote old = votes.put(key, next);
                    // Undoing the replaced vote's tally first keeps each voter counted once per
                    // category.
                    if (old != null) applyToCounter(old, -1);
                    applyToCounter(next, 1);
                }
                if (online != null) {
                    plugin.getLanguageService().send(online, value > 0 ? "reputation.positive_saved" : "reputation.negative_saved", java.util.Map.of("category", category.displayName(), "island", target.getName()));
                    plugin.getMenuService().refreshReputation(online, target);
                    Bukkit.getPluginManager().callEvent(new ReputationVoteEvent(online, target, category.id(), value));
                }
            };
            // Once the plugin is disabled the scheduler cannot be used, so only the pending mark
            // is released and the cache is left as it is.
            if (plugin.isEnabled()) Bukkit.getScheduler().runTask(plugin, finish);
            else pendingVotes.remove(key);
        });
    }

    /**
     * Returns true only when the island is newly marked. It returns false for a null id or an
     * island already being cleared.
     */
    public boolean beginIslandRemoval(UUID islandId) {
        return islandId != null && clearingIslands.add(islandId);
    }

    public void cancelIslandRemoval(UUID islandId) {
        if (islandId != null) clearingIslands.remove(islandId);
    }

    /**
     * Runs failure for a null island or one already marked as clearing, and also when the storage
     * delete fails. On success it runs after the cache is purged and the "neighbors" cache region
     * is invalidated.
     */
    public void clearIsland(Island island, Runnable success, Runnable failure) {
        if (island == null) {
            failure.run();
            return;
        }
        if (!clearingIslands.add(island.getId())) {
            failure.run();
            return;
        }
        plugin.getStorageService().deleteReputationVotes(island.getId()).whenComplete((ignored, throwable) -> {
            Runnable finish = () -> {
                clearingIslands.remove(island.getId());
                if (throwable != null) { failure.run(); return; }
                removeIslandFromCache(island.getId());
                plugin.getCacheService().invalidateRegion("neighbors");
                success.run();
            };
            // When the plugin is disabled, neither callback runs, but a successful delete still
            // purges the cache.
            if (plugin.isEnabled()) Bukkit.getScheduler().runTask(plugin, finish);
            else {
                clearingIslands.remove(island.getId());
                if (throwable == null) {
                    removeIslandFromCache(island.getId());
                    plugin.getCacheService().invalidateRegion("neighbors");
                }
            }
        });
    }

    /**
     * Removes every trace of the island: its votes, counters, pending writes and clearing mark.
     */
    public void removeIslandFromCache(UUID islandId) {
        if (islandId == null) return;
        votes.keySet().removeIf(key -> key.islandId().equals(islandId));
        counters.remove(islandId);
        pendingVotes.removeIf(key -> key.islandId().equals(islandId));
        clearingIslands.remove(islandId);
    }

    /**
     * A direction of +1 adds the vote and -1 removes it. The vote's sign picks the positive or
     * negative tally, which never drops below 0.
     */
    private void applyToCounter(ReputationVote vote, int direction) {
        MutableCounter counter = counters.computeIfAbsent(vote.islandId(), ignored -> new ConcurrentHashMap<>())
            .computeIfAbsent(vote.categoryId(), ignored -> new MutableCounter());
        if (vote.value() > 0) counter.positive = Math.max(0, counter.positive + direction);
        else counter.negative = Math.max(0, counter.negative + direction);
    }

    /**
     * Tallies positive and negative votes for one island and category.
     */
    private static final class MutableCounter {
        private int positive;
        private int negative;
    }

    private record VoteKey(UUID islandId, UUID voterId, String categoryId) {}

    /**
     * Days, hours and minutes are shown only when nonzero, and seconds only when all three are
     * zero. For example, 90,061 gives "1d 1h 1m", 45 gives "45s" and 0 gives "0s".
     */
    private String formatDuration(long totalSeconds) {
        long days = totalSeconds / 86_400L; long hours = (totalSeconds % 86_400L) / 3_600L;
        long minutes = (totalSeconds % 3_600L) / 60L; long seconds = totalSeconds % 60L;
        List<String> parts = new ArrayList<>();
        if (days > 0L) parts.add(days + "d"); if (hours > 0L) parts.add(hours + "h");
        if (minutes > 0L) parts.add(minutes + "m"); if (parts.isEmpty()) parts.add(seconds + "s");
        return String.join(" ", parts);
    }

    /**
     * Matches the normalization in ReputationVote so that lookups and stored ids agree. Null
     * becomes empty.
     */
    private String normalize(String value) { return value == null ? "" : value.toLowerCase(java.util.Locale.ROOT).trim(); }

    private static Statistic resolvePlaytimeStatistic() {
        // Tries each name in order and returns the first one this server's Statistic enum defines.
        for (String candidate : List.of("PLAY_TIME", "PLAY_ONE_MINUTE")) {
            try {
                return Statistic.valueOf(candidate);
            } catch (IllegalArgumentException ignored) {
                // Not present in this server API; try the next name.
            }
        }
        throw new IllegalStateException("A API do servidor nao possui uma estatistica de tempo jogado compativel.");
    }
}
