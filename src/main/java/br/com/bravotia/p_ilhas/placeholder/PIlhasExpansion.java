/*
 * Answers PlaceholderAPI requests under the "pilhas" identifier by turning a player and a
 * parameter string into display text taken from the plugin's island, market, season, bank,
 * reputation, mission, ranking and other services. onRequest resolves the player's island once,
 * then tests the parameter against an ordered chain of exact names and prefixes, and the first
 * match returns. Market and season values are checked before the island requirement, so they also
 * resolve for players without an island. Every later placeholder needs an island and yields ""
 * without one. Positional ranking lookups are parsed by seasonTopValue and topValue.
 */
package br.com.bravotia.p_ilhas.placeholder;

import br.com.bravotia.p_ilhas.P_Ilhas;
import br.com.bravotia.p_ilhas.island.Island;
import br.com.bravotia.p_ilhas.island.IslandDimension;
import br.com.bravotia.p_ilhas.mission.Mission;
import br.com.bravotia.p_ilhas.reputation.ReputationStats;
import br.com.bravotia.p_ilhas.season.SeasonRankingEntry;
import br.com.bravotia.p_ilhas.top.TopEntry;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public class PIlhasExpansion extends PlaceholderExpansion {

    /**
     * The expansion keeps no state of its own; every request reads the current services through
     * this reference, so values are never cached here.
     */
    private final P_Ilhas plugin;

    public PIlhasExpansion(P_Ilhas plugin) {
        this.plugin = plugin;
    }

    @Override
    public @NotNull String getIdentifier() {
        return "pilhas";
    }

    @Override
    public @NotNull String getAuthor() {
        return "Fulano";
    }

    @Override
    public @NotNull String getVersion() {
        // Reported version follows the plugin's own description (plugin.yml), so it changes with
        // each plugin release without edits here.
        return plugin.getDescription().getVersion();
    }

    @Override
    public boolean persist() {
        // Returning true keeps the expansion registered when PlaceholderAPI reloads, instead of
        // dropping it until the plugin registers it again.
        return true;
    }

    @Override
    public String onRequest(OfflinePlayer player, @NotNull String params) {
        // A null player gives a null island, so only has_island (answering "false") and the
        // season-wide placeholders can resolve; anything else reaches the empty-string return
        // further down.
        Island island = player == null ? null : plugin.getIslandManager().getIslandByPlayer(player.getUniqueId()).orElse(null);

        if (params.equalsIgnoreCase("has_island")) {
            return island == null ? "false" : "true";
        }

        // The market account is fetched before any parameter is compared, so every request from a
        // known player loads it when the market service exists, even for non-market placeholders.
        if (player != null && plugin.getMarketService() != null) {
            br.com.bravotia.p_ilhas.market.MarketAccount account = plugin.getMarketService().account(player.getUniqueId());
            if (params.equalsIgnoreCase("market_reputation")) return String.valueOf(account.reputation());
            if (params.equalsIgnoreCase("market_debt")) return br.com.bravotia.p_ilhas.util.TextUtil.money(account.debt());
            if (params.equalsIgnoreCase("market_effective_balance")) {
                return br.com.bravotia.p_ilhas.util.TextUtil.money(plugin.getMarketService().effectiveBalance(player.getUniqueId()));
            }
            if (params.equalsIgnoreCase("market_completed_sales")) return String.valueOf(account.completedSales());
            if (params.equalsIgnoreCase("market_completed_purchases")) return String.valueOf(account.completedPurchases());
            if (params.equalsIgnoreCase("market_access")) return String.valueOf(plugin.getMarketService().canAccess(player.getUniqueId()));
            if (params.equalsIgnoreCase("market_active_orders")) {
                return String.valueOf(plugin.getMarketService().blockingOrders(player.getUniqueId()));
            }
        }
        if (plugin.getSeasonService() != null) {
            if (params.equalsIgnoreCase("season_name")) return plugin.getSeasonService().seasonName();
            if (params.equalsIgnoreCase("season_id")) return plugin.getSeasonService().seasonId();
            if (params.equalsIgnoreCase("season_remaining")) return plugin.getSeasonService().seasonRemaining();
            if (params.equalsIgnoreCase("global_event_name")) return plugin.getSeasonService().globalEventName();
            if (params.equalsIgnoreCase("global_event_remaining")) return plugin.getSeasonService().globalEventRemaining();
            // The prefix is matched case-insensitively but the suffix keeps its case; for example
            // "season_top_3_name" hands "3_name" to seasonTopValue.
            if (params.toLowerCase(java.util.Locale.ROOT).startsWith("season_top_")) {
                return seasonTopValue(params.substring("season_top_".length()));
            }
        }
        // From here on the island is non-null, which also means player is non-null, so the
        // player.getUniqueId() calls below cannot hit a null player.
        if (island == null) return "";

        Player online = Bukkit.getPlayer(player.getUniqueId());
        // Offline players are treated as being in the overworld; this default drives the biome,
        // dimension and island_dimension placeholders.
        IslandDimension currentDimension = online == null ? IslandDimension.OVERWORLD : plugin.getDimensionService().dimensionAt(online.getLocation());

        if (params.equalsIgnoreCase("island_name")) return island.getName();
        if (params.equalsIgnoreCase("island_owner")) return island.getOwnerName();
        if (params.equalsIgnoreCase("island_level")) return String.valueOf(island.getLevel());
        if (params.equalsIgnoreCase("island_xp")) return String.valueOf(island.getXp());
        if (params.equalsIgnoreCase("island_status")) return island.getStatus().name();
        if (params.equalsIgnoreCase("island_locked")) return String.valueOf(island.isLocked());
        if (params.equalsIgnoreCase("island_members")) return String.valueOf(island.getMembers().size());
        if (params.equalsIgnoreCase("island_member_limit")) return String.valueOf(plugin.getUpgradeService().memberLimit(island));
        if (params.equalsIgnoreCase("island_border_size")) return String.valueOf(island.getBorderSize());
        if (params.equalsIgnoreCase("island_bank")) return br.com.bravotia.p_ilhas.util.TextUtil.money(island.getBank());
        // The next-yield value is returned as raw text from String.valueOf, unlike the
        // money-formatted bank totals around it.
        if (params.equalsIgnoreCase("bank_next_yield")) return String.valueOf(plugin.getBankService().nextYieldAt(island));
        if (params.equalsIgnoreCase("bank_total_yield")) return br.com.bravotia.p_ilhas.util.TextUtil.money(island.getTotalBankYield());
        if (params.equalsIgnoreCase("bank_total_tax")) return br.com.bravotia.p_ilhas.util.TextUtil.money(island.getTotalBankTax());
        if (params.equalsIgnoreCase("bank_interest_rate")) return String.valueOf(plugin.getBankService().interestRatePercent());
        if (params.equalsIgnoreCase("island_rank_level")) return String.valueOf(plugin.getTopService().rankLevel(island.getId()));
        if (params.equalsIgnoreCase("island_rank_bank")) return String.valueOf(plugin.getTopService().rankBank(island.getId()));
        // A second season block is needed because these values are per island and can only be
        // answered after the island check above.
        if (plugin.getSeasonService() != null) {
            if (params.equalsIgnoreCase("season_points")) return String.valueOf(plugin.getSeasonService().points(island));
            if (params.equalsIgnoreCase("season_position")) return String.valueOf(plugin.getSeasonService().position(island));
            if (params.equalsIgnoreCase("season_trophies")) return String.valueOf(plugin.getSeasonService().trophies(island.getId()).size());
            if (params.equalsIgnoreCase("global_event_contribution")) return String.valueOf(plugin.getSeasonService().globalContribution(island));
        }
        if (params.equalsIgnoreCase("island_score_overworld")) {
            return String.valueOf(plugin.getBlockScoreService().score(island, IslandDimension.OVERWORLD));
        }
        if (params.equalsIgnoreCase("island_score_nether")) {
            return String.valueOf(plugin.getBlockScoreService().score(island, IslandDimension.NETHER));
        }
        if (params.equalsIgnoreCase("island_score_end")) {
            return String.valueOf(plugin.getBlockScoreService().score(island, IslandDimension.END));
        }
        if (params.equalsIgnoreCase("island_score_total")) {
            return String.valueOf(plugin.getBlockScoreService().totalScore(island));
        }

        if (params.equalsIgnoreCase("border_selected")) return island.getSelectedBorder();
        if (params.equalsIgnoreCase("biome")) return island.getBiomeId(currentDimension);
        if (params.equalsIgnoreCase("biome_overworld")) return island.getBiomeId(IslandDimension.OVERWORLD);
        if (params.equalsIgnoreCase("biome_nether")) return island.getBiomeId(IslandDimension.NETHER);
        if (params.equalsIgnoreCase("biome_end")) return island.getBiomeId(IslandDimension.END);
        if (params.equalsIgnoreCase("dimension")) return currentDimension.name();
        if (params.equalsIgnoreCase("island_dimension")) return currentDimension.name();
        // An online player reports the world they are standing in; an offline one falls back to
        // the world name stored on the island.
        if (params.equalsIgnoreCase("world")) return online == null ? island.getWorldName() : online.getWorld().getName();
        if (params.equalsIgnoreCase("nether_unlocked")) return String.valueOf(island.isDimensionUnlocked(IslandDimension.NETHER));
        if (params.equalsIgnoreCase("end_unlocked")) return String.valueOf(island.isDimensionUnlocked(IslandDimension.END));
        if (params.equalsIgnoreCase("nether_generated")) return String.valueOf(island.isDimensionGenerated(IslandDimension.NETHER));
        if (params.equalsIgnoreCase("end_generated")) return String.valueOf(island.isDimensionGenerated(IslandDimension.END));
        if (params.equalsIgnoreCase("warps")) return String.valueOf(island.getWarps().size());
        if (params.equalsIgnoreCase("warp_limit")) return String.valueOf(plugin.getUpgradeService().warpLimit(island));
        if (params.equalsIgnoreCase("resets_used")) return String.valueOf(island.getResetsUsed());
        // Bukkit.getPlayer returns null for an offline player, so resetLimit receives the same
        // value as online here.
        if (params.equalsIgnoreCase("resets_limit")) return String.valueOf(plugin.getIslandManager().resetLimit(Bukkit.getPlayer(player.getUniqueId()), island));
        if (params.equalsIgnoreCase("resets_remaining")) {
            int limit = plugin.getIslandManager().resetLimit(Bukkit.getPlayer(player.getUniqueId()), island);
            // A negative limit is passed through as "-1" instead of being subtracted; otherwise
            // the remainder is clamped at zero, e.g. limit 3 with 1 used gives "2", limit 3 with 5
            // used gives "0".
            return limit < 0 ? "-1" : String.valueOf(Math.max(0, limit - island.getResetsUsed()));
        }
        if (params.equalsIgnoreCase("visit_enabled")) return String.valueOf(island.isVisitWarpEnabled());
        if (params.equalsIgnoreCase("reputation_positive")) return String.valueOf(plugin.getReputationService().stats(island).positive());
        if (params.equalsIgnoreCase("reputation_negative")) return String.valueOf(plugin.getReputationService().stats(island).negative());
        if (params.equalsIgnoreCase("reputation_total")) return String.valueOf(plugin.getReputationService().stats(island).total());
        if (params.equalsIgnoreCase("reputation_score")) return plugin.getReputationService().formattedScore(plugin.getReputationService().stats(island));
        if (params.equalsIgnoreCase("reputation_approval")) {
            // Locale.US fixes the decimal point to '.', so 87.25 renders as "87.3" whatever the
            // server locale is.
            return String.format(java.util.Locale.US, "%.1f", plugin.getReputationService().stats(island).approvalPercent());
        }
        if (params.equalsIgnoreCase("reputation_label")) {
            return plugin.getReputationService().label(plugin.getReputationService().stats(island));
        }
        if (params.equalsIgnoreCase("neighbors_count")) {
            return String.valueOf(plugin.getNeighborService().countNeighbors(island));
        }
        // This prefix is matched case-sensitively. Example:
        // "reputation_category_build_quality_score" leaves "build_quality_score", which splits at
        // its last underscore into category "build_quality" and field "score".
        if (params.startsWith("reputation_category_")) {
            String data = params.substring("reputation_category_".length());
            // The category may itself contain underscores; the field follows the last one.
            int separator = data.lastIndexOf('_');
            // A result of -1 (no underscore) or 0 (empty category name) cannot yield both a
            // category and a field, so "" is returned.
            if (separator <= 0) return "";
            String category = data.substring(0, separator);
            String field = data.substring(separator + 1);
            ReputationStats stats = plugin.getReputationService().stats(island, category);
            // The field is compared in lower case, so "SCORE" and "score" select the same branch;
            // an unknown field gives "".
            return switch (field.toLowerCase()) {
                case "positive" -> String.valueOf(stats.positive());
                case "negative" -> String.valueOf(stats.negative());
                case "total" -> String.valueOf(stats.total());
                case "score" -> plugin.getReputationService().formattedScore(stats);
                case "approval" -> String.format(java.util.Locale.US, "%.1f", stats.approvalPercent());
                default -> "";
            };
        }
        // The key is lower-cased with Locale.ROOT before lookup, so "pet_Name" and "pet_name" read
        // the same entry from the pet service's map, and a missing key gives "".
        if (params.toLowerCase(java.util.Locale.ROOT).startsWith("pet_")) {
            String key = params.substring("pet_".length()).toLowerCase(java.util.Locale.ROOT);
            return plugin.getPetService().placeholders(island).getOrDefault(key, "");
        }
        if (params.equalsIgnoreCase("afk")) {
            // An offline player is never reported as AFK, and afk_time reports 0 for them without
            // asking the AFK service.
            return String.valueOf(online != null && plugin.getAfkService().isAfk(online));
        }
        if (params.equalsIgnoreCase("afk_time")) {
            return String.valueOf(online == null ? 0L : plugin.getAfkService().afkSeconds(online));
        }

        if (params.startsWith("mission_completed_")) {
            // The mission id is the remainder of the parameter with its case kept, passed straight
            // to the mission service's lookup.
            Mission mission = plugin.getMissionService().get(params.substring("mission_completed_".length()));
            return String.valueOf(plugin.getMissionService().isCompleted(player.getUniqueId(), island, mission));
        }
        if (params.startsWith("mission_progress_")) {
            Mission mission = plugin.getMissionService().get(params.substring("mission_progress_".length()));
            return String.valueOf(plugin.getMissionService().progressOf(player.getUniqueId(), island, mission));
        }
        if (params.startsWith("mission_required_")) {
            Mission mission = plugin.getMissionService().get(params.substring("mission_required_".length()));
            // An unknown mission reports a required amount of "0" instead of an empty string.
            return mission == null ? "0" : String.valueOf(mission.amount());
        }
        if (params.startsWith("mission_status_")) {
            Mission mission = plugin.getMissionService().get(params.substring("mission_status_".length()));
            if (mission == null) {
                return "";
            }
            // The unlock check runs first, so a mission that is not unlocked reports "locked"; the
            // result is always one of "locked", "completed" or "active".
            if (!plugin.getMissionService().isUnlocked(player.getUniqueId(), island, mission)) {
                return "locked";
            }
            return plugin.getMissionService().isCompleted(player.getUniqueId(), island, mission)
                    ? "completed"
                    : "active";
        }
        if (params.startsWith("mission_scope_")) {
            Mission mission = plugin.getMissionService().get(params.substring("mission_scope_".length()));
            return mission == null ? "" : mission.scope().name();
        }
        if (params.startsWith("mission_percent_")) {
            String missionId = params.substring("mission_percent_".length());
            Mission mission = plugin.getMissionService().get(missionId);
            // Missions that are unknown or have a non-positive target report "0" before the
            // percentage is computed.
            if (mission == null || mission.amount() <= 0) {
                return "0";
            }
            return String.valueOf(plugin.getMissionService().percent(player.getUniqueId(), island, mission));
        }

        // Each ranking prefix maps to a type key for the top service; for example
        // "top_level_1_owner" becomes topValue("1_owner", "LEVEL").
        if (params.startsWith("top_level_")) return topValue(params.substring("top_level_".length()), "LEVEL");
        if (params.startsWith("top_bank_")) return topValue(params.substring("top_bank_".length()), "BANK");
        if (params.startsWith("top_blocks_overworld_")) {
            return topValue(params.substring("top_blocks_overworld_".length()), "BLOCKS_OVERWORLD");
        }
        if (params.startsWith("top_blocks_nether_")) {
            return topValue(params.substring("top_blocks_nether_".length()), "BLOCKS_NETHER");
        }
        if (params.startsWith("top_blocks_end_")) {
            return topValue(params.substring("top_blocks_end_".length()), "BLOCKS_END");
        }

        // This prefix must be tested before the shorter "upgrade_", which would otherwise capture
        // "upgrade_level_x" and look up an upgrade named "level_x".
        if (params.startsWith("upgrade_level_")) {
            return String.valueOf(island.getUpgradeLevel(params.substring("upgrade_level_".length())));
        }
        if (params.startsWith("upgrade_")) {
            return String.valueOf(island.getUpgradeLevel(params.substring("upgrade_".length())));
        }
        // Returning null signals to PlaceholderAPI that the parameter is not a known placeholder
        // for an island owner.
        return null;
    }

    /**
     * Parses "<position>_<field>" for the season ranking; splitting with a limit of 2 keeps any
     * further underscores in the field, so "3_name" becomes ["3", "name"], while "3" alone or
     * "x_name" returns "".
     */
    private String seasonTopValue(String suffix) {
        String[] parts = suffix.split("_", 2);
        // The season service is re-checked here as well, so the method returns "" rather than
        // failing if it is unavailable.
        if (parts.length != 2 || plugin.getSeasonService() == null) {
            return "";
        }
        int position;
        try {
            position = Integer.parseInt(parts[0]);
        } catch (NumberFormatException ignored) {
            return "";
        }
        // The argument to ranking is clamped to at least 1, while the filter still compares
        // against the parsed position; a position with no matching entry gives "".
        SeasonRankingEntry entry = plugin.getSeasonService().ranking(Math.max(1, position)).stream()
                .filter(current -> current.position() == position)
                .findFirst()
                .orElse(null);
        if (entry == null) return "";
        return switch (parts[1].toLowerCase(java.util.Locale.ROOT)) {
            case "name" -> entry.islandName();
            case "owner" -> entry.ownerName();
            // Both "points" and "value" return the same points figure, so season ranking
            // placeholders can use the same field name as topValue.
            case "points", "value" -> String.valueOf(entry.points());
            default -> "";
        };
    }

    /**
     * Parses "<position>_<field>" the same way as seasonTopValue and finds the entry at that exact
     * position in the top service's list for the given type.
     */
    private String topValue(String suffix, String type) {
        String[] parts = suffix.split("_", 2);
        if (parts.length != 2) return "";
        int position;
        try {
            position = Integer.parseInt(parts[0]);
        } catch (NumberFormatException ignored) {
            return "";
        }
        // No clamping happens here; position 0 or a negative position simply matches no entry and
        // yields "".
        TopEntry entry = plugin.getTopService().entries(type).stream().filter(e -> e.position() == position).findFirst().orElse(null);
        if (entry == null) return "";
        return switch (parts[1].toLowerCase()) {
            case "name" -> entry.islandName();
            case "owner" -> entry.ownerName();
            // Bank values are money-formatted; every other type is cast to long, which drops the
            // fraction, e.g. 1234.9 becomes "1234".
            case "value" -> type.equals("BANK") ? br.com.bravotia.p_ilhas.util.TextUtil.money(entry.value()) : String.valueOf((long) entry.value());
            default -> "";
        };
    }
}
