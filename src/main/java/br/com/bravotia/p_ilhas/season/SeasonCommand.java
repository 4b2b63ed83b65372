/*
 * Parses season-related commands for players and administrators and turns them into calls on the
 * season service or menu service, with localized replies through the language service. A command
 * arrives as a root label plus args, where args[1] names the action and later args hold its
 * parameters. Roots and actions are trimmed and lowercased, and unknown ones fall back to a menu
 * or a status report. Player actions are gated by a specific permission or either admin node.
 * tabPlayer and tabAdmin offer prefix-filtered suggestions that mirror the accepted words.
 */
package br.com.bravotia.p_ilhas.season;

import br.com.bravotia.p_ilhas.P_Ilhas;
import br.com.bravotia.p_ilhas.island.Island;
import br.com.bravotia.p_ilhas.util.NumberUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class SeasonCommand {
    private final P_Ilhas plugin;

    public SeasonCommand(P_Ilhas plugin) {
        this.plugin = plugin;
    }

    /**
     * Everything is refused with the disabled message while the service is missing or switched
     * off. Accented and unaccented spellings are separate case labels. The season roots need no
     * permission, and any unknown root opens the season menu.
     */
    public void handlePlayer(Player player, String root, String[] args) {
        SeasonService service = plugin.getSeasonService();
        if (service == null || !service.isEnabled()) { lang(player, "seasons.disabled", Map.of()); return; }
        String command = normalize(root);
        switch (command) {
            case "temporada", "temporadas", "season" -> handleSeasonPlayer(player, args);
            case "eventos", "evento" -> { if (requirePermission(player, "pilhas.seasons.events")) plugin.getMenuService().openGlobalEvents(player); }
            case "invasao", "invasão" -> { if (requirePermission(player, "pilhas.seasons.invasion")) handleInvasionPlayer(player, args); }
            case "trofeus", "troféus" -> { if (requirePermission(player, "pilhas.seasons.trophies")) plugin.getMenuService().openTrophies(player); }
            case "historico", "histórico" -> { if (requirePermission(player, "pilhas.seasons.history")) plugin.getMenuService().openSeasonHistory(player); }
            default -> plugin.getMenuService().openSeason(player);
        }
    }

    private void handleSeasonPlayer(Player player, String[] args) {
        // With no action word the default is 'menu', which falls through to the season menu. Here
        // 'invasao' only opens the invasion menu instead of running invasion actions.
        String action = args.length >= 2 ? normalize(args[1]) : "menu";
        switch (action) {
            case "ranking", "top" -> { if (requirePermission(player, "pilhas.seasons.ranking")) plugin.getMenuService().openSeasonRanking(player); }
            case "eventos", "evento" -> { if (requirePermission(player, "pilhas.seasons.events")) plugin.getMenuService().openGlobalEvents(player); }
            case "invasao", "invasão" -> { if (requirePermission(player, "pilhas.seasons.invasion")) plugin.getMenuService().openInvasions(player); }
            case "trofeus", "troféus" -> { if (requirePermission(player, "pilhas.seasons.trophies")) plugin.getMenuService().openTrophies(player); }
            case "historico", "histórico" -> { if (requirePermission(player, "pilhas.seasons.history")) plugin.getMenuService().openSeasonHistory(player); }
            case "status", "info" -> sendStatus(player);
            default -> plugin.getMenuService().openSeason(player);
        }
    }

    private void handleInvasionPlayer(Player player, String[] args) {
        String action = args.length >= 2 ? normalize(args[1]) : "menu";
        switch (action) {
            // The invasion id in args[2] is passed without normalizing, so its case reaches
            // startInvasion unchanged.
            case "iniciar", "start" -> {
                if (args.length < 3) { lang(player, "seasons.invasion.usage_start", Map.of()); return; }
                plugin.getSeasonService().startInvasion(player, args[2]);
            }
            case "coletar", "claim" -> plugin.getSeasonService().claimInvasion(player);
            case "cancelar", "cancel" -> {
                // The lookup yields null when the player has no island, and null is forwarded as
                // is. The flag is false on this player path, while the admin path passes true.
                Island island = plugin.getIslandManager().getIslandByPlayer(player.getUniqueId()).orElse(null);
                plugin.getSeasonService().cancelInvasion(player, island, false);
            }
            case "status", "info" -> sendInvasionStatus(player);
            default -> plugin.getMenuService().openInvasions(player);
        }
    }

    public void handleAdmin(CommandSender sender, String root, String[] args) {
        // Only the unaccented 'evento' and 'invasao' roots are routed specially. Every other root,
        // accented spellings included, goes to season administration.
        if (normalize(root).equals("evento")) {
            handleGlobalAdmin(sender, args);
            return;
        }
        if (normalize(root).equals("invasao")) {
            handleInvasionAdmin(sender, args);
            return;
        }
        handleSeasonAdmin(sender, args);
    }

    private void handleSeasonAdmin(CommandSender sender, String[] args) {
        // Without an action word, season administration defaults to a status report.
        String action = args.length >= 2 ? normalize(args[1]) : "status";
        switch (action) {
            // Example: args [x, iniciar, s2, 14, Grande, Verão] give id s2, 14 days and the name
            // 'Grande Verão'. A days value parsing to 0 or less becomes 1, while a missing days
            // value is sent as 0 and a missing name as null.
            case "iniciar", "start" -> {
                String id = args.length >= 3 ? args[2] : "";
                long days = args.length >= 4 ? Math.max(1L, NumberUtil.parseLong(args[3], 30L)) : 0L;
                String name = args.length >= 5 ? String.join(" ", Arrays.copyOfRange(args, 4, args.length)) : null;
                plugin.getSeasonService().startSeason(sender, id, name, days);
            }
            // Ending passes a fixed reason text to the service.
            case "encerrar", "stop", "finalizar" -> plugin.getSeasonService().endSeason(sender, "encerrada pelo administrador");
            case "pontos" -> seasonPointsAdmin(sender, args);
            case "ranking", "top" -> sendRanking(sender);
            case "premiacoes", "recompensas" -> sendRewardReviews(sender);
            case "premiacao", "recompensa" -> resolveRewardAdmin(sender, args);
            default -> sendStatus(sender);
        }
    }

    /**
     * Expects the owner name in args[2], the mode in args[3] and the amount in args[4]. Only
     * 'set', in any case, replaces the total. Any other mode word adds the amount under the source
     * 'admin'. Negative amounts are clamped to 0 before use.
     */
    private void seasonPointsAdmin(CommandSender sender, String[] args) {
        if (args.length < 5) { lang(sender, "seasons.admin.points_usage", Map.of()); return; }
        Island island = plugin.getIslandManager().findIslandByOwnerName(args[2]).orElse(null);
        if (island == null) { plugin.getLanguageService().send(sender, "island.not_found"); return; }
        long amount = Math.max(0L, NumberUtil.parseLong(args[4], 0L));
        SeasonProgress progress = plugin.getSeasonService().progress(island);
        if (args[3].equalsIgnoreCase("set")) progress.setPoints(amount, System.currentTimeMillis());
        else progress.add("admin", amount, System.currentTimeMillis());
        // The save is forced right after the change, and the reply reports the total read back
        // from progress.
        plugin.getSeasonService().forceSave();
        lang(sender, "seasons.admin.points_updated", Map.of("points", String.valueOf(progress.points())));
    }

    private void sendRewardReviews(CommandSender sender) {
        List<SeasonRewardOperation> entries = plugin.getSeasonService().rewardOperationsNeedingReview();
        if (entries.isEmpty()) { lang(sender, "seasons.rewards.none_review", Map.of()); return; }
        lang(sender, "seasons.rewards.review_title", Map.of());
        // At most 20 entries are listed. The owner label is 'global' for operations without an
        // island, the owner name when the island is found, and the raw island UUID otherwise.
        for (SeasonRewardOperation entry : entries.stream().limit(20).toList()) {
            String owner = entry.islandId() == null ? "global"
                    : plugin.getIslandManager().getIsland(entry.islandId()).map(Island::getOwnerName)
                    .orElse(entry.islandId().toString());
            lang(sender, "seasons.rewards.review_entry", Map.of(
                    "id", entry.id(), "source", entry.source(), "owner", owner,
                    "status", entry.status().name(), "commands", String.valueOf(entry.commands().size())));
        }
        lang(sender, "seasons.rewards.resolve_help", Map.of());
    }

    private void resolveRewardAdmin(CommandSender sender, String[] args) {
        if (args.length < 4) { lang(sender, "seasons.rewards.resolve_usage", Map.of()); return; }
        String action = normalize(args[3]);
        // Only these four words are accepted. 'repetir' or 'retry' sets the retry flag, while
        // 'concluir' or 'complete' passes false.
        if (!List.of("concluir", "complete", "repetir", "retry").contains(action)) {
            lang(sender, "seasons.rewards.invalid_action", Map.of());
            return;
        }
        plugin.getSeasonService().resolveRewardOperation(sender, args[2], action.equals("repetir") || action.equals("retry"));
    }

    private void handleGlobalAdmin(CommandSender sender, String[] args) {
        String action = args.length >= 2 ? normalize(args[1]) : "status";
        switch (action) {
            case "iniciar", "start" -> {
                // The event id in args[2] is required and is passed without normalizing.
                if (args.length < 3) { lang(sender, "seasons.admin.event_start_usage", Map.of()); return; }
                plugin.getSeasonService().startGlobalEvent(sender, args[2]);
            }
            case "encerrar", "stop" -> plugin.getSeasonService().endGlobalEvent(sender, "encerrado pelo administrador");
            case "listar", "list" -> {
                lang(sender, "seasons.admin.events_title", Map.of());
                plugin.getSeasonService().globalEvents().forEach(event -> lang(sender, "seasons.admin.event_entry", Map.of("id", event.id(), "name", event.displayName(), "type", event.type().name())));
            }
            default -> sendStatus(sender);
        }
    }

    private void handleInvasionAdmin(CommandSender sender, String[] args) {
        // Every invasion admin action, status included, needs an island owner name in args[2]. An
        // unknown action word falls back to that island's status.
        if (args.length < 3) { lang(sender, "seasons.admin.invasion_usage", Map.of()); return; }
        Island island = plugin.getIslandManager().findIslandByOwnerName(args[2]).orElse(null);
        if (island == null) { plugin.getLanguageService().send(sender, "island.not_found"); return; }
        switch (normalize(args[1])) {
            case "cancelar", "cancel" -> plugin.getSeasonService().cancelInvasion(sender, island, true);
            case "concluir", "complete" -> plugin.getSeasonService().forceCompleteInvasion(sender, island);
            default -> sendInvasionStatus(sender, island);
        }
    }

    /**
     * Suggestions cover only the action after a season root, and the action or invasion id after
     * an invasion root. The id list appears only when args[1] is 'iniciar' in any case, not
     * 'start'.
     */
    public List<String> tabPlayer(String root, String[] args) {
        String command = normalize(root);
        if (List.of("temporada", "temporadas", "season").contains(command) && args.length == 2) {
            return starts(List.of("menu", "status", "ranking", "eventos", "invasao", "trofeus", "historico"), args[1]);
        }
        if (List.of("invasao", "invasão").contains(command)) {
            if (args.length == 2) return starts(List.of("menu", "status", "iniciar", "coletar", "cancelar"), args[1]);
            if (args.length == 3 && args[1].equalsIgnoreCase("iniciar")) return starts(plugin.getSeasonService().invasions().stream().map(InvasionDefinition::id).toList(), args[2]);
        }
        return List.of();
    }

    public List<String> tabAdmin(String root, String[] args) {
        String command = normalize(root);
        if (command.equals("temporada")) {
            if (args.length == 2) return starts(List.of("status", "iniciar", "encerrar", "ranking", "pontos", "premiacoes", "premiacao"), args[1]);
            // Point targets are suggested from online player names, matching the owner-name lookup
            // the command uses.
            if (args.length == 3 && args[1].equalsIgnoreCase("pontos")) return online(args[2]);
            if (args.length == 4 && args[1].equalsIgnoreCase("pontos")) return starts(List.of("add", "set"), args[3]);
            // Reward resolution suggests the ids of operations currently needing review, then
            // 'concluir' or 'repetir'.
            if (args.length == 3 && List.of("premiacao", "recompensa").contains(normalize(args[1])))
                return starts(plugin.getSeasonService().rewardOperationsNeedingReview().stream()
                        .map(SeasonRewardOperation::id).toList(), args[2]);
            if (args.length == 4 && List.of("premiacao", "recompensa").contains(normalize(args[1])))
                return starts(List.of("concluir", "repetir"), args[3]);
        }
        if (command.equals("evento")) {
            if (args.length == 2) return starts(List.of("status", "listar", "iniciar", "encerrar"), args[1]);
            if (args.length == 3 && args[1].equalsIgnoreCase("iniciar")) return starts(plugin.getSeasonService().globalEvents().stream().map(GlobalEventDefinition::id).toList(), args[2]);
        }
        if (command.equals("invasao")) {
            if (args.length == 2) return starts(List.of("status", "cancelar", "concluir"), args[1]);
            // For invasion administration, any third argument is completed from online names,
            // whatever the action word.
            if (args.length == 3) return online(args[2]);
        }
        return List.of();
    }

    /**
     * Season and event lines go to any sender. Points and position are added only for players, and
     * a player without an island has null passed to the service.
     */
    private void sendStatus(CommandSender sender) {
        SeasonService service = plugin.getSeasonService();
        lang(sender, "seasons.status.separator", Map.of());
        lang(sender, "seasons.status.season", Map.of("season", service.seasonName()));
        lang(sender, "seasons.status.remaining", Map.of("remaining", service.seasonRemaining()));
        lang(sender, "seasons.status.event", Map.of("event", service.globalEventName()));
        lang(sender, "seasons.status.event_remaining", Map.of("remaining", service.globalEventRemaining()));
        if (sender instanceof Player player) {
            Island island = plugin.getIslandManager().getIslandByPlayer(player.getUniqueId()).orElse(null);
            lang(sender, "seasons.status.points", Map.of("points", String.valueOf(service.points(island))));
            lang(sender, "seasons.status.position", Map.of("position", String.valueOf(service.position(island))));
        }
        lang(sender, "seasons.status.separator", Map.of());
    }

    private void sendRanking(CommandSender sender) {
        lang(sender, "seasons.ranking.title", Map.of());
        // Lists the top 10 ranking entries in the order the service returns them.
        for (SeasonRankingEntry entry : plugin.getSeasonService().ranking(10)) {
            lang(sender, "seasons.ranking.entry", Map.of("position", String.valueOf(entry.position()), "island", entry.islandName(), "owner", entry.ownerName(), "points", String.valueOf(entry.points())));
        }
    }

    private void sendInvasionStatus(Player player) {
        Island island = plugin.getIslandManager().getIslandByPlayer(player.getUniqueId()).orElse(null);
        sendInvasionStatus(player, island);
    }

    private void sendInvasionStatus(CommandSender sender, Island island) {
        if (island == null) { lang(sender, "seasons.island_not_found", Map.of()); return; }
        InvasionRuntime runtime = plugin.getSeasonService().invasion(island.getId()).orElse(null);
        if (runtime == null) { lang(sender, "seasons.invasion.none_active", Map.of()); return; }
        // The definition is matched by exact id. If none is loaded, the raw id is shown as the
        // name and '?' as the wave total.
        InvasionDefinition definition = plugin.getSeasonService().invasions().stream().filter(entry -> entry.id().equals(runtime.definitionId())).findFirst().orElse(null);
        lang(sender, "seasons.invasion.status_name", Map.of("name", definition == null ? runtime.definitionId() : definition.displayName()));
        lang(sender, "seasons.invasion.status_state", Map.of("status", runtime.status().name()));
        lang(sender, "seasons.invasion.status_wave", Map.of("wave", String.valueOf(runtime.wave()), "total", definition == null ? "?" : String.valueOf(definition.waves().size())));
        lang(sender, "seasons.invasion.status_kills", Map.of("kills", String.valueOf(runtime.kills())));
        // The alive count is the size of the runtime's copied entity set.
        lang(sender, "seasons.invasion.status_alive", Map.of("alive", String.valueOf(runtime.aliveEntities().size())));
    }

    private List<String> online(String prefix) {
        return starts(Bukkit.getOnlinePlayers().stream().map(Player::getName).toList(), prefix);
    }

    /**
     * Case-insensitive prefix filter with sorted output, where a null prefix matches everything.
     * Example: values [status, encerrar, iniciar] with prefix 'E' yield [encerrar].
     */
    private List<String> starts(List<String> values, String prefix) {
        String lower = prefix == null ? "" : prefix.toLowerCase(Locale.ROOT);
        return values.stream().filter(value -> value.toLowerCase(Locale.ROOT).startsWith(lower)).sorted().toList();
    }

    /**
     * Access is granted by the specific node or by either admin node. On refusal, the
     * no-permission message is sent before returning false.
     */
    private boolean requirePermission(Player player, String permission) {
        if (player.hasPermission(permission) || player.hasPermission("pilhas.admin") || player.hasPermission("pilhas.admin.season")) return true;
        plugin.getLanguageService().send(player, "general.no_permission");
        return false;
    }

    private void lang(CommandSender sender, String key, Map<String, String> placeholders) {
        plugin.getLanguageService().send(sender, key, placeholders);
    }

    /**
     * Null becomes empty text, which matches no case label and so reaches each switch's default.
     */
    private static String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }
}
