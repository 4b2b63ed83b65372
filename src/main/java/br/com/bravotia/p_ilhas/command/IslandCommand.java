/*
 * Handles the /ilha player command and its tab completion. onCommand rejects non-players, checks
 * the base node, marks the player active, and then routes on the lowercased first argument. Most
 * branches check their own permission node and then call a plugin service or menu, or one of the
 * private helpers. The helpers first load the player's island through require and stop early when
 * it is absent or not ready. Helpers that change an island in memory save it straight away and put
 * the old value back if the save fails. onTabComplete uses the same subcommand words to build its
 * suggestions.
 */
package br.com.bravotia.p_ilhas.command;

import br.com.bravotia.p_ilhas.P_Ilhas;
import br.com.bravotia.p_ilhas.ability.AbilityDefinition;
import br.com.bravotia.p_ilhas.border.BorderType;
import br.com.bravotia.p_ilhas.island.Island;
import br.com.bravotia.p_ilhas.island.IslandDimension;
import br.com.bravotia.p_ilhas.island.IslandMember;
import br.com.bravotia.p_ilhas.island.IslandPermission;
import br.com.bravotia.p_ilhas.island.IslandRole;
import br.com.bravotia.p_ilhas.market.MarketCommand;
import br.com.bravotia.p_ilhas.permission.ManageAction;
import br.com.bravotia.p_ilhas.schematic.SchematicType;
import br.com.bravotia.p_ilhas.season.SeasonCommand;
import br.com.bravotia.p_ilhas.upgrade.Upgrade;
import br.com.bravotia.p_ilhas.util.LocationData;
import br.com.bravotia.p_ilhas.util.NumberUtil;
import br.com.bravotia.p_ilhas.util.TextUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Acts as both executor and tab completer. It keeps no per-player state of its own; islands,
 * coops, AFK times and pending transfers are all read from plugin services on each call.
 */
public class IslandCommand implements CommandExecutor, TabCompleter {
    /**
     * Used only for first-argument tab completion, never for dispatch, so a word the switch
     * accepts appears as a suggestion only if it is also listed here.
     */
    private static final List<String> SUBS = List.of("criar", "deletar", "resetar", "home", "sethome", "spawn", "visitar", "visitas", "membros", "convidar", "aceitar", "recusar", "expulsar", "sair", "cargo", "transferir", "missoes", "upgrades", "upgrade", "habilidades", "habilidade", "skills", "borda", "bordas", "banco", "depositar", "sacar", "config", "top", "nivel", "info", "setwarp", "delwarp", "warp", "warps", "setvisit", "delvisit", "sairvisita", "coop", "descoop", "coops", "biomas", "dimensoes", "dimensões", "nether", "end", "mundo", "normal", "reputacao", "reputação", "vizinhas", "vizinhos", "mercado", "pet", "temporada", "eventos", "invasao", "trofeus", "historico", "reportar", "afk", "ajuda");

    private final P_Ilhas plugin;
    private final MarketCommand marketCommand;
    private final SeasonCommand seasonCommand;

    /**
     * The market and season sub-handlers are created once here and reused for every command and
     * completion call.
     */
    public IslandCommand(P_Ilhas plugin) {
        this.plugin = plugin;
        this.marketCommand = new MarketCommand(plugin);
        this.seasonCommand = new SeasonCommand(plugin);
    }

    /**
     * Returns true on every path, including denials and bad input, so Bukkit never prints the
     * command's usage text. Each outcome is reported through the language service or direct
     * messages instead.
     */
    @Override public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) { sender.sendMessage("Apenas jogadores."); return true; }
        // This base check returns before markActive, so a player without pilhas.use is not
        // recorded as active by running the command.
        if (!player.hasPermission("pilhas.use")) { plugin.getLanguageService().send(player, "general.no_permission"); return true; }
        // Activity is marked before dispatch, so any subcommand, including unknown ones, counts.
        // "afk" reports the status as it stood before this mark.
        Map<String, String> afkStatus = Map.of("status", String.valueOf(plugin.getAfkService().isAfk(player)), "time", String.valueOf(plugin.getAfkService().afkSeconds(player)));
        plugin.getAfkService().markActive(player);
        // A bare /ilha opens the main menu and skips the switch.
        if (args.length == 0) { plugin.getMenuService().openMain(player); return true; }
        // Lowercasing with Locale.ROOT keeps matching independent of the server locale. Accented
        // aliases such as "reputação" still match because lowercasing keeps the accents.
        String sub = args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            // A second argument goes to createIsland as the schematic id; without it the create
            // menu opens so the player can choose.
            case "criar" -> { if (!requirePermission(player, "pilhas.create")) return true; if (args.length >= 2) plugin.getIslandManager().createIsland(player, args[1]); else plugin.getMenuService().openCreate(player); }
            // deleteIsland receives true only when the second argument is "confirmar" in any case;
            // "/ilha deletar" and "/ilha deletar sim" both pass false.
            case "deletar" -> { if (!requirePermission(player, "pilhas.delete")) return true; plugin.getIslandManager().deleteIsland(player, args.length >= 2 && args[1].equalsIgnoreCase("confirmar")); }
            // The schematic id is read only from the third argument. For example, "/ilha resetar
            // confirmar x" passes (true, "x"), while "/ilha resetar x" passes (false, null).
            case "resetar" -> { if (!requirePermission(player, "pilhas.reset")) return true; String schematicId = args.length >= 3 ? args[2] : null; plugin.getIslandManager().resetIsland(player, args.length >= 2 && args[1].equalsIgnoreCase("confirmar"), schematicId); }
            case "home" -> { if (!requirePermission(player, "pilhas.home")) return true; home(player); }
            case "sethome" -> { if (!requirePermission(player, "pilhas.sethome")) return true; setHome(player); }
            // The island border is removed before the teleport. When no reset spawn is configured,
            // the border is still removed but the player stays in place and gets no message.
            case "spawn" -> { if (!requirePermission(player, "pilhas.spawn")) return true; plugin.getBorderService().removeBorder(player); Location spawn = plugin.getIslandManager().getConfiguredResetSpawn(); if (spawn != null) player.teleport(spawn); }
            case "visitar" -> { if (!requirePermission(player, "pilhas.visit")) return true; if (args.length < 2) usage(player, "/ilha visitar <jogador>"); else plugin.getIslandManager().visitIsland(player, args[1]); }
            case "visitas" -> { if (!requirePermission(player, "pilhas.visit")) return true; plugin.getMenuService().openVisits(player); }
            // With a name, the island is looked up by its owner's name. Without one, the island
            // the player stands on takes precedence over the player's own island. The error key
            // tells the two cases apart.
            case "reputacao", "reputação" -> {
                if (!requirePermission(player, "pilhas.reputation")) return true;
                Island target;
                if (args.length >= 2) {
                    target = plugin.getIslandManager().findIslandByOwnerName(args[1]).orElse(null);
                } else {
                    Island current = plugin.getIslandManager().getIslandAt(player.getLocation()).orElse(null);
                    target = current != null ? current : plugin.getIslandManager().getIslandByPlayer(player.getUniqueId()).orElse(null);
                }
                if (target == null) {
                    plugin.getLanguageService().send(player, args.length >= 2 ? "island.not_found" : "island.no_island");
                } else {
                    plugin.getMenuService().openReputation(player, target);
                }
            }
            case "vizinhas", "vizinhos" -> { if (!requirePermission(player, "pilhas.neighbors")) return true; plugin.getMenuService().openNeighbors(player); }
            // The whole argument array, including "mercado" itself, goes to MarketCommand, and no
            // node is checked at this level.
            case "mercado", "market" -> marketCommand.handle(player, args);
            case "membros" -> { if (!requirePermission(player, "pilhas.members")) return true; plugin.getMenuService().openMembers(player); }
            case "convidar" -> { if (!requirePermission(player, "pilhas.invite")) return true; if (args.length < 2) usage(player, "/ilha convidar <jogador>"); else invite(player, args[1]); }
            case "coop" -> { if (!requirePermission(player, "pilhas.coop")) return true; if (args.length < 2) usage(player, "/ilha coop <jogador>"); else coop(player, args[1]); }
            case "descoop" -> { if (!requirePermission(player, "pilhas.descoop")) return true; if (args.length < 2) usage(player, "/ilha descoop <jogador>"); else descoop(player, args[1]); }
            case "coops" -> { if (!requirePermission(player, "pilhas.coops")) return true; coops(player); }
            // Accepting and refusing invites check no node here; the island manager acts on the
            // player's pending invite.
            case "aceitar" -> plugin.getIslandManager().acceptInvite(player);
            case "recusar" -> plugin.getIslandManager().denyInvite(player);
            case "expulsar" -> { if (!requirePermission(player, "pilhas.kick")) return true; if (args.length < 2) usage(player, "/ilha expulsar <jogador>"); else kick(player, args[1]); }
            // Leaving checks no node, so any member can always try to leave.
            case "sair" -> leave(player);
            case "cargo" -> { if (!requirePermission(player, "pilhas.role")) return true; if (args.length < 3) usage(player, "/ilha cargo <jogador> <cargo>"); else role(player, args[1], args[2]); }
            // "confirmar" as the second argument always runs the second step of a transfer and is
            // never treated as a player name. Any other name starts a new transfer request.
            case "transferir" -> { if (!requirePermission(player, "pilhas.transfer")) return true; if (args.length >= 2 && args[1].equalsIgnoreCase("confirmar")) confirmTransfer(player); else if (args.length >= 2) transfer(player, args[1]); else usage(player, "/ilha transferir <jogador>"); }
            case "missoes", "missões" -> { if (!requirePermission(player, "pilhas.missions")) return true; plugin.getMenuService().openMissions(player); }
            case "upgrades" -> { if (!requirePermission(player, "pilhas.upgrades")) return true; plugin.getMenuService().openUpgrades(player); }
            // Only the exact form "alternar <id>" toggles an ability; every other argument shape
            // opens the abilities menu.
            case "habilidades", "habilidade", "skills" -> { if (!requirePermission(player, "pilhas.abilities")) return true; if (args.length >= 3 && args[1].equalsIgnoreCase("alternar")) plugin.getAbilityService().toggle(player, args[2]); else plugin.getMenuService().openAbilities(player); }
            case "upgrade" -> { if (!requirePermission(player, "pilhas.upgrades")) return true; if (args.length < 2) plugin.getMenuService().openUpgrades(player); else buyUpgrade(player, args[1]); }
            // "selecionar <id>" picks a border; anything else, including "selecionar" without an
            // id, shows the current border.
            case "borda" -> { if (!requirePermission(player, "pilhas.border")) return true; if (args.length >= 3 && args[1].equalsIgnoreCase("selecionar")) selectBorder(player, args[2]); else showBorder(player); }
            case "bordas" -> { if (!requirePermission(player, "pilhas.border")) return true; plugin.getMenuService().openBorders(player); }
            case "biomas" -> { if (!requirePermission(player, "pilhas.biome")) return true; plugin.getMenuService().openBiomes(player); }
            // Opening the dimensions menu checks no node; the dimension teleports below rely on
            // require and DimensionService.
            case "dimensoes", "dimensões" -> { plugin.getMenuService().openDimensions(player); }
            case "nether" -> teleportDimension(player, IslandDimension.NETHER);
            case "end", "fim" -> teleportDimension(player, IslandDimension.END);
            case "mundo", "normal", "overworld" -> teleportDimension(player, IslandDimension.OVERWORLD);
            case "banco" -> { if (!requirePermission(player, "pilhas.bank")) return true; plugin.getMenuService().openBank(player); }
            case "depositar" -> { if (!requirePermission(player, "pilhas.bank")) return true; if (args.length < 2) usage(player, "/ilha depositar <valor|all>"); else deposit(player, args[1]); }
            case "sacar" -> { if (!requirePermission(player, "pilhas.bank")) return true; if (args.length < 2) usage(player, "/ilha sacar <valor|all>"); else withdraw(player, args[1]); }
            case "config" -> { if (!requirePermission(player, "pilhas.settings")) return true; plugin.getMenuService().openSettings(player); }
            // The pet service gets the raw argument array and does its own parsing and checks.
            case "pet" -> plugin.getPetService().handleCommand(player, args);
            // The season branches differ only in their permission node. Each passes the lowercased
            // alias to the same handler, which uses it to tell which view was asked for.
            case "temporada", "temporadas", "season" -> { if (!requirePermission(player, "pilhas.seasons")) return true; seasonCommand.handlePlayer(player, sub, args); }
            case "eventos", "evento" -> { if (!requirePermission(player, "pilhas.seasons.events")) return true; seasonCommand.handlePlayer(player, sub, args); }
            case "invasao", "invasão" -> { if (!requirePermission(player, "pilhas.seasons.invasion")) return true; seasonCommand.handlePlayer(player, sub, args); }
            case "trofeus", "troféus" -> { if (!requirePermission(player, "pilhas.seasons.trophies")) return true; seasonCommand.handlePlayer(player, sub, args); }
            case "historico", "histórico" -> { if (!requirePermission(player, "pilhas.seasons.history")) return true; seasonCommand.handlePlayer(player, sub, args); }
            // The message joins every argument after the first with single spaces, so
            // ["reportar","bug","no","menu"] becomes "bug no menu". submit signals its outcome
            // through the returned string: "TOO_SHORT", "COOLDOWN", null for failure, or otherwise
            // the id of the stored report, which is shown to the player.
            case "reportar" -> { if (!requirePermission(player, "pilhas.feedback")) return true; if (args.length < 2) { usage(player, "/ilha reportar <mensagem>"); return true; } String message = String.join(" ", Arrays.copyOfRange(args, 1, args.length)); String result = plugin.getFeedbackService().submit(player, message); if ("TOO_SHORT".equals(result)) plugin.getLanguageService().send(player, "feedback.too_short"); else if ("COOLDOWN".equals(result)) plugin.getLanguageService().send(player, "feedback.cooldown"); else if (result == null) plugin.getLanguageService().send(player, "feedback.failed"); else plugin.getLanguageService().send(player, "feedback.sent", Map.of("id", result)); }
            case "top" -> { if (!requirePermission(player, "pilhas.top")) return true; plugin.getMenuService().openTop(player); }
            // Showing the level checks no node beyond pilhas.use; the island still has to exist
            // and be ready.
            case "nivel" -> level(player);
            case "info" -> { if (!requirePermission(player, "pilhas.info")) return true; info(player); }
            case "setwarp" -> { if (!requirePermission(player, "pilhas.warp")) return true; if (args.length < 2) usage(player, "/ilha setwarp <nome>"); else setWarp(player, args[1]); }
            case "delwarp" -> { if (!requirePermission(player, "pilhas.warp")) return true; if (args.length < 2) usage(player, "/ilha delwarp <nome>"); else deleteWarp(player, args[1]); }
            case "warp" -> { if (!requirePermission(player, "pilhas.warp")) return true; if (args.length < 2) usage(player, "/ilha warp <nome>"); else warp(player, args[1]); }
            case "warps" -> { if (!requirePermission(player, "pilhas.warp")) return true; plugin.getMenuService().openWarps(player); }
            case "setvisit" -> { if (!requirePermission(player, "pilhas.visit")) return true; setVisit(player); }
            case "delvisit" -> { if (!requirePermission(player, "pilhas.visit")) return true; deleteVisit(player); }
            // Leaving a visit sends the player to the spawn of the first world in the server's
            // world list, after removing the island border shown to them.
            case "sairvisita" -> { if (!requirePermission(player, "pilhas.visit")) return true; plugin.getBorderService().removeBorder(player); player.teleport(Bukkit.getWorlds().getFirst().getSpawnLocation()); }
            case "afk" -> plugin.getLanguageService().send(player, "afk.status", afkStatus);
            // Any unknown subcommand falls through to the help text rather than an error.
            default -> help(player);
        }
        return true;
    }

    /**
     * Sends the denial message itself, so callers only have to return when this yields false.
     */
    private boolean requirePermission(Player player, String permission) {
        if (player.hasPermission(permission)) return true;
        plugin.getLanguageService().send(player, "general.no_permission");
        return false;
    }

    /**
     * Wraps the syntax hint into the general.use message through its "usage" placeholder.
     */
    private void usage(Player player, String usage) { plugin.getLanguageService().send(player, "general.use", Map.of("usage", usage)); }
    /**
     * Returns the player's island only when it exists and isReady. It sends island.no_island or
     * island.busy otherwise and returns null, and every caller stops on null.
     */
    private Island require(Player player) { Island island = plugin.getIslandManager().getIslandByPlayer(player.getUniqueId()).orElse(null); if (island == null) { plugin.getLanguageService().send(player, "island.no_island"); return null; } if (!island.isReady()) { plugin.getLanguageService().send(player, "island.busy"); return null; } return island; }

    /**
     * Does nothing at all, without a message, when the stored home has no usable location. The
     * border is applied after the teleport so it matches the island the player just arrived on.
     */
    private void home(Player player) { Island island = require(player); if (island == null || island.getHome().toLocation() == null) return; player.teleport(island.getHome().toLocation()); plugin.getBorderService().applyBorder(player, island); }
    /**
     * The new home has to lie inside the island bounds. If saveIslandCritical fails, the previous
     * home is restored so the island in memory matches what is stored.
     */
    private void setHome(Player player) { Island island = require(player); if (island == null) return; if (!plugin.getIslandManager().can(player, island, IslandPermission.SET_HOME)) { plugin.getLanguageService().send(player, "island.no_permission_island"); return; } if (!island.contains(player.getLocation())) { plugin.getLanguageService().send(player, "island.outside_border"); return; } LocationData previousHome = island.getHome(); island.setHome(LocationData.from(player.getLocation())); if (!plugin.getIslandManager().saveIslandCritical(island)) { island.setHome(previousHome); plugin.getLanguageService().send(player, "island.storage_error"); return; } plugin.getLanguageService().send(player, "island.sethome"); }
    /**
     * An online player with the exact name is preferred. An offline player is invited only when
     * members.allow_offline_invites is true in the main config and that name has joined the server
     * before; otherwise the inviter is told the player is offline.
     */
    private void invite(Player player, String name) { Player target = Bukkit.getPlayerExact(name); if (target == null) { if (!plugin.getConfig().getBoolean("members.allow_offline_invites", false)) { plugin.getLanguageService().send(player, "general.player_offline"); return; } OfflinePlayer offlineTarget = Bukkit.getOfflinePlayer(name); if (!offlineTarget.hasPlayedBefore()) { plugin.getLanguageService().send(player, "general.player_offline"); return; } plugin.getIslandManager().invite(player, offlineTarget); return; } plugin.getIslandManager().invite(player, target); }
    /**
     * Only those allowed to manage coops on their island may add one. The offline and online
     * branches run the same checks for self, existing member and existing coop, but only the
     * online target is sent a message and a sound.
     */
    private void coop(Player player, String name) {
        Island island = require(player);
        if (island == null) return;
        if (!plugin.getIslandPermissionService().canManageIsland(player, island, ManageAction.MANAGE_COOP)) {
            plugin.getLanguageService().send(player, "coop.owner_only");
            plugin.getSoundService().playConfiguredSound(player, "sounds.error");
            return;
        }
        Player target = Bukkit.getPlayerExact(name);
        if (target == null) {
            // Offline coops are controlled by coop.yml through the config service, while invites
            // read their offline switch from the main config.
            if (!plugin.getConfigService().get("coop.yml").getBoolean("coop.allow_offline", false)) {
                plugin.getLanguageService().send(player, "general.player_offline");
                return;
            }
            OfflinePlayer offline = Bukkit.getOfflinePlayer(name);
            if (!offline.hasPlayedBefore()) {
                plugin.getLanguageService().send(player, "general.player_offline");
                return;
            }
            if (offline.getUniqueId().equals(player.getUniqueId())) { plugin.getLanguageService().send(player, "coop.self"); return; }
            if (island.isMember(offline.getUniqueId())) { plugin.getLanguageService().send(player, "coop.already_member"); return; }
            if (plugin.getCoopService().isCoop(island, offline.getUniqueId())) { plugin.getLanguageService().send(player, "coop.already_coop"); return; }
            plugin.getCoopService().addCoop(island, player.getUniqueId(), offline.getUniqueId());
            // The stored name of an offline player can be null, so the typed name is shown in its
            // place.
            plugin.getLanguageService().send(player, "coop.added", Map.of("player", offline.getName() == null ? name : offline.getName()));
            plugin.getSoundService().playConfiguredSound(player, "sounds.coop_added");
            return;
        }
        if (target.getUniqueId().equals(player.getUniqueId())) { plugin.getLanguageService().send(player, "coop.self"); return; }
        if (island.isMember(target.getUniqueId())) { plugin.getLanguageService().send(player, "coop.already_member"); return; }
        if (plugin.getCoopService().isCoop(island, target.getUniqueId())) { plugin.getLanguageService().send(player, "coop.already_coop"); return; }
        plugin.getCoopService().addCoop(island, player.getUniqueId(), target.getUniqueId());
        plugin.getLanguageService().send(player, "coop.added", Map.of("player", target.getName()));
        plugin.getLanguageService().send(target, "coop.received", Map.of("player", player.getName(), "island", island.getName()));
        plugin.getSoundService().playConfiguredSound(player, "sounds.coop_added");
        plugin.getSoundService().playConfiguredSound(target, "sounds.coop_added");
    }
    /**
     * Removal works whether the target is online or not. removeCoop returning false, for instance
     * when the name was never a coop, is reported as not found.
     */
    private void descoop(Player player, String name) {
        Island island = require(player);
        if (island == null) return;
        if (!plugin.getIslandPermissionService().canManageIsland(player, island, ManageAction.MANAGE_COOP)) {
            plugin.getLanguageService().send(player, "coop.owner_only");
            plugin.getSoundService().playConfiguredSound(player, "sounds.error");
            return;
        }
        Player target = Bukkit.getPlayerExact(name);
        // For a player who is offline, the OfflinePlayer is resolved by name, so removal depends
        // on that name mapping to the same UUID that was stored as a coop.
        OfflinePlayer offlineTarget = target == null ? Bukkit.getOfflinePlayer(name) : target;
        if (offlineTarget == null || !plugin.getCoopService().removeCoop(island, offlineTarget.getUniqueId())) {
            plugin.getLanguageService().send(player, "coop.not_found");
            return;
        }
        plugin.getLanguageService().send(player, "coop.removed", Map.of("player", offlineTarget.getName() == null ? name : offlineTarget.getName()));
        // The online target is also sent coop.removed, with their own name as the placeholder.
        if (target != null) plugin.getLanguageService().send(target, "coop.removed", Map.of("player", target.getName()));
        plugin.getSoundService().playConfiguredSound(player, "sounds.coop_removed");
    }
    /**
     * Lists the island's coops by name and falls back to the UUID text when no name is known. An
     * empty list is shown as "-".
     */
    private void coops(Player player) {
        Island island = require(player);
        if (island == null) return;
        List<String> names = new ArrayList<>();
        for (UUID uuid : plugin.getCoopService().getCoops(island)) {
            OfflinePlayer offline = Bukkit.getOfflinePlayer(uuid);
            names.add(offline.getName() == null ? uuid.toString() : offline.getName());
        }
        plugin.getLanguageService().send(player, "coop.list", Map.of("players", names.isEmpty() ? "-" : String.join(", ", names)));
    }
    /**
     * Needs the KICK island permission. The target is the first member whose name matches in any
     * case, and the owner can never be picked. The actor's role weight must be strictly greater
     * than the target's, so two members with the same role cannot kick each other. removeMember
     * returning false is reported as a storage error.
     */
    private void kick(Player player, String name) { Island island = require(player); if (island == null) return; if (!plugin.getIslandManager().can(player, island, IslandPermission.KICK)) { plugin.getLanguageService().send(player, "island.no_permission_island"); return; } IslandMember target = island.getMembers().values().stream().filter(member -> member.getName().equalsIgnoreCase(name)).findFirst().orElse(null); if (target == null || target.getRole() == IslandRole.DONO) { plugin.getLanguageService().send(player, "members.not_found"); return; } if (island.getRole(player.getUniqueId()).weight() <= target.getRole().weight()) { plugin.getLanguageService().send(player, "members.cant_manage"); return; } if (!plugin.getIslandManager().removeMember(island, target.getUuid())) { plugin.getLanguageService().send(player, "island.storage_error"); return; } plugin.getLanguageService().send(player, "members.kicked", Map.of("player", target.getName())); }
    /**
     * The owner is refused here and has to transfer or delete the island instead. Only a false
     * result from leaveIsland counts as a storage error.
     */
    private void leave(Player player) { Island island = require(player); if (island == null) return; if (island.getOwner().equals(player.getUniqueId())) { plugin.getLanguageService().send(player, "members.owner_leave"); return; } if (!plugin.getIslandManager().leaveIsland(player)) { plugin.getLanguageService().send(player, "island.storage_error"); return; } plugin.getLanguageService().send(player, "members.left"); }
    /**
     * Only DONO and CO_DONO may change roles, and DONO or COOP can never be assigned. The actor's
     * weight must exceed both the target's current role and the new role, so a CO_DONO cannot
     * raise anyone to CO_DONO. A failed save puts the previous role back.
     */
    private void role(Player player, String name, String roleName) { Island island = require(player); if (island == null) return; IslandRole actorRole = island.getRole(player.getUniqueId()); if (actorRole != IslandRole.DONO && actorRole != IslandRole.CO_DONO) { plugin.getLanguageService().send(player, "island.no_permission_island"); return; } IslandRole newRole = IslandRole.parse(roleName, null); if (newRole == null || newRole == IslandRole.DONO || newRole == IslandRole.COOP) { plugin.getLanguageService().send(player, "members.invalid_role"); return; } IslandMember target = island.getMembers().values().stream().filter(member -> member.getName().equalsIgnoreCase(name)).findFirst().orElse(null); if (target == null || target.getRole() == IslandRole.DONO) { plugin.getLanguageService().send(player, "members.not_found"); return; } if (actorRole.weight() <= target.getRole().weight() || actorRole.weight() <= newRole.weight()) { plugin.getLanguageService().send(player, "members.cant_manage"); return; } IslandRole previousRole = target.getRole(); target.setRole(newRole); if (!plugin.getIslandManager().saveIslandCritical(island)) { target.setRole(previousRole); plugin.getLanguageService().send(player, "island.storage_error"); return; } plugin.getLanguageService().send(player, "members.role_changed", Map.of("player", target.getName(), "role", newRole.name())); }
    /**
     * The island is loaded directly rather than through require, so a busy island does not block
     * this step. Open market orders block a transfer only while a market service exists.
     * prepareTransfer returning false is shown as member not found.
     */
    private void transfer(Player player, String name) {
        Island island = plugin.getIslandManager().getIslandByPlayer(player.getUniqueId()).orElse(null);
        if (island != null && plugin.getMarketService() != null && plugin.getMarketService().hasBlockingOrders(island)) {
            plugin.getLanguageService().send(player, "members.transfer_market_blocked");
            return;
        }
        if (!plugin.getIslandManager().prepareTransfer(player, name)) { plugin.getLanguageService().send(player, "members.not_found"); return; }
        plugin.getLanguageService().send(player, "members.transfer_confirm");
    }
    /**
     * The market check runs again at confirmation, so orders created between the two steps still
     * block the transfer. A false result from confirmTransfer means there is no pending transfer
     * to complete.
     */
    private void confirmTransfer(Player player) {
        Island island = plugin.getIslandManager().getIslandByPlayer(player.getUniqueId()).orElse(null);
        if (island != null && plugin.getMarketService() != null && plugin.getMarketService().hasBlockingOrders(island)) {
            plugin.getLanguageService().send(player, "members.transfer_market_blocked");
            return;
        }
        if (!plugin.getIslandManager().confirmTransfer(player)) { plugin.getLanguageService().send(player, "members.transfer_missing"); return; }
        plugin.getLanguageService().send(player, "members.transferred");
    }
    private void buyUpgrade(Player player, String id) { Island island = require(player); if (island != null) plugin.getUpgradeService().buy(player, island, id); }
    private void showBorder(Player player) { Island island = require(player); if (island != null) plugin.getBorderService().show(player, island); }
    private void selectBorder(Player player, String borderId) { Island island = require(player); if (island == null) return; if (plugin.getBorderService().select(player, island, borderId)) plugin.getLanguageService().send(player, "border.selected"); else plugin.getLanguageService().send(player, "border.no_permission"); }
    /**
     * "all" deposits the player's whole economy balance. Any other text is parsed with -1 as the
     * fallback, so "abc", "0" or "-5" all fail isPositive and get bank.invalid_amount. Balance
     * checks are left to BankService.
     */
    private void deposit(Player player, String rawValue) { Island island = require(player); if (island == null) return; double value = rawValue.equalsIgnoreCase("all") ? plugin.getEconomyService().balance(player, island) : NumberUtil.parseDouble(rawValue, -1); if (!NumberUtil.isPositive(value)) { plugin.getLanguageService().send(player, "bank.invalid_amount"); return; } plugin.getBankService().deposit(player, island, value); }
    /**
     * "all" withdraws the island's full bank balance. An empty bank gives 0, which is rejected as
     * an invalid amount.
     */
    private void withdraw(Player player, String rawValue) { Island island = require(player); if (island == null) return; double value = rawValue.equalsIgnoreCase("all") ? island.getBank() : NumberUtil.parseDouble(rawValue, -1); if (!NumberUtil.isPositive(value)) { plugin.getLanguageService().send(player, "bank.invalid_amount"); return; } plugin.getBankService().withdraw(player, island, value); }
    private void level(Player player) { Island island = require(player); if (island == null) return; plugin.getLanguageService().send(player, "island.level", Map.of("level", String.valueOf(island.getLevel()), "xp", String.valueOf(island.getXp()))); }
    /**
     * These lines are fixed Portuguese text with colour codes and do not go through the language
     * service. The reset, member and warp limits come from IslandManager and UpgradeService.
     */
    private void info(Player player) { Island island = require(player); if (island == null) return; player.sendMessage(TextUtil.color("&bIlha: &f" + island.getName())); player.sendMessage(TextUtil.color("&bDono: &f" + island.getOwnerName())); player.sendMessage(TextUtil.color("&bStatus: &f" + island.getStatus().name())); player.sendMessage(TextUtil.color("&bNível: &f" + island.getLevel())); player.sendMessage(TextUtil.color("&bBorda: &f" + island.getBorderSize())); player.sendMessage(TextUtil.color("&bBanco: &f" + TextUtil.money(island.getBank()))); player.sendMessage(TextUtil.color("&bResets: &f" + island.getResetsUsed() + "/" + plugin.getIslandManager().resetLimit(player, island))); player.sendMessage(TextUtil.color("&bMembros: &f" + island.getMembers().size() + "/" + plugin.getUpgradeService().memberLimit(island))); player.sendMessage(TextUtil.color("&bWarps: &f" + island.getWarps().size() + "/" + plugin.getUpgradeService().warpLimit(island))); }
    private void setWarp(Player player, String warpName) {
        Island island = require(player);
        if (island == null) return;
        // The name is checked before the permission and location checks, so a malformed name is
        // reported first.
        String normalized = normalizeWarpName(warpName);
        if (normalized == null) { plugin.getLanguageService().send(player, "warps.invalid_name"); return; }
        if (!plugin.getIslandManager().can(player, island, IslandPermission.SET_WARP)) { plugin.getLanguageService().send(player, "island.no_permission_island"); return; }
        if (!island.contains(player.getLocation())) { plugin.getLanguageService().send(player, "warps.invalid_location"); return; }
        // The limit applies only to new names. With a limit of 3 and 3 warps, setting an existing
        // name overwrites it, while a fourth name is refused.
        if (island.getWarps().size() >= plugin.getUpgradeService().warpLimit(island) && !island.getWarps().containsKey(normalized)) { plugin.getLanguageService().send(player, "warps.limit"); return; }
        if (!plugin.getIslandManager().setWarp(player, normalized)) { plugin.getLanguageService().send(player, "island.storage_error"); return; }
        plugin.getLanguageService().send(player, "warps.created", Map.of("warp", normalized));
    }
    private void deleteWarp(Player player, String warpName) {
        Island island = require(player);
        if (island == null) return;
        if (!plugin.getIslandManager().can(player, island, IslandPermission.DELETE_WARP)) { plugin.getLanguageService().send(player, "island.no_permission_island"); return; }
        // The name is only lowercased here, with no pattern check. Stored keys come from
        // normalizeWarpName, so a name outside that pattern simply reports not found.
        String normalized = warpName.toLowerCase(Locale.ROOT);
        if (!island.getWarps().containsKey(normalized)) { plugin.getLanguageService().send(player, "warps.not_found"); return; }
        if (!plugin.getIslandManager().deleteWarp(island, normalized)) { plugin.getLanguageService().send(player, "island.storage_error"); return; }
        plugin.getLanguageService().send(player, "warps.deleted", Map.of("warp", warpName.toLowerCase(Locale.ROOT)));
    }
    /**
     * The raw typed name goes to findWarp. On success the border is applied after the teleport,
     * the same way home does it.
     */
    private void warp(Player player, String warpName) { Island island = require(player); if (island == null) return; plugin.getIslandManager().findWarp(island, warpName).ifPresentOrElse(location -> { player.teleport(location); plugin.getBorderService().applyBorder(player, island); }, () -> plugin.getLanguageService().send(player, "warps.not_found")); }
    /**
     * Setting the public visit point uses the SET_WARP island permission and the same
     * inside-the-island rule as warps.
     */
    private void setVisit(Player player) {
        Island island = require(player);
        if (island == null) return;
        if (!plugin.getIslandManager().can(player, island, IslandPermission.SET_WARP)) { plugin.getLanguageService().send(player, "island.no_permission_island"); return; }
        if (!island.contains(player.getLocation())) { plugin.getLanguageService().send(player, "warps.invalid_location"); return; }
        if (!plugin.getIslandManager().setVisitWarp(player)) { plugin.getLanguageService().send(player, "island.storage_error"); return; }
        plugin.getLanguageService().send(player, "visits.visit_set");
    }
    /**
     * Clearing the visit point uses the DELETE_WARP island permission and does not first check
     * that a point exists.
     */
    private void deleteVisit(Player player) {
        Island island = require(player);
        if (island == null) return;
        if (!plugin.getIslandManager().can(player, island, IslandPermission.DELETE_WARP)) { plugin.getLanguageService().send(player, "island.no_permission_island"); return; }
        if (!plugin.getIslandManager().clearVisitWarp(island)) { plugin.getLanguageService().send(player, "island.storage_error"); return; }
        plugin.getLanguageService().send(player, "visits.visit_removed");
    }

    /**
     * Returns the lowercased name only when it is 1 to 16 characters of a-z, 0-9, underscore or
     * hyphen, and null otherwise. For example, "Farm_1" becomes "farm_1", while "my warp" and a
     * 17-character name give null.
     */
    private String normalizeWarpName(String name) { String normalized = name.toLowerCase(Locale.ROOT); if (!normalized.matches("[a-z0-9_-]{1,16}")) return null; return normalized; }
    /**
     * Fixed help text with colour codes, shown for any unknown subcommand.
     */
    private void help(Player player) { player.sendMessage(TextUtil.color("&b/ilha &7- abre o menu")); player.sendMessage(TextUtil.color("&b/ilha criar [schematic] &7- cria sua ilha")); player.sendMessage(TextUtil.color("&b/ilha home | sethome &7- teleporte principal")); player.sendMessage(TextUtil.color("&b/ilha convidar | aceitar | recusar &7- membros")); player.sendMessage(TextUtil.color("&b/ilha coop | descoop | coops &7- coop temporario")); player.sendMessage(TextUtil.color("&b/ilha setwarp | warp | warps &7- gerencia warps")); player.sendMessage(TextUtil.color("&b/ilha setvisit | delvisit | sairvisita &7- visitas públicas")); player.sendMessage(TextUtil.color("&b/ilha missoes | upgrades | habilidades | top &7- progresso")); player.sendMessage(TextUtil.color("&b/ilha reputacao [jogador] | vizinhas &7- comunidade")); player.sendMessage(TextUtil.color("&b/ilha mercado &7- contratos comerciais entre ilhas")); player.sendMessage(TextUtil.color("&b/ilha temporada | eventos | invasao | trofeus | historico &7- competicoes sazonais")); player.sendMessage(TextUtil.color("&b/ilha biomas | dimensoes | nether | end &7- mundos da ilha")); player.sendMessage(TextUtil.color("&b/ilha pet [menu|aparencia|status|seguir|ficar|alternar|chamar|visual|recriar|alimentos|nome] &7- cuida do pet")); player.sendMessage(TextUtil.color("&b/ilha reportar <mensagem> &7- envia feedback do beta")); }
    /**
     * require ensures the island exists and is ready before DimensionService picks the destination
     * in the chosen dimension.
     */
    private void teleportDimension(Player player, IslandDimension dimension) { Island island = require(player); if (island == null) return; plugin.getDimensionService().teleport(player, island, dimension); }

    /**
     * The checks run in order and the first match wins, and an empty list is returned when none
     * apply. The typed prefixes are lowercased, so the candidate ids are expected to be lowercase.
     */
    @Override public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // The first word is completed by prefix against SUBS, in SUBS order.
        if (args.length == 1) return SUBS.stream().filter(sub -> sub.startsWith(args[0].toLowerCase(Locale.ROOT))).toList();
        if (args.length == 2 && args[0].equalsIgnoreCase("upgrade")) return plugin.getUpgradeService().all().stream().map(Upgrade::id).filter(id -> id.startsWith(args[1].toLowerCase(Locale.ROOT))).toList();
        if (args.length == 2 && List.of("habilidades", "habilidade", "skills").contains(args[0].toLowerCase(Locale.ROOT))) return List.of("alternar").stream().filter(value -> value.startsWith(args[1].toLowerCase(Locale.ROOT))).toList();
        if (args.length == 3 && List.of("habilidades", "habilidade", "skills").contains(args[0].toLowerCase(Locale.ROOT)) && args[1].equalsIgnoreCase("alternar")) return plugin.getAbilityService().definitions().stream().map(AbilityDefinition::id).filter(id -> id.startsWith(args[2].toLowerCase(Locale.ROOT))).toList();
        // The pet, season and market completers get the full argument array for any depth from the
        // second word on.
        if (args.length >= 2 && args[0].equalsIgnoreCase("pet")) return plugin.getPetService().tabComplete(args);
        if (args.length >= 2 && List.of("temporada", "temporadas", "season", "eventos", "evento", "invasao", "invasão", "trofeus", "troféus", "historico", "histórico").contains(args[0].toLowerCase(Locale.ROOT))) return seasonCommand.tabPlayer(args[0], args);
        // A non-player sender is passed to the market completer as null.
        if (args.length >= 2 && (args[0].equalsIgnoreCase("mercado") || args[0].equalsIgnoreCase("market"))) return marketCommand.tabComplete(sender instanceof Player player ? player : null, args);
        if (args.length == 2 && args[0].equalsIgnoreCase("criar")) return plugin.getSchematicService().getTypes().stream().map(SchematicType::id).filter(id -> id.startsWith(args[1].toLowerCase(Locale.ROOT))).toList();
        if (args.length == 2 && List.of("convidar", "visitar", "expulsar", "transferir", "cargo", "coop", "descoop").contains(args[0].toLowerCase(Locale.ROOT))) {
            // A mutable list is collected here because "confirmar" may be added to it for
            // transfers.
            List<String> names = Bukkit.getOnlinePlayers().stream().map(Player::getName).filter(name -> name.toLowerCase(Locale.ROOT).startsWith(args[1].toLowerCase(Locale.ROOT))).collect(Collectors.toList());
            if (args[0].equalsIgnoreCase("transferir") && "confirmar".startsWith(args[1].toLowerCase(Locale.ROOT))) names.add("confirmar");
            return names;
        }
        if (args.length == 2 && List.of("reputacao", "reputação").contains(args[0].toLowerCase(Locale.ROOT))) {
            // Suggests the owner names of every island, whether the owner is online or not, sorted
            // without regard to case.
            return plugin.getIslandManager().getIslands().stream().map(Island::getOwnerName).filter(name -> name.toLowerCase(Locale.ROOT).startsWith(args[1].toLowerCase(Locale.ROOT))).sorted(String.CASE_INSENSITIVE_ORDER).toList();
        }
        // Warp names are suggested only to players, taken from their own island's keys, which are
        // stored lowercase.
        if (args.length == 2 && List.of("warp", "delwarp").contains(args[0].toLowerCase(Locale.ROOT)) && sender instanceof Player player) {
            Island island = plugin.getIslandManager().getIslandByPlayer(player.getUniqueId()).orElse(null);
            if (island == null) return List.of();
            return island.getWarps().keySet().stream().filter(name -> name.startsWith(args[1].toLowerCase(Locale.ROOT))).sorted().toList();
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("borda") && "selecionar".startsWith(args[1].toLowerCase(Locale.ROOT))) return List.of("selecionar");
        if (args.length == 3 && args[0].equalsIgnoreCase("borda") && args[1].equalsIgnoreCase("selecionar")) return plugin.getBorderService().all().stream().map(BorderType::id).filter(id -> id.startsWith(args[2].toLowerCase(Locale.ROOT))).toList();
        // Suggests the enum role names other than DONO and COOP, in upper case and in declaration
        // order, matching the typed prefix in any case.
        if (args.length == 3 && args[0].equalsIgnoreCase("cargo")) return Arrays.stream(IslandRole.values()).map(Enum::name).filter(name -> !name.equals("DONO") && !name.equals("COOP")).filter(name -> name.toLowerCase(Locale.ROOT).startsWith(args[2].toLowerCase(Locale.ROOT))).toList();
        // Deleting or resetting suggests only the "confirmar" keyword.
        if (args.length == 2 && (args[0].equalsIgnoreCase("deletar") || args[0].equalsIgnoreCase("resetar"))) return List.of("confirmar").stream().filter(value -> value.startsWith(args[1].toLowerCase(Locale.ROOT))).toList();
        return List.of();
    }
}
