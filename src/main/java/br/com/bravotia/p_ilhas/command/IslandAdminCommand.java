/*
 * Handles the island administration command. Each call is routed by its first argument, after
 * alias normalization and a permission check, to a private handler. Most handlers resolve the
 * island through find, change it in memory, and save through persistIsland. When that save fails,
 * they restore the values captured before the change, so memory and storage stay in step; mission
 * handlers do this through the MissionState and AllMissionState snapshots. Market and season
 * subcommands go to delegate objects built in the constructor. Tab completion applies the same
 * permission test and suggests names, dimensions, ids and fixed options for each argument
 * position.
 */
package br.com.bravotia.p_ilhas.command;

import br.com.bravotia.p_ilhas.P_Ilhas;
import br.com.bravotia.p_ilhas.biome.BiomeDefinition;
import br.com.bravotia.p_ilhas.border.BorderType;
import br.com.bravotia.p_ilhas.economy.BankTransaction;
import br.com.bravotia.p_ilhas.island.Island;
import br.com.bravotia.p_ilhas.island.IslandDimension;
import br.com.bravotia.p_ilhas.island.IslandDimensionData;
import br.com.bravotia.p_ilhas.island.IslandMember;
import br.com.bravotia.p_ilhas.island.IslandRole;
import br.com.bravotia.p_ilhas.island.IslandStatus;
import br.com.bravotia.p_ilhas.market.MarketAdminCommand;
import br.com.bravotia.p_ilhas.mission.Mission;
import br.com.bravotia.p_ilhas.mission.MissionScope;
import br.com.bravotia.p_ilhas.operation.OperationRecord;
import br.com.bravotia.p_ilhas.reputation.ReputationStats;
import br.com.bravotia.p_ilhas.season.SeasonCommand;
import br.com.bravotia.p_ilhas.upgrade.Upgrade;
import br.com.bravotia.p_ilhas.util.LocationData;
import br.com.bravotia.p_ilhas.util.NumberUtil;
import br.com.bravotia.p_ilhas.util.TextUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/** Administrador de ilhas e suporte operacional. */
public class IslandAdminCommand implements CommandExecutor, TabCompleter {

    /**
     * Services are reached through this instance's getters each time a handler runs; none of them
     * is cached in a field of this class.
     */
    private final P_Ilhas plugin;
    /**
     * Delegate for mercadopontos and mercadorevisao, used both to run them and to tab-complete
     * them.
     */
    private final MarketAdminCommand marketAdminCommand;
    /**
     * Delegate for temporada, evento and invasao: handleAdmin runs them and tabAdmin completes
     * them.
     */
    private final SeasonCommand seasonCommand;
    /**
     * Names offered for the first argument in tab completion and scanned by hasAnyAdminPermission.
     * The switch in onCommand does not read this list, so a new subcommand needs an entry here, a
     * case in the switch and a node in subcommandPermission. Mixed-case entries such as
     * completarMissao still match because completion and permission checks lowercase them first.
     */
    private final List<String> subs = List.of(
            "reload", "criar", "deletar", "forcedelete", "resetar", "setresetspawn", "tp", "menu", "editar", "setlevel", "addxp", "removexp", "setxp",
            "setupgrade", "resetupgrade", "resetupgrades", "completarMissao", "resetarMissao", "progressoMissao", "resetarMissoes",
            "setborda", "setborder", "setting", "settings", "info", "top", "debug", "banco", "afk",
            "nome", "lock", "unlock", "resetlimit", "setvisit", "delvisit", "setcargo", "removemembro",
            "addmembro", "transferir", "schematic", "limpararea", "warps", "delwarp", "biome",
            "applybiome", "unlockdimension", "lockdimension", "generatedimension", "resetdimension",
            "tpdimen", "reputacao", "diagnostico", "metricas", "operacoes", "feedback", "pet", "temporada", "evento", "invasao", "recount",
            "migrarterreno", "mercadopontos", "mercadorevisao"
    );

    /**
     * Both delegates are created once, with the same plugin instance, so they reach the same
     * services as this class.
     */
    public IslandAdminCommand(P_Ilhas plugin) {
        this.plugin = plugin;
        this.marketAdminCommand = new MarketAdminCommand(plugin);
        this.seasonCommand = new SeasonCommand(plugin);
    }

    /**
     * Always returns true, so the framework never prints its own usage text; every failure is
     * reported through a language message. With no arguments, help is shown to anyone holding at
     * least one admin node. Otherwise the first argument is normalized before both the permission
     * check and the switch, so both use the same key.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 0) {
            if (!hasAnyAdminPermission(sender)) {
                plugin.getLanguageService().send(sender, "general.no_permission");
                return true;
            }
            help(sender);
            return true;
        }
        // Example: 'CompletarMissão' becomes 'completarmissao', which maps to pilhas.admin.mission
        // and to completeMission; 'darborda' becomes 'setborda'.
        String subcommand = normalizeSubcommand(args[0]);
        // An unknown subcommand gets no permission node, so only holders of pilhas.admin pass this
        // check and reach the default help branch.
        if (!hasSubcommandPermission(sender, subcommand)) {
            plugin.getLanguageService().send(sender, "general.no_permission");
            return true;
        }
        switch (subcommand) {
            case "reload" -> { plugin.reloadPlugin(); plugin.getLanguageService().send(sender, "admin.reload"); }
            case "criar" -> create(sender, args);
            // Both names run the same handler and pass the same arguments to removeIsland; they
            // differ only in the permission node each requires.
            case "deletar", "forcedelete" -> delete(sender, args);
            case "resetar" -> reset(sender, args);
            case "setresetspawn" -> setResetSpawn(sender);
            case "tp" -> teleport(sender, args);
            case "menu" -> openMenu(sender, args);
            case "editar" -> openEdit(sender, args);
            case "pet" -> openPetAdmin(sender, args);
            // The normalized name is passed along so the delegate can tell which of the three
            // subcommands was typed.
            case "temporada", "evento", "invasao" -> seasonCommand.handleAdmin(sender, subcommand, args);
            // setlevel writes the level directly and leaves XP unchanged. The value is raised to
            // at least 1 and then truncated, so 0 gives level 1 and 3.9 gives level 3.
            case "setlevel" -> numericIslandAction(sender, args, "/ilhasadmin setlevel <jogador> <nivel>", true, (island, value) -> island.setLevel((int) Math.max(1D, value)));
            // The XP subcommands go through applyXp, which also recomputes the level from the new
            // total. The double is truncated to long first, so 'addxp Steve 12.7' adds 12.
            case "addxp" -> numericIslandAction(sender, args, "/ilhasadmin addxp <jogador> <quantia>", true, (island, value) -> applyXp(island, island.getXp() + (long) value));
            // Removal is floored at zero: with 300 XP, 'removexp 500' leaves 0 XP and, through
            // applyXp, level 1.
            case "removexp" -> numericIslandAction(sender, args, "/ilhasadmin removexp <jogador> <quantia>", true, (island, value) -> applyXp(island, Math.max(0L, island.getXp() - (long) value)));
            case "setxp" -> numericIslandAction(sender, args, "/ilhasadmin setxp <jogador> <quantia>", true, (island, value) -> applyXp(island, (long) value));
            case "setupgrade" -> setUpgrade(sender, args);
            case "resetupgrade" -> resetUpgrade(sender, args);
            case "resetupgrades" -> resetAllUpgrades(sender, args);
            case "completarmissao", "completarmissão" -> completeMission(sender, args);
            case "resetarmissao", "resetarmissão" -> resetMission(sender, args);
            case "progressomissao", "progressomissão" -> missionProgress(sender, args);
            case "resetarmissoes", "resetarmissões" -> resetAllMissions(sender, args);
            case "setborda", "darborda" -> setBorderType(sender, args);
            case "setborder" -> setBorderSize(sender, args);
            case "setting" -> setSetting(sender, args);
            case "settings" -> showOrOpenSettings(sender, args);
            case "nome" -> rename(sender, args);
            case "lock" -> setLockState(sender, args, true);
            case "unlock" -> setLockState(sender, args, false);
            case "banco" -> bank(sender, args);
            case "resetlimit" -> resetLimit(sender, args);
            case "setvisit" -> setVisit(sender, args);
            case "delvisit" -> deleteVisit(sender, args);
            case "setcargo" -> setRole(sender, args);
            case "removemembro" -> removeMember(sender, args);
            case "addmembro" -> addMember(sender, args);
            case "transferir" -> transfer(sender, args);
            case "schematic" -> setSchematic(sender, args);
            case "limpararea" -> clearArea(sender, args);
            case "warps" -> showWarps(sender, args);
            case "delwarp" -> deleteWarp(sender, args);
            case "biome" -> setBiome(sender, args);
            case "applybiome" -> applyBiome(sender, args);
            case "unlockdimension" -> setDimensionLock(sender, args, true);
            case "lockdimension" -> setDimensionLock(sender, args, false);
            case "generatedimension" -> generateDimension(sender, args);
            case "resetdimension" -> resetDimension(sender, args);
            case "tpdimen" -> teleportDimension(sender, args);
            case "info" -> info(sender, args);
            // Refreshes the ranking and confirms; no island data is written.
            case "top" -> { plugin.getTopService().refresh(); plugin.getLanguageService().send(sender, "admin.updated"); }
            // Counts only the islands currently held in the island manager's memory.
            case "debug" -> sender.sendMessage(TextUtil.color("&bIlhas carregadas: &f" + plugin.getIslandManager().getIslands().size()));
            case "afk" -> afk(sender, args);
            case "reputacao" -> reputation(sender, args);
            case "diagnostico" -> diagnostics(sender);
            case "metricas" -> metrics(sender);
            case "operacoes" -> operations(sender);
            case "feedback" -> feedback(sender);
            case "recount" -> recount(sender, args);
            case "migrarterreno" -> migrateTerrain(sender, args);
            // The full argument array, subcommand included, is handed to the market delegate.
            case "mercadopontos", "mercadorevisao" -> marketAdminCommand.handle(sender, args);
            default -> help(sender);
        }
        return true;
    }

    /**
     * The target is resolved with getPlayerExact, so only an online player can receive an island
     * this way. The optional third argument names a schematic; without it, null is passed and the
     * choice is left to createIsland.
     */
    private void create(CommandSender sender, String[] args) {
        if (args.length < 2) {
            usage(sender, "/ilhasadmin criar <jogador> [schematic]");
            return;
        }
        Player target = Bukkit.getPlayerExact(args[1]);
        if (target == null) {
            plugin.getLanguageService().send(sender, "general.player_offline");
            return;
        }
        plugin.getIslandManager().createIsland(target, args.length >= 3 ? args[2] : null, true);
    }

    /**
     * removeIsland reports through two callbacks instead of a return value: the first sends
     * admin.deleted and the second sends island.storage_error.
     */
    private void delete(CommandSender sender, String[] args) {
        if (args.length < 2) {
            usage(sender, "/ilhasadmin deletar <jogador>");
            return;
        }
        find(args[1]).ifPresentOrElse(island -> plugin.getIslandManager().removeIsland(island, true,
                () -> plugin.getLanguageService().send(sender, "admin.deleted"),
                () -> plugin.getLanguageService().send(sender, "island.storage_error")),
                () -> plugin.getLanguageService().send(sender, "island.not_found"));
    }

    /**
     * Needs a player sender because resetIsland takes the acting admin; the console gets the usage
     * text. Without a third argument, the island's current schematic id is passed, so the reset
     * uses the schematic the island already has.
     */
    private void reset(CommandSender sender, String[] args) {
        if (args.length < 2 || !(sender instanceof Player admin)) {
            usage(sender, "/ilhasadmin resetar <jogador> [schematic]");
            return;
        }
        find(args[1]).ifPresentOrElse(island -> plugin.getIslandManager().resetIsland(admin, island,
                args.length >= 3 ? args[2] : island.getSchematicId(), true),
                () -> plugin.getLanguageService().send(sender, "island.not_found"));
    }

    /**
     * Stores the admin's current location as the reset spawn. It refuses when that location lies
     * inside any island, as reported by getIslandAt. The boolean from setConfiguredResetSpawn
     * chooses between the success message and the storage error.
     */
    private void setResetSpawn(CommandSender sender) {
        if (!(sender instanceof Player player)) {
            plugin.getLanguageService().send(sender, "general.player_only");
            return;
        }
        if (plugin.getIslandManager().getIslandAt(player.getLocation()).isPresent()) {
            plugin.getLanguageService().send(player, "admin.reset_spawn_invalid");
            return;
        }
        if (plugin.getIslandManager().setConfiguredResetSpawn(player.getLocation())) {
            plugin.getLanguageService().send(player, "admin.reset_spawn_set");
        } else {
            plugin.getLanguageService().send(player, "island.storage_error");
        }
    }

    /**
     * Moves the admin to the island home and then applies that island's border to the admin. When
     * the home has no resolvable location, the lambda returns without sending any message.
     */
    private void teleport(CommandSender sender, String[] args) {
        if (args.length < 2 || !(sender instanceof Player admin)) {
            usage(sender, "/ilhasadmin tp <jogador>");
            return;
        }
        find(args[1]).ifPresentOrElse(island -> {
            if (island.getHome().toLocation() == null) return;
            admin.teleport(island.getHome().toLocation());
            plugin.getBorderService().applyBorder(admin, island);
        }, () -> plugin.getLanguageService().send(sender, "island.not_found"));
    }

    /**
     * With a name argument, the admin menu opens for that name and resolving it is left to the
     * menu service. Without one, it opens for the island the sender belongs to, or reports
     * island.no_island.
     */
    private void openMenu(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            plugin.getLanguageService().send(sender, "general.player_only");
            return;
        }
        if (args.length >= 2) {
            plugin.getMenuService().openAdminMain(player, args[1]);
            return;
        }
        plugin.getIslandManager().getIslandByPlayer(player.getUniqueId()).ifPresentOrElse(island -> plugin.getMenuService().openAdminMain(player, island),
                () -> plugin.getLanguageService().send(player, "island.no_island"));
    }

    /**
     * Same menu entry point as 'menu <name>', but the name is required; a console sender or a
     * missing argument both get the usage text.
     */
    private void openEdit(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player) || args.length < 2) {
            usage(sender, "/ilhasadmin editar <jogador>");
            return;
        }
        plugin.getMenuService().openAdminMain(player, args[1]);
    }

    /**
     * Unlike editar, the island is resolved here through find before the pet menu opens, so an
     * unknown name is reported as island.not_found.
     */
    private void openPetAdmin(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player) || args.length < 2) {
            usage(sender, "/ilhasadmin pet <jogador>");
            return;
        }
        find(args[1]).ifPresentOrElse(island -> plugin.getMenuService().openAdminPet(player, island),
                () -> plugin.getLanguageService().send(sender, "island.not_found"));
    }

    /**
     * Sets one upgrade to a chosen level through setLevelAdmin, which also decides success; a
     * false result is reported as a storage error.
     */
    private void setUpgrade(CommandSender sender, String[] args) {
        if (args.length < 4) {
            usage(sender, "/ilhasadmin setupgrade <jogador> <upgrade> <nivel>");
            return;
        }
        find(args[1]).ifPresentOrElse(island -> {
            Upgrade upgrade = plugin.getUpgradeService().get(args[2]);
            if (upgrade == null) {
                plugin.getLanguageService().send(sender, "upgrade.not_found");
                return;
            }
            // Unparsable text parses to 1, and anything below 1 is raised to 1.
            int level = Math.max(1, NumberUtil.parseInt(args[3], 1));
            // When the requested level is not configured, the highest configured level is used
            // instead. For an upgrade with levels 1 to 5, asking for 9 sets level 5.
            Upgrade.Level configured = upgrade.level(level);
            if (configured == null) {
                // With no configured levels, the fallback is 1; if level 1 is also missing,
                // configured stays null and the storage error is sent without calling
                // setLevelAdmin.
                level = upgrade.levels().keySet().stream().mapToInt(Integer::intValue).max().orElse(1);
                configured = upgrade.level(level);
            }
            if (configured != null && plugin.getUpgradeService().setLevelAdmin(island, upgrade, level)) {
                plugin.getLanguageService().send(sender, "admin.updated");
            } else {
                plugin.getLanguageService().send(sender, "island.storage_error");
            }
        }, () -> plugin.getLanguageService().send(sender, "island.not_found"));
    }

    /**
     * Resetting here means setting the upgrade to level 1 through the same setLevelAdmin call as
     * setupgrade; this method does not check that level 1 is configured.
     */
    private void resetUpgrade(CommandSender sender, String[] args) {
        if (args.length < 3) {
            usage(sender, "/ilhasadmin resetupgrade <jogador> <upgrade>");
            return;
        }
        find(args[1]).ifPresentOrElse(island -> {
            Upgrade upgrade = plugin.getUpgradeService().get(args[2]);
            if (upgrade == null) {
                plugin.getLanguageService().send(sender, "upgrade.not_found");
                return;
            }
            if (plugin.getUpgradeService().setLevelAdmin(island, upgrade, 1)) {
                plugin.getLanguageService().send(sender, "admin.updated");
            } else {
                plugin.getLanguageService().send(sender, "island.storage_error");
            }
        }, () -> plugin.getLanguageService().send(sender, "island.not_found"));
    }

    /**
     * The whole reset and its persistence are left to resetAllAdmin; this method only turns its
     * boolean into a message.
     */
    private void resetAllUpgrades(CommandSender sender, String[] args) {
        if (args.length < 2) {
            usage(sender, "/ilhasadmin resetupgrades <jogador>");
            return;
        }
        find(args[1]).ifPresentOrElse(island -> {
            if (plugin.getUpgradeService().resetAllAdmin(island)) {
                plugin.getLanguageService().send(sender, "admin.updated");
            } else {
                plugin.getLanguageService().send(sender, "island.storage_error");
            }
        }, () -> plugin.getLanguageService().send(sender, "island.not_found"));
    }

    /**
     * Forces a mission to completed for the player named in args[1]. That one name serves twice:
     * its UUID selects whose mission data changes, and find uses it to pick the island.
     */
    private void completeMission(CommandSender sender, String[] args) {
        if (args.length < 3) {
            usage(sender, "/ilhasadmin completarMissao <jogador> <missao>");
            return;
        }
        OfflinePlayer target = Bukkit.getOfflinePlayer(args[1]);
        find(args[1]).ifPresentOrElse(island -> {
            Mission mission = plugin.getMissionService().get(args[2]);
            if (mission == null) {
                plugin.getLanguageService().send(sender, "admin.mission_missing");
                return;
            }
            // The snapshot is taken before any change, so a failed save can restore progress,
            // completion and unique positions together.
            MissionState previous = captureMissionState(island, target.getUniqueId(), mission);
            // Progress is filled to the mission amount before completeMission, so stored progress
            // agrees with the completed flag, for example 10 of 10.
            island.setMissionProgress(target.getUniqueId(), mission, mission.amount());
            island.completeMission(target.getUniqueId(), mission);
            if (!persistIsland(sender, island)) {
                restoreMissionState(island, target.getUniqueId(), mission, previous);
                return;
            }
            plugin.getLanguageService().send(sender, "admin.updated");
        }, () -> plugin.getLanguageService().send(sender, "island.not_found"));
    }

    /**
     * Clears one mission for the named player on the found island, using the same
     * snapshot-and-restore pattern as completeMission.
     */
    private void resetMission(CommandSender sender, String[] args) {
        if (args.length < 3) {
            usage(sender, "/ilhasadmin resetarMissao <jogador> <missao>");
            return;
        }
        OfflinePlayer target = Bukkit.getOfflinePlayer(args[1]);
        find(args[1]).ifPresentOrElse(island -> {
            Mission mission = plugin.getMissionService().get(args[2]);
            if (mission == null) {
                plugin.getLanguageService().send(sender, "admin.mission_missing");
                return;
            }
            MissionState previous = captureMissionState(island, target.getUniqueId(), mission);
            island.resetMission(target.getUniqueId(), mission);
            if (!persistIsland(sender, island)) {
                restoreMissionState(island, target.getUniqueId(), mission, previous);
                return;
            }
            plugin.getLanguageService().send(sender, "admin.updated");
        }, () -> plugin.getLanguageService().send(sender, "island.not_found"));
    }

    /**
     * Sets a mission's progress to an exact value and derives the completion state from it.
     */
    private void missionProgress(CommandSender sender, String[] args) {
        if (args.length < 4) {
            usage(sender, "/ilhasadmin progressoMissao <jogador> <missao> <valor>");
            return;
        }
        OfflinePlayer target = Bukkit.getOfflinePlayer(args[1]);
        find(args[1]).ifPresentOrElse(island -> {
            Mission mission = plugin.getMissionService().get(args[2]);
            if (mission == null) {
                plugin.getLanguageService().send(sender, "admin.mission_missing");
                return;
            }
            // Negative or unparsable values become 0.
            long value = Math.max(0L, NumberUtil.parseLong(args[3], 0L));
            MissionState previous = captureMissionState(island, target.getUniqueId(), mission);
            // Stored progress is capped at the mission amount. With an amount of 10, a value of 15
            // stores 10 and completes the mission. A value of 4 takes the else branch: the mission
            // is reset and 4 is written again, so the final progress is the requested value
            // whatever resetMission clears.
            island.setMissionProgress(target.getUniqueId(), mission, Math.min(mission.amount(), value));
            if (value >= mission.amount()) {
                island.completeMission(target.getUniqueId(), mission);
            } else {
                island.resetMission(target.getUniqueId(), mission);
                island.setMissionProgress(target.getUniqueId(), mission, Math.min(mission.amount(), value));
            }
            if (!persistIsland(sender, island)) {
                restoreMissionState(island, target.getUniqueId(), mission, previous);
                return;
            }
            plugin.getLanguageService().send(sender, "admin.updated");
        }, () -> plugin.getLanguageService().send(sender, "island.not_found"));
    }

    /**
     * Clears island-wide progress, completions and unique positions for every mission, and the
     * per-player mission data of the named player only; other players' per-player data is not
     * cleared. Because several collections change, the full mission state of the island is
     * captured first.
     */
    private void resetAllMissions(CommandSender sender, String[] args) {
        if (args.length < 2) {
            usage(sender, "/ilhasadmin resetarMissoes <jogador>");
            return;
        }
        OfflinePlayer target = Bukkit.getOfflinePlayer(args[1]);
        find(args[1]).ifPresentOrElse(island -> {
            AllMissionState previous = captureAllMissionState(island);
            island.getCompletedMissions().clear();
            island.getMissionProgress().clear();
            island.getMissionUniquePositions().clear();
            island.clearPlayerMissionData(target.getUniqueId());
            // The collections above are edited in place through their getters, so the island is
            // flagged dirty explicitly before the save.
            island.markDirty();
            if (!persistIsland(sender, island)) {
                restoreAllMissionState(island, previous);
                return;
            }
            plugin.getLanguageService().send(sender, "admin.updated");
        }, () -> plugin.getLanguageService().send(sender, "island.not_found"));
    }

    /**
     * Selects which border type the island shows.
     */
    private void setBorderType(CommandSender sender, String[] args) {
        if (args.length < 3) {
            usage(sender, "/ilhasadmin setborda <jogador> <borda>");
            return;
        }
        find(args[1]).ifPresentOrElse(island -> {
            BorderType border = plugin.getBorderService().get(args[2]);
            // The id returned by get is compared with the argument again, so only the exact id,
            // ignoring case, is accepted; any other result is reported as border_missing.
            if (border == null || !border.id().equalsIgnoreCase(args[2])) {
                plugin.getLanguageService().send(sender, "admin.border_missing");
                return;
            }
            String previousBorder = island.getSelectedBorder();
            island.setSelectedBorder(border.id());
            if (!persistIsland(sender, island)) {
                island.setSelectedBorder(previousBorder);
                return;
            }
            // Players already inside the island get the new border only after a successful save.
            plugin.getBorderService().updatePlayersInsideIsland(island);
            plugin.getLanguageService().send(sender, "admin.updated");
        }, () -> plugin.getLanguageService().send(sender, "island.not_found"));
    }

    /**
     * Changes the island's border size and propagates the change to the index, the limits and the
     * players inside.
     */
    private void setBorderSize(CommandSender sender, String[] args) {
        if (args.length < 3) {
            usage(sender, "/ilhasadmin setborder <jogador> <tamanho>");
            return;
        }
        find(args[1]).ifPresentOrElse(island -> {
            int previousSize = island.getBorderSize();
            // The size is at least 10, and unparsable text also gives 10, so 'setborder Steve abc'
            // sets a border of 10.
            int size = Math.max(10, NumberUtil.parseInt(args[2], 10));
            island.setBorderSize(size);
            if (!persistIsland(sender, island)) {
                island.setBorderSize(previousSize);
                return;
            }
            // Only after the save succeeds is the island re-indexed with its new size, a limit
            // recount queued, and the border refreshed for players inside; on failure, none of
            // these run.
            plugin.getIslandManager().indexIsland(island);
            plugin.getIslandLimitService().queueRecount(island);
            plugin.getBorderService().updatePlayersInsideIsland(island);
            plugin.getLanguageService().send(sender, "admin.updated");
        }, () -> plugin.getLanguageService().send(sender, "island.not_found"));
    }

    /**
     * Changes one island setting, keeping linked settings consistent, and then pushes the change
     * to the runtime services.
     */
    private void setSetting(CommandSender sender, String[] args) {
        if (args.length < 4) {
            usage(sender, "/ilhasadmin setting <jogador> <setting> <true|false>");
            return;
        }
        // Keys are lowercased before the permission check and before storage, so 'Always_Day' is
        // handled as always_day.
        String settingKey = args[2].toLowerCase(Locale.ROOT);
        // The per-setting permission applies only to player senders; the console skips it.
        if (sender instanceof Player player && !plugin.getIslandSettingsService().canChange(player, settingKey)) {
            plugin.getLanguageService().send(player, "settings.flag_no_permission", Map.of("setting", settingKey, "permission", plugin.getIslandSettingsService().permission(settingKey)));
            return;
        }
        find(args[1]).ifPresentOrElse(island -> {
            // Boolean.parseBoolean gives true only for 'true' in any case, so 'yes' or '1' store
            // false.
            boolean value = Boolean.parseBoolean(args[3]);
            // The whole settings map is copied because the branches below can change up to three
            // keys plus the public flag.
            Map<String, Boolean> previousSettings = new HashMap<>(island.getSettings());
            boolean previousPublic = island.isPublicIsland();
            island.setSetting(settingKey, value);
            // visitors and public_island mirror each other and the island's public state: setting
            // either one to false turns off both keys and makes the island non-public.
            if (settingKey.equalsIgnoreCase("visitors") || settingKey.equalsIgnoreCase("public_island")) {
                island.setPublicIsland(value);
                island.setSetting("visitors", value);
                island.setSetting("public_island", value);
            }
            // always_day and always_night exclude each other only when one is enabled; turning one
            // off leaves the other as it was.
            if (value && settingKey.equalsIgnoreCase("always_day")) island.setSetting("always_night", false);
            if (value && settingKey.equalsIgnoreCase("always_night")) island.setSetting("always_day", false);
            // On rollback, the map contents are replaced with the copy and the public flag is
            // restored. The island is then flagged dirty because the map was edited in place.
            if (!persistIsland(sender, island)) {
                island.getSettings().clear();
                island.getSettings().putAll(previousSettings);
                island.setPublicIsland(previousPublic);
                island.markDirty();
                return;
            }
            // Visitors are ejected only when public access was turned off and the change has been
            // saved.
            if ((settingKey.equalsIgnoreCase("visitors") || settingKey.equalsIgnoreCase("public_island")) && !value) {
                plugin.getIslandManager().ejectVisitors(island);
            }
            // The runtime change, border refresh and enter/exit refresh all run after the save, so
            // a failed save leaves the world state as it was.
            plugin.getIslandSettingsService().applyRuntimeChange(island, settingKey, value);
            plugin.getBorderService().refreshPlayersInIsland(island);
            plugin.getIslandEnterExitService().refreshIslandPlayers(island);
            plugin.getLanguageService().send(sender, "admin.updated");
        }, () -> plugin.getLanguageService().send(sender, "island.not_found"));
    }

    /**
     * Players get the admin settings menu; the console gets a plain list of each stored key and
     * its value.
     */
    private void showOrOpenSettings(CommandSender sender, String[] args) {
        if (args.length < 2) {
            usage(sender, "/ilhasadmin settings <jogador>");
            return;
        }
        find(args[1]).ifPresentOrElse(island -> {
            if (sender instanceof Player player) {
                plugin.getMenuService().openAdminSettings(player, island);
                return;
            }
            sender.sendMessage(TextUtil.color("&6Settings de &f" + island.getName()));
            island.getSettings().forEach((key, value) -> sender.sendMessage(TextUtil.color("&7- &f" + key + ": " + value)));
        }, () -> plugin.getLanguageService().send(sender, "island.not_found"));
    }

    /**
     * Renames the island, restoring the old name if the save fails.
     */
    private void rename(CommandSender sender, String[] args) {
        if (args.length < 3) {
            usage(sender, "/ilhasadmin nome <jogador> <nome>");
            return;
        }
        find(args[1]).ifPresentOrElse(island -> {
            String previousName = island.getName();
            // The name is every argument from index 2 joined with single spaces, so 'nome Steve
            // Ilha do Sol' names the island 'Ilha do Sol'; no length or format check is made here.
            island.setName(join(args, 2));
            if (!persistIsland(sender, island)) {
                island.setName(previousName);
                return;
            }
            plugin.getLanguageService().send(sender, "admin.updated");
        }, () -> plugin.getLanguageService().send(sender, "island.not_found"));
    }

    /**
     * Changes or lists the island bank through BankService.
     */
    private void bank(CommandSender sender, String[] args) {
        if (args.length < 3) {
            usage(sender, "/ilhasadmin banco <jogador> <add|remove|set|historico> [valor]");
            return;
        }
        find(args[1]).ifPresentOrElse(island -> {
            // historico is checked before the amount, so it works without a fourth argument.
            if (args[2].equalsIgnoreCase("historico")) {
                showBankHistory(sender, island);
                return;
            }
            if (args.length < 4) {
                usage(sender, "/ilhasadmin banco <jogador> <add|remove|set> <valor>");
                return;
            }
            // A parse failure gives NaN, which fails the isFinite test. Zero and negatives are
            // also refused, so 'set 0' is rejected rather than emptying the bank.
            double value = NumberUtil.parseDouble(args[3], Double.NaN);
            if (!Double.isFinite(value) || value <= 0D) {
                plugin.getLanguageService().send(sender, "bank.invalid_amount");
                return;
            }
            String operation = args[2].toLowerCase(Locale.ROOT);
            if (!operation.equals("add") && !operation.equals("remove") && !operation.equals("set")) {
                usage(sender, "/ilhasadmin banco <jogador> <add|remove|set|historico> [valor]");
                return;
            }
            // All three operations become one setBalance call with a computed target and a type
            // tag. With a balance of 50, 'add 20' sets 70, 'remove 80' sets 0 because of the
            // floor, and 'set 20' sets 20. The operation was already limited to these three, so
            // default means set.
            boolean updated = switch (operation) {
            case "add" -> plugin.getBankService().setBalance(sender, island, island.getBank() + value, "ADMIN_ADD");
            case "remove" -> plugin.getBankService().setBalance(sender, island, Math.max(0D, island.getBank() - value), "ADMIN_REMOVE");
            default -> plugin.getBankService().setBalance(sender, island, value, "ADMIN_SET");
            };
            // Persistence is left to setBalance; its boolean picks the message, and this method
            // does no rollback of its own.
            plugin.getLanguageService().send(sender, updated ? "admin.updated" : "bank.transaction_failed");
        }, () -> plugin.getLanguageService().send(sender, "island.not_found"));
    }

    /**
     * Asks storage for 10 transactions of the island id and prints the type, the amount and the
     * balance after each, or a notice when the list is empty.
     */
    private void showBankHistory(CommandSender sender, Island island) {
        List<BankTransaction> transactions = plugin.getStorageService().loadBankTransactions(island.getId(), 10);
        sender.sendMessage(TextUtil.color("&6Histórico bancário de &f" + island.getName()));
        if (transactions.isEmpty()) {
            sender.sendMessage(TextUtil.color("&7Sem transações registradas."));
            return;
        }
        for (BankTransaction transaction : transactions) {
            sender.sendMessage(TextUtil.color("&7- &f" + transaction.type() + " &8| &a" + TextUtil.money(transaction.amount())
                    + " &8| &7saldo: " + TextUtil.money(transaction.balanceAfter())));
        }
    }

    /**
     * Shows or changes the island's reset counter and reset limit override.
     */
    private void resetLimit(CommandSender sender, String[] args) {
        if (args.length < 3) {
            usage(sender, "/ilhasadmin resetlimit <jogador> <info|set|add|reset> [quantia]");
            return;
        }
        find(args[1]).ifPresentOrElse(island -> {
            switch (args[2].toLowerCase(Locale.ROOT)) {
                // info only prints values; a missing override prints as the text null through
                // string concatenation.
                case "info" -> sender.sendMessage(TextUtil.color("&bResets usados: &f" + island.getResetsUsed()
                        + "\n&bOverride: &f" + island.getResetLimitOverride()));
                // set replaces the override with a non-negative value, so '-3' or text gives 0.
                case "set" -> {
                    if (args.length < 4) { usage(sender, "/ilhasadmin resetlimit <jogador> set <quantia>"); return; }
                    Integer previous = island.getResetLimitOverride();
                    island.setResetLimitOverride(Math.max(0, NumberUtil.parseInt(args[3], 0)));
                    if (!persistIsland(sender, island)) {
                        island.setResetLimitOverride(previous);
                        return;
                    }
                    plugin.getLanguageService().send(sender, "admin.updated");
                }
                // add treats a missing override as 0: no override plus 'add 3' gives 3, and an
                // override of 2 plus 'add 3' gives 5.
                case "add" -> {
                    if (args.length < 4) { usage(sender, "/ilhasadmin resetlimit <jogador> add <quantia>"); return; }
                    Integer previous = island.getResetLimitOverride();
                    int base = previous == null ? 0 : previous;
                    island.setResetLimitOverride(base + Math.max(0, NumberUtil.parseInt(args[3], 0)));
                    if (!persistIsland(sender, island)) {
                        island.setResetLimitOverride(previous);
                        return;
                    }
                    plugin.getLanguageService().send(sender, "admin.updated");
                }
                // reset clears the override, the used counter and the last reset time together,
                // and restores all three if the save fails.
                case "reset" -> {
                    Integer previousOverride = island.getResetLimitOverride();
                    int previousUsed = island.getResetsUsed();
                    long previousLastReset = island.getLastResetAt();
                    island.setResetLimitOverride(null);
                    island.setResetsUsed(0);
                    island.setLastResetAt(0L);
                    if (!persistIsland(sender, island)) {
                        island.setResetLimitOverride(previousOverride);
                        island.setResetsUsed(previousUsed);
                        island.setLastResetAt(previousLastReset);
                        return;
                    }
                    plugin.getLanguageService().send(sender, "admin.updated");
                }
                default -> usage(sender, "/ilhasadmin resetlimit <jogador> <info|set|add|reset> [quantia]");
            }
        }, () -> plugin.getLanguageService().send(sender, "island.not_found"));
    }

    /**
     * Places the visit warp at the island home, enables it and makes the island public in a single
     * save; all three earlier values are restored if the save fails.
     */
    private void setVisit(CommandSender sender, String[] args) {
        if (args.length < 2) {
            usage(sender, "/ilhasadmin setvisit <jogador>");
            return;
        }
        find(args[1]).ifPresentOrElse(island -> {
            LocationData previousWarp = island.getVisitWarp();
            boolean previousEnabled = island.isVisitWarpEnabled();
            boolean previousPublic = island.isPublicIsland();
            island.setVisitWarp(island.getHome());
            island.setVisitWarpEnabled(true);
            island.setPublicIsland(true);
            if (!persistIsland(sender, island)) {
                island.setVisitWarp(previousWarp);
                island.setVisitWarpEnabled(previousEnabled);
                island.setPublicIsland(previousPublic);
                return;
            }
            sender.sendMessage(TextUtil.color("&aWarp de visita definida."));
        }, () -> plugin.getLanguageService().send(sender, "island.not_found"));
    }

    /**
     * Clearing and persisting are both done by clearVisitWarp; its false result is reported as a
     * storage error.
     */
    private void deleteVisit(CommandSender sender, String[] args) {
        if (args.length < 2) {
            usage(sender, "/ilhasadmin delvisit <jogador>");
            return;
        }
        find(args[1]).ifPresentOrElse(island -> {
            if (!plugin.getIslandManager().clearVisitWarp(island)) {
                plugin.getLanguageService().send(sender, "island.storage_error");
                return;
            }
            sender.sendMessage(TextUtil.color("&aWarp de visita removida."));
        }, () -> plugin.getLanguageService().send(sender, "island.not_found"));
    }

    /**
     * Changes one member's role on the island of the player named first.
     */
    private void setRole(CommandSender sender, String[] args) {
        if (args.length < 4) {
            usage(sender, "/ilhasadmin setcargo <dono> <jogador> <cargo>");
            return;
        }
        find(args[1]).ifPresentOrElse(island -> {
            // The member is matched by stored name ignoring case, taking the first match in the
            // members map.
            IslandMember member = island.getMembers().values().stream()
                    .filter(current -> current.getName().equalsIgnoreCase(args[2]))
                    .findFirst().orElse(null);
            IslandRole role = IslandRole.parse(args[3], null);
            // Ownership can be neither granted nor removed through setcargo: a DONO target role or
            // a member who is already DONO is refused, as are unknown names and unparsable roles.
            if (member == null || role == null || role == IslandRole.DONO || member.getRole() == IslandRole.DONO) {
                plugin.getLanguageService().send(sender, "members.invalid_role");
                return;
            }
            IslandRole previousRole = member.getRole();
            member.setRole(role);
            if (!persistIsland(sender, island)) {
                member.setRole(previousRole);
                return;
            }
            plugin.getLanguageService().send(sender, "admin.updated");
        }, () -> plugin.getLanguageService().send(sender, "island.not_found"));
    }

    /**
     * Removes a non-owner member from the island of the player named first.
     */
    private void removeMember(CommandSender sender, String[] args) {
        if (args.length < 3) {
            usage(sender, "/ilhasadmin removemembro <dono> <jogador>");
            return;
        }
        find(args[1]).ifPresentOrElse(island -> {
            IslandMember member = island.getMembers().values().stream()
                    .filter(current -> current.getName().equalsIgnoreCase(args[2]))
                    .findFirst().orElse(null);
            // The owner cannot be removed this way, and such a request gets the same
            // members.not_found message as an unknown name.
            if (member == null || member.getRole() == IslandRole.DONO) {
                plugin.getLanguageService().send(sender, "members.not_found");
                return;
            }
            // Removal and its persistence happen in removeMember, keyed by the member's UUID.
            if (!plugin.getIslandManager().removeMember(island, member.getUuid())) {
                plugin.getLanguageService().send(sender, "island.storage_error");
                return;
            }
            plugin.getLanguageService().send(sender, "admin.updated");
        }, () -> plugin.getLanguageService().send(sender, "island.not_found"));
    }

    /**
     * Adds a player to the island of the player named first, with a chosen role.
     */
    private void addMember(CommandSender sender, String[] args) {
        if (args.length < 4) {
            usage(sender, "/ilhasadmin addmembro <dono> <jogador> <cargo>");
            return;
        }
        find(args[1]).ifPresentOrElse(island -> {
            // The new member comes from getOfflinePlayer by name, so they need not be online. Only
            // roles other than DONO are accepted here, and every other check is left to addMember.
            OfflinePlayer target = Bukkit.getOfflinePlayer(args[2]);
            IslandRole role = IslandRole.parse(args[3], null);
            if (role == null || role == IslandRole.DONO) {
                plugin.getLanguageService().send(sender, "members.invalid_role");
                return;
            }
            if (!plugin.getIslandManager().addMember(island, target, role)) {
                plugin.getLanguageService().send(sender, "admin.member_add_failed");
                return;
            }
            plugin.getLanguageService().send(sender, "admin.updated");
        }, () -> plugin.getLanguageService().send(sender, "island.not_found"));
    }

    /**
     * Hands island ownership to another player through transferOwnership.
     */
    private void transfer(CommandSender sender, String[] args) {
        if (args.length < 3) {
            usage(sender, "/ilhasadmin transferir <dono> <novoDono>");
            return;
        }
        find(args[1]).ifPresentOrElse(island -> {
            // Transfers are refused while the market service reports blocking orders for the
            // island; when there is no market service, the check is skipped.
            if (plugin.getMarketService() != null && plugin.getMarketService().hasBlockingOrders(island)) {
                plugin.getLanguageService().send(sender, "members.transfer_market_blocked");
                return;
            }
            OfflinePlayer target = Bukkit.getOfflinePlayer(args[2]);
            if (!plugin.getIslandManager().transferOwnership(island, target)) {
                plugin.getLanguageService().send(sender, "admin.transfer_failed");
                return;
            }
            plugin.getLanguageService().send(sender, "admin.updated");
        }, () -> plugin.getLanguageService().send(sender, "island.not_found"));
    }

    /**
     * Changes the schematic id recorded for the island; no blocks are touched here.
     */
    private void setSchematic(CommandSender sender, String[] args) {
        if (args.length < 3) {
            usage(sender, "/ilhasadmin schematic <jogador> <schematic>");
            return;
        }
        find(args[1]).ifPresentOrElse(island -> {
            // As with setborda, the schematic must exist and its id must equal the argument
            // ignoring case.
            if (plugin.getSchematicService().get(args[2]) == null
                    || !plugin.getSchematicService().get(args[2]).id().equalsIgnoreCase(args[2])) {
                plugin.getLanguageService().send(sender, "schematic.not_found");
                return;
            }
            String previousSchematic = island.getSchematicId();
            // The raw argument is stored rather than the id from the schematic service, so the
            // case is kept as typed.
            island.setSchematicId(args[2]);
            if (!persistIsland(sender, island)) {
                island.setSchematicId(previousSchematic);
                return;
            }
            plugin.getLanguageService().send(sender, "admin.updated");
        }, () -> plugin.getLanguageService().send(sender, "island.not_found"));
    }

    /**
     * Clears the island's blocks inside a tracked operation, recording the status change before
     * and after.
     */
    private void clearArea(CommandSender sender, String[] args) {
        if (args.length < 2) {
            usage(sender, "/ilhasadmin limpararea <jogador>");
            return;
        }
        find(args[1]).ifPresentOrElse(island -> {
            // Console calls pass a null actor to beginOperation.
            Player actor = sender instanceof Player player ? player : null;
            // When beginOperation returns false, this method returns without sending any message
            // itself.
            if (!plugin.getIslandManager().beginOperation(actor, island, "ADMIN_CLEAR")) return;
            IslandStatus previousStatus = island.getStatus();
            // RESETTING is saved before any block is cleared, so storage shows the island as busy
            // during the clear. If that save fails, the status is restored and the operation is
            // finished at once.
            island.setStatus(IslandStatus.RESETTING);
            if (!persistIsland(sender, island)) {
                island.setStatus(previousStatus);
                plugin.getIslandManager().finishOperation(island.getId());
                return;
            }
            // The callback marks the island READY and saves. If that save fails, the island is
            // locked with status LOCKED and saved once more without checking the result.
            // finishOperation runs on every path after beginOperation succeeded.
            plugin.getIslandManager().clearIslandArea(island, () -> {
                island.setStatus(IslandStatus.READY);
                if (!plugin.getIslandManager().saveIslandCritical(island)) {
                    island.setLocked(true);
                    island.setStatus(IslandStatus.LOCKED);
                    plugin.getIslandManager().saveIslandCritical(island);
                    plugin.getLanguageService().send(sender, "island.storage_error");
                } else {
                    plugin.getLanguageService().send(sender, "admin.updated");
                }
                plugin.getIslandManager().finishOperation(island.getId());
            });
        }, () -> plugin.getLanguageService().send(sender, "island.not_found"));
    }

    /**
     * Shows the island's warps.
     */
    private void showWarps(CommandSender sender, String[] args) {
        if (args.length < 2) {
            usage(sender, "/ilhasadmin warps <jogador>");
            return;
        }
        find(args[1]).ifPresentOrElse(island -> {
            if (sender instanceof Player player) {
                // Players get the warps menu with admin context keys for the island id, the owner
                // and admin_main as the menu to go back to.
                plugin.getMenuService().openMenu("warps", player, Map.of(
                        "island_id", island.getId().toString(),
                        "admin_target_uuid", island.getOwner().toString(),
                        "admin_target_name", island.getOwnerName(),
                        "back_menu", "admin_main"
                ), 0);
                return;
            }
            sender.sendMessage(TextUtil.color("&6Warps de &f" + island.getName()));
            // The console gets each warp name with its x, y and z coordinates.
            island.getWarps().forEach((name, location) ->
                    sender.sendMessage(TextUtil.color("&7- &f" + name + " &8(" + location.x() + ", " + location.y() + ", " + location.z() + ")")));
        }, () -> plugin.getLanguageService().send(sender, "island.not_found"));
    }

    private void deleteWarp(CommandSender sender, String[] args) {
        if (args.length < 3) {
            usage(sender, "/ilhasadmin delwarp <jogador> <warp>");
            return;
        }
        find(args[1]).ifPresentOrElse(island -> {
            // The lookup uses the lowercased name, so 'Casa' finds a warp stored under 'casa'; the
            // same lowercased key is passed to deleteWarp, which also persists.
            String normalized = args[2].toLowerCase(Locale.ROOT);
            if (!island.getWarps().containsKey(normalized)) {
                plugin.getLanguageService().send(sender, "warps.not_found");
                return;
            }
            if (!plugin.getIslandManager().deleteWarp(island, normalized)) {
                plugin.getLanguageService().send(sender, "island.storage_error");
                return;
            }
            plugin.getLanguageService().send(sender, "admin.updated");
        }, () -> plugin.getLanguageService().send(sender, "island.not_found"));
    }

    /**
     * Stores a biome choice for one dimension of the island and applies it once saved.
     */
    private void setBiome(CommandSender sender, String[] args) {
        if (args.length < 4) {
            usage(sender, "/ilhasadmin biome <player> <dimension> <biome>");
            return;
        }
        // Dimension and biome are checked before the island lookup, so an invalid dimension is
        // reported even for a player without an island.
        IslandDimension dimension = IslandDimension.parse(args[2], null);
        BiomeDefinition biome = plugin.getBiomeService().get(args[3]);
        if (dimension == null) {
            plugin.getLanguageService().send(sender, "dimension.invalid");
            return;
        }
        if (biome == null) {
            plugin.getLanguageService().send(sender, "biome.invalid");
            return;
        }
        find(args[1]).ifPresentOrElse(island -> {
            // The existing entry, possibly null, is kept because ensureData can supply an entry
            // that a rollback must then remove rather than replace.
            IslandDimensionData previous = island.getDimensions().get(dimension);
            IslandDimensionData data = plugin.getDimensionService().ensureData(island, dimension);
            // withBiome produces the updated data, which setDimensionData stores on the island.
            island.setDimensionData(data.withBiome(biome.id()));
            if (!persistIsland(sender, island)) {
                if (previous == null) { island.getDimensions().remove(dimension); island.markDirty(); }
                else island.setDimensionData(previous);
                return;
            }
            // The biome is applied to the world only after the save succeeds.
            plugin.getBiomeService().applySavedBiome(island, dimension);
            plugin.getLanguageService().send(sender, "admin.updated");
        }, () -> plugin.getLanguageService().send(sender, "island.not_found"));
    }

    /**
     * Applies the biome already saved for the dimension again, without changing any stored data.
     */
    private void applyBiome(CommandSender sender, String[] args) {
        if (args.length < 3) {
            usage(sender, "/ilhasadmin applybiome <player> <dimension>");
            return;
        }
        IslandDimension dimension = IslandDimension.parse(args[2], null);
        if (dimension == null) {
            plugin.getLanguageService().send(sender, "dimension.invalid");
            return;
        }
        find(args[1]).ifPresentOrElse(island -> {
            plugin.getBiomeService().applySavedBiome(island, dimension);
            plugin.getLanguageService().send(sender, "admin.updated");
        }, () -> plugin.getLanguageService().send(sender, "island.not_found"));
    }

    /**
     * Locks or unlocks a dimension for the island through the dimension service.
     */
    private void setDimensionLock(CommandSender sender, String[] args, boolean unlocked) {
        if (args.length < 3) {
            usage(sender, unlocked
                    ? "/ilhasadmin unlockdimension <player> <nether|end>"
                    : "/ilhasadmin lockdimension <player> <nether|end>");
            return;
        }
        IslandDimension dimension = IslandDimension.parse(args[2], null);
        // Only nether and end can be locked or unlocked; OVERWORLD is refused like an unknown
        // name.
        if (dimension == null || dimension == IslandDimension.OVERWORLD) {
            plugin.getLanguageService().send(sender, "dimension.invalid");
            return;
        }
        find(args[1]).ifPresentOrElse(island -> {
            // setUnlocked makes the change and the save; its boolean selects the message.
            if (plugin.getDimensionService().setUnlocked(island, dimension, unlocked)) {
                plugin.getLanguageService().send(sender, "admin.updated");
            } else {
                plugin.getLanguageService().send(sender, "island.storage_error");
            }
        }, () -> plugin.getLanguageService().send(sender, "island.not_found"));
    }

    /**
     * Needs a player sender, which is passed to generate. Any parsed dimension is accepted here,
     * overworld included.
     */
    private void generateDimension(CommandSender sender, String[] args) {
        if (args.length < 3 || !(sender instanceof Player player)) {
            usage(sender, "/ilhasadmin generatedimension <player> <nether|end>");
            return;
        }
        IslandDimension dimension = IslandDimension.parse(args[2], null);
        if (dimension == null) { plugin.getLanguageService().send(sender, "dimension.invalid"); return; }
        find(args[1]).ifPresentOrElse(island -> plugin.getDimensionService().generate(player, island, dimension),
                () -> plugin.getLanguageService().send(sender, "island.not_found"));
    }

    /**
     * Clears one dimension's area inside a tracked operation and then marks it as not generated.
     */
    private void resetDimension(CommandSender sender, String[] args) {
        if (args.length < 3) {
            usage(sender, "/ilhasadmin resetdimension <player> <overworld|nether|end>");
            return;
        }
        IslandDimension dimension = IslandDimension.parse(args[2], null);
        if (dimension == null) {
            plugin.getLanguageService().send(sender, "dimension.invalid");
            return;
        }
        find(args[1]).ifPresentOrElse(island -> {
            Player actor = sender instanceof Player player ? player : null;
            // The operation tag carries the dimension, for example ADMIN_RESET_DIMENSION:NETHER.
            if (!plugin.getIslandManager().beginOperation(actor, island, "ADMIN_RESET_DIMENSION:" + dimension.name())) return;
            // Unlike limpararea, nothing is saved before clearing; the dimension data is changed
            // only inside the callback. A failed save puts back the earlier entry, or removes one
            // that ensureData added, then locks the island and tries one more save.
            // finishOperation runs on both branches.
            plugin.getIslandManager().clearIslandArea(island, dimension, () -> {
                IslandDimensionData previous = island.getDimensions().get(dimension);
                IslandDimensionData data = plugin.getDimensionService().ensureData(island, dimension);
                island.setDimensionData(data.withGenerated(false));
                if (!plugin.getIslandManager().saveIslandCritical(island)) {
                    if (previous == null) { island.getDimensions().remove(dimension); island.markDirty(); }
                    else island.setDimensionData(previous);
                    island.setLocked(true);
                    island.setStatus(IslandStatus.LOCKED);
                    plugin.getIslandManager().saveIslandCritical(island);
                    plugin.getLanguageService().send(sender, "island.storage_error");
                } else {
                    plugin.getLanguageService().send(sender, "admin.updated");
                }
                plugin.getIslandManager().finishOperation(island.getId());
            }, true);
        }, () -> plugin.getLanguageService().send(sender, "island.not_found"));
    }

    /**
     * Player-only; the dimension service performs the teleport for any parsed dimension.
     */
    private void teleportDimension(CommandSender sender, String[] args) {
        if (args.length < 3 || !(sender instanceof Player player)) {
            usage(sender, "/ilhasadmin tpdimen <player> <overworld|nether|end>");
            return;
        }
        IslandDimension dimension = IslandDimension.parse(args[2], null);
        if (dimension == null) { plugin.getLanguageService().send(sender, "dimension.invalid"); return; }
        find(args[1]).ifPresentOrElse(island -> plugin.getDimensionService().teleport(player, island, dimension),
                () -> plugin.getLanguageService().send(sender, "island.not_found"));
    }

    /**
     * Prints the core island fields as one multi-line message, with the bank amount formatted
     * through TextUtil.money.
     */
    private void info(CommandSender sender, String[] args) {
        if (args.length < 2) {
            usage(sender, "/ilhasadmin info <jogador>");
            return;
        }
        find(args[1]).ifPresentOrElse(island -> sender.sendMessage(TextUtil.color("&bID: &f" + island.getId()
                + "\n&bDono: &f" + island.getOwnerName()
                + "\n&bNome: &f" + island.getName()
                + "\n&bStatus: &f" + island.getStatus().name()
                + "\n&bNível: &f" + island.getLevel()
                + "\n&bXP: &f" + island.getXp()
                + "\n&bBanco: &f" + TextUtil.money(island.getBank())
                + "\n&bResets: &f" + island.getResetsUsed()
                + "\n&bVisita: &f" + island.isVisitWarpEnabled()
                + "\n&bSchematic: &f" + island.getSchematicId()
                + "\n&bBorda: &f" + island.getBorderSize())),
                () -> plugin.getLanguageService().send(sender, "island.not_found"));
    }

    /**
     * Shows, opens or clears the island's reputation.
     */
    private void reputation(CommandSender sender, String[] args) {
        if (args.length < 2) {
            usage(sender, "/ilhasadmin reputacao <jogador> [info|abrir|limpar confirmar]");
            return;
        }
        find(args[1]).ifPresentOrElse(island -> {
            // With no action given, the info summary is shown.
            String action = args.length >= 3 ? args[2].toLowerCase(Locale.ROOT) : "info";
            if (action.equals("abrir")) {
                if (sender instanceof Player player) {
                    plugin.getMenuService().openReputation(player, island);
                    return;
                }
                usage(sender, "/ilhasadmin reputacao <jogador> abrir");
                return;
            }
            if (action.equals("limpar")) {
                // Clearing needs the literal word confirmar as a fourth argument; without it, only
                // a prompt naming the owner is sent. clearIsland reports through success and
                // failure callbacks.
                if (args.length >= 4 && args[3].equalsIgnoreCase("confirmar")) {
                    plugin.getReputationService().clearIsland(island,
                            () -> plugin.getLanguageService().send(sender, "reputation.cleared"),
                            () -> plugin.getLanguageService().send(sender, "reputation.storage_error"));
                } else {
                    plugin.getLanguageService().send(sender, "reputation.clear_confirm", Map.of("player", island.getOwnerName()));
                }
                return;
            }
            ReputationStats stats = plugin.getReputationService().stats(island);
            // Approval is formatted with one decimal under Locale.US, so a dot separates the
            // decimals, for example 87.5%.
            sender.sendMessage(TextUtil.color("&eReputação de &f" + island.getName()
                    + "\n&aPositivos: &f" + stats.positive()
                    + "\n&cNegativos: &f" + stats.negative()
                    + "\n&ePontuação: &f" + plugin.getReputationService().formattedScore(stats)
                    + "\n&bAprovação: &f" + String.format(Locale.US, "%.1f", stats.approvalPercent()) + "%"));
        }, () -> plugin.getLanguageService().send(sender, "island.not_found"));
    }

    /**
     * Prints a status report covering storage, loaded islands, active operations, feedback, errors
     * and companion plugins, then writes a performance snapshot.
     */
    private void diagnostics(CommandSender sender) {
        // The storage ping runs first, and its result drives the OK or FALHA label on the database
        // line.
        boolean database = plugin.getStorageService().ping();
        sender.sendMessage(TextUtil.color("&b&lP_Ilhas - Diagnóstico"));
        sender.sendMessage(TextUtil.color("&7Versão: &f" + plugin.getPluginMeta().getVersion()));
        sender.sendMessage(TextUtil.color("&7Banco: " + (database ? "&aOK" : "&cFALHA") + " &8(" + plugin.getStorageService().getDatabaseType() + ", schema " + plugin.getStorageService().getSchemaVersion() + ")"));
        sender.sendMessage(TextUtil.color("&7Ilhas carregadas: &f" + plugin.getIslandManager().getIslands().size()));
        sender.sendMessage(TextUtil.color("&7Operações ativas: &f" + plugin.getOperationJournalService().activeCount()));
        sender.sendMessage(TextUtil.color("&7Feedbacks abertos: &f" + plugin.getStorageService().countOpenFeedback()));
        sender.sendMessage(TextUtil.color("&7Erros nesta sessão: &f" + plugin.getErrorReportService().sessionErrors() + " &8(último: " + plugin.getErrorReportService().lastReportId() + ")"));
        // WorldEdit counts as available when either WorldEdit or FastAsyncWorldEdit is enabled.
        sender.sendMessage(TextUtil.color("&7WorldEdit/FAWE: &f" + (Bukkit.getPluginManager().isPluginEnabled("WorldEdit") || Bukkit.getPluginManager().isPluginEnabled("FastAsyncWorldEdit"))));
        sender.sendMessage(TextUtil.color("&7Vault: &f" + Bukkit.getPluginManager().isPluginEnabled("Vault") + " &7| PlaceholderAPI: &f" + Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI")));
        // writeSnapshotSafely runs after the report has been printed, and the closing message is
        // sent whatever it does.
        plugin.getPerformanceService().writeSnapshotSafely();
        sender.sendMessage(TextUtil.color("&aRelatório atualizado em plugins/P_Ilhas/reports/performance/."));
    }

    /**
     * Prints each summary line from the performance service and then writes a snapshot.
     */
    private void metrics(CommandSender sender) {
        sender.sendMessage(TextUtil.color("&b&lMétricas do P_Ilhas"));
        for (String line : plugin.getPerformanceService().summaryLines()) {
            sender.sendMessage(TextUtil.color("&7- &f" + line));
        }
        plugin.getPerformanceService().writeSnapshotSafely();
    }

    /**
     * Prints the records returned by recent(10) from the operation journal, each with its type,
     * phase, state and island id, or a notice when there are none.
     */
    private void operations(CommandSender sender) {
        List<OperationRecord> records = plugin.getOperationJournalService().recent(10);
        sender.sendMessage(TextUtil.color("&b&lÚltimas operações &7(" + records.size() + ")"));
        if (records.isEmpty()) {
            sender.sendMessage(TextUtil.color("&7Nenhuma operação registrada."));
            return;
        }
        for (OperationRecord record : records) {
            sender.sendMessage(TextUtil.color("&8- &f" + record.type() + " &7/ " + record.phase() + " &8[" + record.state().name() + "] &7ilha=" + record.islandId()));
        }
    }

    /**
     * Reports only the count of open feedback entries read from storage.
     */
    private void feedback(CommandSender sender) {
        int count = plugin.getStorageService().countOpenFeedback();
        sender.sendMessage(TextUtil.color("&bFeedbacks beta abertos: &f" + count));
        sender.sendMessage(TextUtil.color("&7Consulte a tabela &fbeta_feedback &7ou use a documentação de teste beta para triagem."));
    }

    /**
     * Only online players can be checked; the AFK flag and seconds both come from the AFK service.
     */
    private void afk(CommandSender sender, String[] args) {
        if (args.length < 2) {
            usage(sender, "/ilhasadmin afk <jogador>");
            return;
        }
        Player target = Bukkit.getPlayerExact(args[1]);
        if (target == null) {
            plugin.getLanguageService().send(sender, "general.player_offline");
            return;
        }
        sender.sendMessage(TextUtil.color("&bAFK: &f" + plugin.getAfkService().isAfk(target)
                + "\n&bTempo: &f" + plugin.getAfkService().afkSeconds(target) + "s"));
    }

    /**
     * Locks or unlocks the island.
     */
    private void setLockState(CommandSender sender, String[] args, boolean locked) {
        if (args.length < 2) {
            usage(sender, locked ? "/ilhasadmin lock <jogador>" : "/ilhasadmin unlock <jogador>");
            return;
        }
        find(args[1]).ifPresentOrElse(island -> {
            boolean previousLocked = island.isLocked();
            IslandStatus previousStatus = island.getStatus();
            island.setLocked(locked);
            // The lock flag and the status move together: locking sets LOCKED and unlocking sets
            // READY whatever the status was, so an island in RESETTING becomes READY on unlock.
            island.setStatus(locked ? IslandStatus.LOCKED : IslandStatus.READY);
            if (!persistIsland(sender, island)) {
                island.setLocked(previousLocked);
                island.setStatus(previousStatus);
                return;
            }
            // Visitors are ejected only after a lock has been saved.
            if (locked) plugin.getIslandManager().ejectVisitors(island);
            plugin.getLanguageService().send(sender, "admin.updated");
        }, () -> plugin.getLanguageService().send(sender, "island.not_found"));
    }

    /**
     * Shared path for setlevel and the XP subcommands: it parses args[2], runs the action and
     * saves. Level and XP are both captured beforehand because applyXp changes both even when only
     * XP was requested.
     */
    private void numericIslandAction(CommandSender sender, String[] args, String usage, boolean rejectNegative, IslandValueAction action) {
        if (args.length < 3) {
            usage(sender, usage);
            return;
        }
        find(args[1]).ifPresentOrElse(island -> {
            double value = NumberUtil.parseDouble(args[2], Double.NaN);
            // Precedence makes this '!finite || (rejectNegative && value < 0)', so NaN from a
            // parse failure and infinities are always refused.
            if (!Double.isFinite(value) || rejectNegative && value < 0D) {
                plugin.getLanguageService().send(sender, "admin.invalid_number");
                return;
            }
            int previousLevel = island.getLevel();
            long previousXp = island.getXp();
            action.apply(island, value);
            if (!persistIsland(sender, island)) {
                island.setLevel(previousLevel);
                island.setXp(previousXp);
                return;
            }
            plugin.getLanguageService().send(sender, "admin.updated");
        }, () -> plugin.getLanguageService().send(sender, "island.not_found"));
    }

    /**
     * Level is derived from XP as floor(sqrt(xp / 100)) + 1, with a minimum of 1, and negative XP
     * is stored as 0. For example, 0 XP gives level 1, 100 gives 2, 2500 gives 6, and 9999 gives
     * 10 because sqrt(99.99) is just under 10. The clamped value is read back, so the level always
     * follows the stored XP.
     */
    private void applyXp(Island island, long xp) {
        island.setXp(Math.max(0L, xp));
        island.setLevel(Math.max(1, (int) Math.floor(Math.sqrt(island.getXp() / 100D)) + 1));
    }

    /**
     * Looks for the island the named player belongs to by UUID first, then falls back to an island
     * whose owner name matches. The fallback covers names whose resolved UUID has no island.
     */
    private Optional<Island> find(String playerName) {
        OfflinePlayer off = Bukkit.getOfflinePlayer(playerName);
        return plugin.getIslandManager().getIslandByPlayer(off.getUniqueId())
                .or(() -> plugin.getIslandManager().findIslandByOwnerName(playerName));
    }


    /**
     * Mission keys are lowercase ids. Unique positions come from the per-player map for
     * PLAYER-scope missions and from the island map otherwise, with missing entries giving an
     * empty set. The set is copied so later edits to the island do not change the snapshot.
     */
    private MissionState captureMissionState(Island island, UUID playerId, Mission mission) {
        String id = mission.id().toLowerCase(Locale.ROOT);
        Set<String> positions = mission.scope() == MissionScope.PLAYER
                ? new HashSet<>(island.getPlayerMissionUniquePositions().getOrDefault(playerId, Map.of()).getOrDefault(id, Set.of()))
                : new HashSet<>(island.getMissionUniquePositions().getOrDefault(id, Set.of()));
        return new MissionState(island.getMissionProgress(playerId, mission), island.isMissionCompleted(playerId, mission), positions);
    }

    /**
     * Rebuilds one mission from a snapshot. It resets the mission, writes the saved progress, and
     * then either completes the mission again or removes its id from the matching completed set:
     * the player's set for PLAYER scope, the island's otherwise.
     */
    private void restoreMissionState(Island island, UUID playerId, Mission mission, MissionState state) {
        String id = mission.id().toLowerCase(Locale.ROOT);
        island.resetMission(playerId, mission);
        island.setMissionProgress(playerId, mission, state.progress());
        if (state.completed()) island.completeMission(playerId, mission);
        else {
            if (mission.scope() == MissionScope.PLAYER) {
                Set<String> completed = island.getCompletedPlayerMissions().get(playerId);
                if (completed != null) completed.remove(id);
            } else island.getCompletedMissions().remove(id);
        }
        // Island-scope positions are loaded back with a null owner, matching how
        // captureMissionState read them from the island map.
        UUID positionOwner = mission.scope() == MissionScope.PLAYER ? playerId : null;
        for (String position : state.positions()) island.loadMissionPosition(positionOwner, id, position);
        island.markDirty();
    }

    /**
     * Deep-copies every mission collection on the island, copying each inner map and set as well,
     * so clearing the live collections leaves the snapshot intact.
     */
    private AllMissionState captureAllMissionState(Island island) {
        Map<UUID, Map<String, Long>> playerProgress = new HashMap<>();
        island.getPlayerMissionProgress().forEach((player, progress) -> playerProgress.put(player, new HashMap<>(progress)));
        Map<UUID, Set<String>> playerCompleted = new HashMap<>();
        island.getCompletedPlayerMissions().forEach((player, completed) -> playerCompleted.put(player, new HashSet<>(completed)));
        Map<String, Set<String>> positions = new HashMap<>();
        island.getMissionUniquePositions().forEach((mission, values) -> positions.put(mission, new HashSet<>(values)));
        Map<UUID, Map<String, Set<String>>> playerPositions = new HashMap<>();
        island.getPlayerMissionUniquePositions().forEach((player, byMission) -> {
            Map<String, Set<String>> copy = new HashMap<>();
            byMission.forEach((mission, values) -> copy.put(mission, new HashSet<>(values)));
            playerPositions.put(player, copy);
        });
        return new AllMissionState(new HashMap<>(island.getMissionProgress()), new HashSet<>(island.getCompletedMissions()),
                playerProgress, playerCompleted, positions, playerPositions);
    }

    /**
     * Refills the live collections in place from the snapshot, copying again so the island and the
     * snapshot share no sets or maps. markDirty follows because every edit is made in place.
     */
    private void restoreAllMissionState(Island island, AllMissionState state) {
        island.getMissionProgress().clear(); island.getMissionProgress().putAll(state.progress());
        island.getCompletedMissions().clear(); island.getCompletedMissions().addAll(state.completed());
        island.getPlayerMissionProgress().clear(); state.playerProgress().forEach((player, progress) -> island.getPlayerMissionProgress().put(player, new HashMap<>(progress)));
        island.getCompletedPlayerMissions().clear(); state.playerCompleted().forEach((player, completed) -> island.getCompletedPlayerMissions().put(player, new HashSet<>(completed)));
        island.getMissionUniquePositions().clear(); state.positions().forEach((mission, values) -> island.getMissionUniquePositions().put(mission, new HashSet<>(values)));
        island.getPlayerMissionUniquePositions().clear(); state.playerPositions().forEach((player, byMission) -> {
            Map<String, Set<String>> copy = new HashMap<>();
            byMission.forEach((mission, values) -> copy.put(mission, new HashSet<>(values)));
            island.getPlayerMissionUniquePositions().put(player, copy);
        });
        island.markDirty();
    }

    /**
     * Single save point for the handlers: it calls saveIslandCritical and sends
     * island.storage_error itself on failure, so callers only restore their fields and return
     * without sending another message.
     */
    private boolean persistIsland(CommandSender sender, Island island) {
        if (plugin.getIslandManager().saveIslandCritical(island)) return true;
        plugin.getLanguageService().send(sender, "island.storage_error");
        return false;
    }

    /**
     * Sends the general.use message with the given text as its usage placeholder.
     */
    private void usage(CommandSender sender, String usage) {
        plugin.getLanguageService().send(sender, "general.use", Map.of("usage", usage));
    }

    /**
     * Lists only some of the subcommands; it runs without a further check once onCommand has let
     * the sender through.
     */
    private void help(CommandSender sender) {
        sender.sendMessage(TextUtil.color("&b/ilhasadmin setresetspawn &7- define o spawn seguro para resets e resgate do void"));
        sender.sendMessage(TextUtil.color("&b/ilhasadmin menu <jogador>"));
        sender.sendMessage(TextUtil.color("&b/ilhasadmin editar <jogador>"));
        sender.sendMessage(TextUtil.color("&b/ilhasadmin pet <jogador> &7- administra a evolução do pet"));
        sender.sendMessage(TextUtil.color("&b/ilhasadmin temporada | evento | invasao &7- administra competicoes e eventos"));
        sender.sendMessage(TextUtil.color("&b/ilhasadmin banco <jogador> <add|remove|set|historico> [valor]"));
        sender.sendMessage(TextUtil.color("&b/ilhasadmin setting <jogador> <setting> <true|false>"));
        sender.sendMessage(TextUtil.color("&b/ilhasadmin setupgrade <jogador> <upgrade> <nivel>"));
        sender.sendMessage(TextUtil.color("&b/ilhasadmin resetlimit <jogador> <info|set|add|reset>"));
        sender.sendMessage(TextUtil.color("&b/ilhasadmin reputacao <jogador> <info|abrir|limpar confirmar>"));
        sender.sendMessage(TextUtil.color("&b/ilhasadmin diagnostico | metricas | operacoes | feedback"));
        sender.sendMessage(TextUtil.color("&b/ilhasadmin mercadopontos <ver|dar|remover|definir> <jogador> [pontos]"));
        sender.sendMessage(TextUtil.color("&b/ilhasadmin mercadorevisao <ver|resolver> <id> [repetir|pago] [valor_retirado]"));
    }

    /**
     * Joins the arguments from start to the end with single spaces; a start at or past the end
     * gives an empty string.
     */
    private String join(String[] args, int start) {
        StringBuilder builder = new StringBuilder();
        for (int i = start; i < args.length; i++) {
            if (i > start) builder.append(' ');
            builder.append(args[i]);
        }
        return builder.toString();
    }

    /**
     * Suggests completions by argument position. Every position after the first is gated by the
     * permission for the typed subcommand, and delegated subcommands are handed over before any
     * other rule is tried.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // For the first argument, it lists the subcommands the sender may use whose names start
        // with the typed text, ignoring case.
        if (args.length == 1) return subs.stream()
                .filter(sub -> hasSubcommandPermission(sender, normalizeSubcommand(sub)))
                .filter(s -> s.toLowerCase(Locale.ROOT).startsWith(args[0].toLowerCase(Locale.ROOT))).toList();
        // For later arguments, it returns nothing when the sender lacks permission for the typed
        // subcommand.
        if (!hasSubcommandPermission(sender, normalizeSubcommand(args[0]))) return List.of();
        if (args[0].equalsIgnoreCase("mercadopontos") || args[0].equalsIgnoreCase("mercadorevisao")) return marketAdminCommand.tabComplete(args);
        if (List.of("temporada", "evento", "invasao").contains(args[0].toLowerCase(Locale.ROOT))) return seasonCommand.tabAdmin(args[0], args);
        // For the second argument of island-targeting subcommands, it suggests names of online
        // players.
        if (args.length == 2 && List.of(
                "criar", "deletar", "forcedelete", "resetar", "tp", "menu", "editar", "pet", "setlevel", "addxp",
                "removexp", "setxp", "setupgrade", "resetupgrade", "resetupgrades", "completarmissao", "resetarmissao",
                "progressomissao", "resetarmissoes", "setborda", "setborder", "setting", "settings", "info", "banco",
                "resetlimit", "setvisit", "delvisit", "nome", "lock", "unlock", "afk", "setcargo", "removemembro",
                "addmembro", "transferir", "schematic", "limpararea", "warps", "delwarp", "biome", "applybiome",
                "unlockdimension", "lockdimension", "generatedimension", "resetdimension", "tpdimen", "reputacao",
                "diagnostico", "metricas", "operacoes", "feedback", "mercadopontos", "mercadorevisao"
        ).contains(args[0].toLowerCase(Locale.ROOT))) {
            return Bukkit.getOnlinePlayers().stream().map(Player::getName)
                    .filter(s -> s.toLowerCase(Locale.ROOT).startsWith(args[1].toLowerCase(Locale.ROOT))).collect(Collectors.toList());
        }
        // Dimension names are offered in upper case but matched case-insensitively against the
        // typed prefix.
        if (args.length == 3 && List.of("biome", "applybiome", "unlockdimension", "lockdimension",
                "generatedimension", "resetdimension", "tpdimen").contains(args[0].toLowerCase(Locale.ROOT))) {
            return List.of("OVERWORLD", "NETHER", "END").stream()
                    .filter(s -> s.toLowerCase(Locale.ROOT).startsWith(args[2].toLowerCase(Locale.ROOT))).toList();
        }
        // Biome ids are filtered by the dimension in the third argument when it parses; an
        // unparsable dimension shows every biome.
        if (args.length == 4 && args[0].equalsIgnoreCase("biome")) {
            IslandDimension dimension = IslandDimension.parse(args[2], null);
            return plugin.getBiomeService().all().stream()
                    .filter(biome -> dimension == null || biome.allowedDimensions().contains(dimension))
                    .map(br.com.bravotia.p_ilhas.biome.BiomeDefinition::id)
                    .filter(s -> s.startsWith(args[3].toLowerCase(Locale.ROOT))).toList();
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("setupgrade")) {
            return plugin.getUpgradeService().all().stream().map(Upgrade::id).filter(s -> s.startsWith(args[2].toLowerCase(Locale.ROOT))).toList();
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("resetupgrade")) {
            return plugin.getUpgradeService().all().stream().map(Upgrade::id).filter(s -> s.startsWith(args[2].toLowerCase(Locale.ROOT))).toList();
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("setborda")) {
            return plugin.getBorderService().all().stream().map(BorderType::id).filter(s -> s.startsWith(args[2].toLowerCase(Locale.ROOT))).toList();
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("banco")) {
            return List.of("add", "remove", "set", "historico").stream().filter(s -> s.startsWith(args[2].toLowerCase(Locale.ROOT))).toList();
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("resetlimit")) {
            return List.of("info", "set", "add", "reset").stream().filter(s -> s.startsWith(args[2].toLowerCase(Locale.ROOT))).toList();
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("reputacao")) {
            return List.of("info", "abrir", "limpar").stream().filter(s -> s.startsWith(args[2].toLowerCase(Locale.ROOT))).toList();
        }
        if (args.length == 4 && args[0].equalsIgnoreCase("reputacao") && args[2].equalsIgnoreCase("limpar")) {
            return List.of("confirmar").stream().filter(s -> s.startsWith(args[3].toLowerCase(Locale.ROOT))).toList();
        }
        if (args.length == 3 && List.of("completarmissao", "resetarmissao", "progressomissao").contains(args[0].toLowerCase(Locale.ROOT))) {
            return plugin.getMissionService().all().stream().map(Mission::id)
                    .filter(s -> s.startsWith(args[2].toLowerCase(Locale.ROOT))).toList();
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("addmembro")) {
            return Bukkit.getOnlinePlayers().stream().map(Player::getName)
                    .filter(s -> s.toLowerCase(Locale.ROOT).startsWith(args[2].toLowerCase(Locale.ROOT))).collect(Collectors.toList());
        }
        // The roles offered leave out DONO, which addmembro refuses; the typed prefix is
        // uppercased before matching.
        if (args.length == 4 && args[0].equalsIgnoreCase("addmembro")) {
            return List.of("MEMBRO", "GERENTE", "CO_DONO").stream().filter(s -> s.startsWith(args[3].toUpperCase(Locale.ROOT))).toList();
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("setting")) {
            // Setting keys come from the settings section of settings.yml and are sorted; a
            // missing section gives no suggestions.
            var section = plugin.getConfigService().get("settings.yml").getConfigurationSection("settings");
            if (section == null) return List.of();
            return section.getKeys(false).stream().filter(s -> s.startsWith(args[2].toLowerCase(Locale.ROOT))).sorted().toList();
        }
        if (args.length == 4 && args[0].equalsIgnoreCase("setting")) {
            return List.of("true", "false").stream().filter(s -> s.startsWith(args[3].toLowerCase(Locale.ROOT))).toList();
        }
        return List.of();
    }

    /**
     * True for pilhas.admin, or for any node mapped from a name in subs.
     */
    private boolean hasAnyAdminPermission(CommandSender sender) {
        if (sender.hasPermission("pilhas.admin")) {
            return true;
        }
        return subs.stream()
                .map(this::normalizeSubcommand)
                .anyMatch(sub -> {
                    String permission = subcommandPermission(sub);
                    return permission != null && sender.hasPermission(permission);
                });
    }

    /**
     * status and cancelar work only with exactly two arguments. Otherwise a world name and two
     * chunk coordinates start a migration, and non-integer coordinates are caught and answered
     * with the usage text.
     */
    private void migrateTerrain(CommandSender sender, String[] args) {
        if (args.length == 2 && args[1].equalsIgnoreCase("status")) {
            sender.sendMessage(TextUtil.color("&bMigração: &f" + plugin.getLegacyTerrainMigrationService().status()));
            return;
        }
        if (args.length == 2 && args[1].equalsIgnoreCase("cancelar")) {
            plugin.getLegacyTerrainMigrationService().cancel("Migração cancelada pelo administrador.");
            return;
        }
        if (args.length < 4) {
            usage(sender, "/ilhasadmin migrarterreno <mundo> <chunkX> <chunkZ> | status | cancelar");
            return;
        }
        World world = Bukkit.getWorld(args[1]);
        if (world == null) {
            sender.sendMessage(TextUtil.color("&cMundo não encontrado."));
            return;
        }
        try {
            plugin.getLegacyTerrainMigrationService().start(sender, world, Integer.parseInt(args[2]), Integer.parseInt(args[3]));
        } catch (NumberFormatException exception) {
            usage(sender, "/ilhasadmin migrarterreno <mundo> <chunkX> <chunkZ>");
        }
    }

    /**
     * Queues, cancels or reports a recount for the island found from a player name.
     */
    private void recount(CommandSender sender, String[] args) {
        if (args.length < 2) {
            usage(sender, "/ilhasadmin recount <jogador|ilha> | cancel <jogador|ilha> | status <jogador|ilha>");
            return;
        }
        String action = args[1].toLowerCase(Locale.ROOT);
        // cancel and status take the target in the third argument; any other word is taken as the
        // target itself, so 'recount Steve' queues a recount for Steve's island.
        int targetIndex = action.equals("cancel") || action.equals("status") ? 2 : 1;
        if (args.length <= targetIndex) {
            usage(sender, "/ilhasadmin recount " + action + " <jogador|ilha>");
            return;
        }
        find(args[targetIndex]).ifPresentOrElse(island -> {
            // Cancel stops both the limit recount and the block score recount, but only the limit
            // service's result chooses the message.
            if (action.equals("cancel")) {
                boolean cancelled = plugin.getIslandLimitService().cancelRecount(island);
                plugin.getBlockScoreService().cancelRecount(island);
                sender.sendMessage(TextUtil.color(cancelled ? "&aRecontagem cancelada." : "&eNão havia recontagem ativa."));
            } else if (action.equals("status")) {
                sender.sendMessage(TextUtil.color("&bRecontagem: &f" + plugin.getIslandLimitService().recountStatus(island)));
            } else {
                // Queues recounts in both the limit service and the block score service.
                plugin.getIslandLimitService().queueRecount(island);
                plugin.getBlockScoreService().queueRecount(island);
                sender.sendMessage(TextUtil.color("&aRecontagem paginada adicionada à fila."));
            }
        }, () -> plugin.getLanguageService().send(sender, "island.not_found"));
    }

    /**
     * pilhas.admin grants every subcommand. Otherwise the mapped node is required, and a
     * subcommand with no node is denied.
     */
    private boolean hasSubcommandPermission(CommandSender sender, String subcommand) {
        if (sender.hasPermission("pilhas.admin")) {
            return true;
        }
        String permission = subcommandPermission(subcommand);
        return permission != null && sender.hasPermission(permission);
    }

    /**
     * Normalizes again so callers may pass raw input. Some nodes cover several subcommands, for
     * example pilhas.admin.tp for tp, setvisit and delvisit, and pilhas.admin.area for limpararea
     * and migrarterreno.
     */
    private String subcommandPermission(String subcommand) {
        return switch (normalizeSubcommand(subcommand)) {
            case "reload" -> "pilhas.admin.reload";
            case "criar" -> "pilhas.admin.create";
            case "deletar" -> "pilhas.admin.delete";
            case "forcedelete" -> "pilhas.admin.forcedelete";
            case "resetar" -> "pilhas.admin.reset";
            case "setresetspawn" -> "pilhas.admin.setspawn";
            case "tp", "setvisit", "delvisit" -> "pilhas.admin.tp";
            case "menu", "editar" -> "pilhas.admin.menu";
            case "pet" -> "pilhas.admin.pet";
            case "temporada" -> "pilhas.admin.season";
            case "evento" -> "pilhas.admin.event";
            case "invasao" -> "pilhas.admin.invasion";
            case "setlevel" -> "pilhas.admin.level";
            case "addxp", "removexp", "setxp" -> "pilhas.admin.xp";
            case "setupgrade", "resetupgrade", "resetupgrades" -> "pilhas.admin.upgrade";
            case "completarmissao", "resetarmissao", "progressomissao", "resetarmissoes" -> "pilhas.admin.mission";
            case "setborda", "setborder" -> "pilhas.admin.border";
            case "setting", "settings", "nome" -> "pilhas.admin.settings";
            case "info" -> "pilhas.admin.info";
            case "top" -> "pilhas.admin.recalculate";
            case "debug", "afk" -> "pilhas.admin.debug";
            case "banco" -> "pilhas.admin.bank";
            case "lock", "unlock" -> "pilhas.admin.lock";
            case "resetlimit" -> "pilhas.admin.resetlimit";
            case "setcargo" -> "pilhas.admin.roles";
            case "removemembro", "addmembro" -> "pilhas.admin.members";
            case "transferir" -> "pilhas.admin.transfer";
            case "schematic" -> "pilhas.admin.schematic";
            case "limpararea" -> "pilhas.admin.area";
            case "warps", "delwarp" -> "pilhas.admin.warps";
            case "biome", "applybiome" -> "pilhas.admin.biome";
            case "unlockdimension", "lockdimension", "generatedimension", "resetdimension", "tpdimen" ->
                    "pilhas.admin.dimension";
            case "reputacao" -> "pilhas.admin.reputation";
            case "diagnostico", "metricas", "operacoes", "feedback" -> "pilhas.admin.diagnostics";
            case "migrarterreno" -> "pilhas.admin.area";
            case "recount" -> "pilhas.admin.recalculate";
            case "mercadopontos", "mercadorevisao" -> "pilhas.admin.market";
            default -> null;
        };
    }

    /**
     * Null becomes an empty string, which maps to no permission node. Accented Portuguese forms
     * and darborda are folded to one key, and everything else is lowercased with Locale.ROOT, so
     * the result does not depend on the server locale.
     */
    private String normalizeSubcommand(String subcommand) {
        if (subcommand == null) return "";
        return switch (subcommand.toLowerCase(Locale.ROOT)) {
            case "completarmissão" -> "completarmissao";
            case "resetarmissão" -> "resetarmissao";
            case "progressomissão" -> "progressomissao";
            case "resetarmissões" -> "resetarmissoes";
            case "darborda" -> "setborda";
            default -> subcommand.toLowerCase(Locale.ROOT);
        };
    }

    /**
     * Action that numericIslandAction applies to the found island with the parsed value.
     */
    @FunctionalInterface
    private interface IslandValueAction {
        void apply(Island island, double value);
    }

    /**
     * Snapshot of one mission for one player: progress, the completed flag and a copy of the
     * unique positions.
     */
    private record MissionState(long progress, boolean completed, Set<String> positions) {}
    /**
     * Snapshot of all mission data on the island, both island-wide and per player, which
     * resetarmissoes restores if its save fails.
     */
    private record AllMissionState(Map<String, Long> progress, Set<String> completed, Map<UUID, Map<String, Long>> playerProgress,
                                   Map<UUID, Set<String>> playerCompleted, Map<String, Set<String>> positions,
                                   Map<UUID, Map<String, Set<String>>> playerPositions) {}
}
