/*
 * Handles the player market command after checking the pilhas.market permission. The second
 * argument selects an action and defaults to the menu when it is absent. The player's island is
 * resolved once up front and passed, possibly null, to chest and order actions. Some actions open
 * menus, others call the market service and render the returned MarketActionResult through
 * language keys. The two result overloads cover immediate results and futures; the future form
 * stays silent if the plugin is disabled or the player is offline by the time it completes.
 */
package br.com.bravotia.p_ilhas.market;

import br.com.bravotia.p_ilhas.P_Ilhas;
import br.com.bravotia.p_ilhas.island.Island;
import br.com.bravotia.p_ilhas.util.NumberUtil;
import br.com.bravotia.p_ilhas.util.TextUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public final class MarketCommand {
    private final P_Ilhas plugin;

    public MarketCommand(P_Ilhas plugin) {
        this.plugin = plugin;
    }

    public void handle(Player player, String[] args) {
        if (!player.hasPermission("pilhas.market")) {
            plugin.getLanguageService().send(player, "general.no_permission");
            return;
        }

        // Null when the player belongs to no island; it is passed on unchanged, and status treats
        // it as having no linked chest.
        Island island = plugin.getIslandManager().getIslandByPlayer(player.getUniqueId()).orElse(null);
        // args[0] is not read here; the action sits in args[1], and with no second argument the
        // menu opens.
        String action = args.length >= 2 ? args[1].toLowerCase(Locale.ROOT) : "menu";

        switch (action) {
            case "menu", "abrir" -> plugin.getMenuService().openMarket(player);
            // Accented and unaccented spellings are both accepted, so players who type without
            // accents still reach the action.
            case "bau", "baú", "vincular" -> linkChest(player, island);
            case "desvincular", "removerbau", "removerbaú" -> result(player, plugin.getMarketService().unlinkChest(player, island));
            case "criar" -> createMaterial(player, island, args);
            case "criarmao", "criarmão", "mao", "mão" -> createHand(player, island, args);
            case "listar", "pedidos" -> plugin.getMenuService().openMarketOrders(player);
            case "aceitar" -> openAcceptMenu(player, args);
            case "cancelar" -> cancel(player, args);
            case "meus", "contratos" -> plugin.getMenuService().openMarketMyOrders(player);
            case "historico", "histórico" -> plugin.getMenuService().openMarketHistory(player);
            // The processed message is sent right away, without waiting for any outcome of the
            // processing call.
            case "coletar", "processar" -> {
                plugin.getMarketService().processPlayerOrders(player.getUniqueId());
                send(player, "market.processed");
            }
            case "regularizar", "pagar" -> result(player, plugin.getMarketService().regularize(player));
            case "status", "pontos", "reputacao", "reputação" -> status(player, island);
            default -> help(player);
        }
    }

    private void linkChest(Player player, Island island) {
        // Targets the block within six blocks along the line of sight; when nothing is in range
        // Bukkit yields null, which is passed on as is.
        Block block = player.getTargetBlockExact(6);
        result(player, plugin.getMarketService().linkChest(player, island, block));
    }

    private void createMaterial(Player player, Island island, String[] args) {
        // Expected form is criar <material> <amount> <price>, so five tokens are needed including
        // the root and the action.
        if (args.length < 5) {
            send(player, "market.usage.create_material");
            return;
        }
        ItemStack item = plugin.getMarketService().materialTemplate(args[2]);
        // Invalid numbers become -1 and go into createOrder as they are, so amount and price are
        // checked only inside the service.
        int amount = NumberUtil.parseInt(args[3], -1);
        double price = NumberUtil.parseDouble(args[4], -1.0D);
        result(player, plugin.getMarketService().createOrder(player, island, item, amount, price));
    }

    private void createHand(Player player, Island island, String[] args) {
        if (args.length < 4) {
            send(player, "market.usage.create_hand");
            return;
        }
        // The main-hand stack serves as the item template, so amount and price sit one position
        // earlier than in createMaterial.
        ItemStack hand = player.getInventory().getItemInMainHand();
        int amount = NumberUtil.parseInt(args[2], -1);
        double price = NumberUtil.parseDouble(args[3], -1.0D);
        result(player, plugin.getMarketService().createOrder(player, island, hand, amount, price));
    }

    private void openAcceptMenu(Player player, String[] args) {
        if (args.length < 3) {
            send(player, "market.usage.accept");
            return;
        }
        // An unparsable id reaches the menu as -1.
        plugin.getMenuService().openMarketOrder(player, NumberUtil.parseLong(args[2], -1L));
    }

    private void cancel(Player player, String[] args) {
        if (args.length < 3) {
            send(player, "market.usage.cancel");
            return;
        }
        result(player, plugin.getMarketService().cancelOrder(player, NumberUtil.parseLong(args[2], -1L)));
    }

    /**
     * Builds the profile between two separators from the account, the island's chest link, the
     * access check, the economy balance and the count of blocking orders.
     */
    private void status(Player player, Island island) {
        MarketService service = plugin.getMarketService();
        MarketAccount account = service.account(player.getUniqueId());
        // Without an island, linked stays false instead of looking up a chest link.
        boolean linked = island != null && service.chestLink(island.getId()).isPresent();
        boolean allowed = service.canAccess(player.getUniqueId());
        send(player, "market.separator");
        send(player, "market.profile.title");
        send(player, "market.profile.reputation", Map.of(
                "reputation", String.valueOf(account.reputation()),
                "minimum", String.valueOf(service.minimumReputation())
        ));
        send(player, "market.profile.debt", Map.of("debt", TextUtil.money(account.debt())));
        send(player, "market.profile.vault", Map.of("balance", TextUtil.money(plugin.getEconomyService().balance(player))));
        send(player, "market.profile.sales", Map.of("count", String.valueOf(account.completedSales())));
        send(player, "market.profile.purchases", Map.of("count", String.valueOf(account.completedPurchases())));
        send(player, "market.profile.defaults", Map.of("count", String.valueOf(account.defaultsCount())));
        send(player, "market.profile.active", Map.of("count", String.valueOf(service.blockingOrders(player.getUniqueId()))));
        send(player, "market.profile.chest", Map.of("state", text(linked ? "market.common.yes" : "market.common.no")));
        send(player, "market.profile.access", Map.of("state", text(allowed ? "market.common.allowed" : "market.common.blocked")));
        send(player, "market.separator");
    }

    private void result(Player player, MarketActionResult result) {
        String path = "market.result." + result.code();
        if (!plugin.getLanguageService().has(path)) {
            path = result.success() ? "market.result.success" : "market.result.failure";
        }
        String id = result.order() == null ? "-" : String.valueOf(result.order().id());
        send(player, path, Map.of(
                "id", id,
                "amount", TextUtil.money(result.amount())
        ));
    }

    /**
     * Fires when the future completes. The enabled and online checks come first, so no message is
     * sent to a player who has left or after the plugin shuts down.
     */
    private void result(Player player, CompletableFuture<MarketActionResult> future) {
        future.whenComplete((value, error) -> {
            if (!plugin.isEnabled() || !player.isOnline()) {
                return;
            }
            if (error != null || value == null) {
                result(player, MarketActionResult.fail("storage"));
                return;
            }
            result(player, value);
        });
    }

    private void help(Player player) {
        send(player, "market.separator");
        send(player, "market.help.title");
        // Expects language entries market.help.line_1 through market.help.line_7; the count of
        // lines is fixed at seven here.
        for (int line = 1; line <= 7; line++) {
            send(player, "market.help.line_" + line);
        }
        send(player, "market.separator");
    }

    /**
     * The player may be null; cancel suggestions then stay empty, while accept suggestions list
     * all open orders regardless.
     */
    public List<String> tabComplete(Player player, String[] args) {
        if (args.length == 2) {
            return starts(List.of("menu", "status", "bau", "desvincular", "criar", "criarmao", "listar", "aceitar", "cancelar", "meus", "historico", "coletar", "regularizar"), args[1]);
        }
        if (args.length == 3 && args[1].equalsIgnoreCase("criar")) {
            // Every non-air Material name is a candidate, and starts caps the suggestions at 100
            // to keep the list short.
            return starts(Arrays.stream(Material.values())
                    .filter(material -> !material.isAir())
                    .map(Enum::name)
                    .toList(), args[2]);
        }
        if (args.length == 3 && (args[1].equalsIgnoreCase("aceitar") || args[1].equalsIgnoreCase("cancelar"))) {
            List<String> ids = new ArrayList<>();
            if (args[1].equalsIgnoreCase("aceitar")) {
                plugin.getMarketService().openOrders().forEach(order -> ids.add(String.valueOf(order.id())));
            } else if (player != null) {
                plugin.getMarketService().activeOrders(player.getUniqueId()).forEach(order -> ids.add(String.valueOf(order.id())));
            }
            return starts(ids, args[2]);
        }
        return List.of();
    }

    /**
     * Case-insensitive prefix match; a null input matches everything, and the limit returns at
     * most the first 100 matches in list order.
     */
    private List<String> starts(List<String> values, String input) {
        String lower = input == null ? "" : input.toLowerCase(Locale.ROOT);
        return values.stream()
                .filter(value -> value.toLowerCase(Locale.ROOT).startsWith(lower))
                .limit(100)
                .toList();
    }

    private void send(Player player, String path) {
        plugin.getLanguageService().send(player, path);
    }

    private void send(Player player, String path, Map<String, String> placeholders) {
        plugin.getLanguageService().send(player, path, placeholders);
    }

    private String text(String path) {
        return plugin.getLanguageService().get(path);
    }
}
