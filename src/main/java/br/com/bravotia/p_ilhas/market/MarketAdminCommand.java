/*
 * Handles the administrative market command through two roots chosen by the first argument.
 * "mercadorevisao" leads to review actions on orders, and any other first argument leads to
 * reputation actions on a player account. In both roots the second argument picks the action,
 * later arguments carry the target and values, and missing or unknown input falls back to a usage
 * line or the matching help block. Changes go to the market service, which returns futures; their
 * callbacks render the outcome through language keys, using the code-to-key lookup in result for
 * review actions. tabComplete suggests values for the same argument positions that handle reads.
 */
package br.com.bravotia.p_ilhas.market;

import br.com.bravotia.p_ilhas.P_Ilhas;
import br.com.bravotia.p_ilhas.util.NumberUtil;
import br.com.bravotia.p_ilhas.util.TextUtil;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class MarketAdminCommand {
    private final P_Ilhas plugin;

    public MarketAdminCommand(P_Ilhas plugin) {
        this.plugin = plugin;
    }

    /**
     * The first argument is only compared against the review root; any other value, whatever it
     * is, selects the reputation root.
     */
    public void handle(CommandSender sender, String[] args) {
        if (args.length == 0) {
            help(sender, false);
            return;
        }

        if (args[0].equalsIgnoreCase("mercadorevisao")) {
            review(sender, args);
            return;
        }

        reputationRoot(sender, args);
    }

    private void reputationRoot(CommandSender sender, String[] args) {
        if (args.length < 2) {
            help(sender, false);
            return;
        }
        // Lower-casing with Locale.ROOT makes the alias match case-insensitive regardless of the
        // server's default locale.
        String action = args[1].toLowerCase(Locale.ROOT);
        switch (action) {
            case "ver", "info" -> info(sender, args);
            // Give, remove and set aliases all land here with the raw alias string; the service
            // receives it unchanged and decides how the amount applies.
            case "dar", "add", "adicionar", "remover", "remove", "definir", "set" -> reputation(sender, args, action);
            default -> help(sender, false);
        }
    }

    private void review(CommandSender sender, String[] args) {
        if (args.length < 2) {
            help(sender, true);
            return;
        }
        String action = args[1].toLowerCase(Locale.ROOT);
        switch (action) {
            case "ver", "info" -> reviewInfo(sender, args);
            case "resolver" -> reviewResolve(sender, args);
            default -> help(sender, true);
        }
    }

    private void info(CommandSender sender, String[] args) {
        if (args.length < 3) {
            plugin.getLanguageService().send(sender, "market.admin.usage_info");
            return;
        }
        // The target is resolved by name through Bukkit, and the account is read by the resulting
        // UUID, so the info shows whatever the service holds for that id.
        OfflinePlayer target = Bukkit.getOfflinePlayer(args[2]);
        MarketAccount account = plugin.getMarketService().account(target.getUniqueId());
        plugin.getLanguageService().send(sender, "market.admin.info", Map.of(
                "player", safeName(target),
                "reputation", String.valueOf(account.reputation()),
                "debt", TextUtil.money(account.debt()),
                "sales", String.valueOf(account.completedSales()),
                "purchases", String.valueOf(account.completedPurchases())
        ));
    }

    private void reputation(CommandSender sender, String[] args, String action) {
        if (args.length < 4) {
            plugin.getLanguageService().send(sender, "market.admin.usage_reputation");
            return;
        }
        OfflinePlayer target = Bukkit.getOfflinePlayer(args[2]);
        // Integer.MIN_VALUE doubles as the parse-failure fallback, so an input of exactly that
        // value is rejected along with text that isn't a number.
        int amount = NumberUtil.parseInt(args[3], Integer.MIN_VALUE);
        if (amount == Integer.MIN_VALUE) {
            plugin.getLanguageService().send(sender, "market.admin.invalid_points");
            return;
        }
        // A thrown error, a missing result and an unsuccessful result all produce the same failure
        // message. On success the account is read again so the message shows the reputation as
        // stored after the adjustment.
        plugin.getMarketService().adjustReputation(target.getUniqueId(), action, amount).whenComplete((result, error) -> {
            if (error != null || result == null || !result.success()) {
                // The placeholder code is "storage" when no result object exists; otherwise it
                // carries the service's failure code.
                plugin.getLanguageService().send(sender, "market.admin.update_failed", Map.of("code", result == null ? "storage" : result.code()));
                return;
            }
            MarketAccount account = plugin.getMarketService().account(target.getUniqueId());
            plugin.getLanguageService().send(sender, "market.admin.updated", Map.of(
                    "player", safeName(target),
                    "reputation", String.valueOf(account.reputation())
            ));
        });
    }

    private void reviewInfo(CommandSender sender, String[] args) {
        if (args.length < 3) {
            plugin.getLanguageService().send(sender, "market.admin.review_usage_info");
            return;
        }
        // Text that can't be parsed becomes -1 and goes through the same lookup; any id without a
        // matching order ends in order_unavailable before anything asynchronous starts.
        long id = NumberUtil.parseLong(args[2], -1L);
        MarketOrder order = plugin.getMarketService().order(id).orElse(null);
        if (order == null) {
            result(sender, MarketActionResult.fail("order_unavailable"));
            return;
        }
        // The order is captured synchronously, while its payment state arrives through the future;
        // the message combines both. A failed or empty payment lookup is reported as a storage
        // failure.
        plugin.getMarketService().paymentState(id).whenComplete((paymentState, error) -> {
            if (error != null || paymentState == null) {
                result(sender, MarketActionResult.fail("storage"));
                return;
            }

            // Status and payment labels come from language keys built from the lower-cased enum
            // constant names, so each constant needs an entry under market.status_name or
            // market.payment_state.
            String status = plugin.getLanguageService().get("market.status_name." + order.status().name().toLowerCase(Locale.ROOT));
            String payment = plugin.getLanguageService().get("market.payment_state." + paymentState.name().toLowerCase(Locale.ROOT));
            // Map.ofEntries is used because the nine placeholders exceed the ten-pair limit of
            // Map.of. Map.ofEntries rejects null values, which is why the seller name is replaced
            // by "-" when it is absent.
            plugin.getLanguageService().send(sender, "market.admin.review_info", Map.ofEntries(
                    Map.entry("id", String.valueOf(order.id())),
                    Map.entry("status", status),
                    Map.entry("payment", payment),
                    Map.entry("buyer", order.buyerName()),
                    Map.entry("seller", order.sellerName() == null ? "-" : order.sellerName()),
                    Map.entry("item", order.itemLabel()),
                    Map.entry("collected", String.valueOf(order.collected())),
                    Map.entry("amount", String.valueOf(order.amount())),
                    Map.entry("price", TextUtil.money(order.totalPrice()))
            ));
            // The warning line always follows the details in a successful lookup and is never sent
            // when the lookup fails.
            plugin.getLanguageService().send(sender, "market.admin.review_warning");
        });
    }

    private void reviewResolve(CommandSender sender, String[] args) {
        if (args.length < 4) {
            plugin.getLanguageService().send(sender, "market.admin.review_usage_resolve");
            return;
        }
        long id = NumberUtil.parseLong(args[2], -1L);
        String mode = args[3].toLowerCase(Locale.ROOT);
        CompletableFuture<MarketActionResult> future;

        // Retry takes no extra argument. Paid needs a fifth argument with the amount that was
        // withdrawn.
        if (mode.equals("repetir") || mode.equals("retry")) {
            future = plugin.getMarketService().resolveReviewForRetry(id);
        } else if (mode.equals("pago") || mode.equals("paid")) {
            if (args.length < 5) {
                plugin.getLanguageService().send(sender, "market.admin.review_usage_resolve");
                return;
            }
            // Text that can't be parsed reaches the service as NaN instead of being rejected here.
            double withdrawn = NumberUtil.parseDouble(args[4], Double.NaN);
            future = plugin.getMarketService().resolveReviewAsPaid(id, withdrawn);
        } else {
            plugin.getLanguageService().send(sender, "market.admin.review_usage_resolve");
            return;
        }

        // Both modes share this completion: an exception or a null value is shown as a storage
        // failure, and anything else is rendered through result.
        future.whenComplete((value, error) -> result(sender, error == null && value != null ? value : MarketActionResult.fail("storage")));
    }

    /**
     * args includes the token being typed, so length 2 means the action is being entered.
     * Suggestions offer only one alias per action, while handle also accepts the others.
     */
    public List<String> tabComplete(String[] args) {
        if (args.length == 0) {
            return List.of();
        }
        if (args[0].equalsIgnoreCase("mercadorevisao")) {
            if (args.length == 2) {
                return starts(List.of("ver", "resolver"), args[1]);
            }
            if (args.length == 3) {
                // Third-position suggestions in the review root are the ids of orders the service
                // currently holds for review.
                return starts(plugin.getMarketService().reviewOrders().stream().map(order -> String.valueOf(order.id())).toList(), args[2]);
            }
            // The mode list is offered only under resolver; the ver branch takes no fourth
            // argument.
            if (args.length == 4 && args[1].equalsIgnoreCase("resolver")) {
                return starts(List.of("repetir", "pago"), args[3]);
            }
            return List.of();
        }
        if (args.length == 2) {
            return starts(List.of("ver", "dar", "remover", "definir"), args[1]);
        }
        if (args.length == 3) {
            // Player names are filtered by case-insensitive prefix and drawn from online players
            // only, although handle also resolves offline names.
            return Bukkit.getOnlinePlayers().stream()
                    .map(Player::getName)
                    .filter(name -> name.toLowerCase(Locale.ROOT).startsWith(args[2].toLowerCase(Locale.ROOT)))
                    .toList();
        }
        return List.of();
    }

    /**
     * Looks up market.result.<code> first and falls back to the generic success or failure key
     * when no such entry exists; for example, code order_unavailable uses
     * market.result.order_unavailable if it is defined. The id placeholder is "-" when the result
     * carries no order.
     */
    private void result(CommandSender sender, MarketActionResult result) {
        String path = "market.result." + result.code();
        if (!plugin.getLanguageService().has(path)) {
            path = result.success() ? "market.result.success" : "market.result.failure";
        }
        String id = result.order() == null ? "-" : String.valueOf(result.order().id());
        plugin.getLanguageService().send(sender, path, Map.of(
                "id", id,
                "amount", TextUtil.money(result.amount())
        ));
    }

    /**
     * A null input is treated as empty, and because every string starts with "", all values are
     * then returned.
     */
    private List<String> starts(List<String> values, String input) {
        String lower = input == null ? "" : input.toLowerCase(Locale.ROOT);
        return values.stream()
                .filter(value -> value.toLowerCase(Locale.ROOT).startsWith(lower))
                .toList();
    }

    /**
     * The review flag switches between the review help block and the reputation help block.
     */
    private void help(CommandSender sender, boolean review) {
        if (review) {
            plugin.getLanguageService().send(sender, "market.admin.help_review_info");
            plugin.getLanguageService().send(sender, "market.admin.help_review_retry");
            plugin.getLanguageService().send(sender, "market.admin.help_review_paid");
            return;
        }
        plugin.getLanguageService().send(sender, "market.admin.help_info");
        plugin.getLanguageService().send(sender, "market.admin.help_give");
        plugin.getLanguageService().send(sender, "market.admin.help_remove");
        plugin.getLanguageService().send(sender, "market.admin.help_set");
        plugin.getLanguageService().send(sender, "market.admin.help_mission");
    }

    /**
     * Falls back to the UUID string when Bukkit knows no name for the player, or the name is
     * blank, so messages always get a non-empty value.
     */
    private String safeName(OfflinePlayer player) {
        return player.getName() == null || player.getName().isBlank() ? player.getUniqueId().toString() : player.getName();
    }
}
