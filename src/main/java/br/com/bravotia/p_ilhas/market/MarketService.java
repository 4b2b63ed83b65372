/*
 * Runs a contract market between islands. A buyer posts an order for an item at a total price, and
 * another island owner accepts it. Scheduled cycles then move items from the seller's linked chest
 * into escrow, settle payment through the economy service and deliver the items into the buyer's
 * linked chest. Accounts, chest links and live orders sit in concurrent maps that load() fills
 * from MarketRepository, and each change is written through the repository with the maps following
 * its result. Repository work runs on the storage service's executor, while chest, player and
 * economy calls are routed to the main thread through withChest, callMainThread and runMainThread.
 * ordersInFlight keeps each order to one queued task at a time, and failed writes either roll back
 * the chest and order or move the order to REVIEW.
 */
package br.com.bravotia.p_ilhas.market;

import br.com.bravotia.p_ilhas.P_Ilhas;
import br.com.bravotia.p_ilhas.island.Island;
import br.com.bravotia.p_ilhas.util.LocationData;
import br.com.bravotia.p_ilhas.util.TextUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Chest;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public final class MarketService {

    private final P_Ilhas plugin;
    private final MarketRepository repository;
    /**
     * Market accounts keyed by player UUID. account() creates an empty entry on first lookup, so
     * any player who is queried gets an entry here.
     */
    private final Map<UUID, MarketAccount> accounts = new ConcurrentHashMap<>();
    /**
     * At most one linked market chest per island, keyed by island id.
     */
    private final Map<UUID, MarketChestLink> chestLinks = new ConcurrentHashMap<>();
    /**
     * Reverse index from a block key to the island that linked it. It is derived from chestLinks,
     * so every change to chestLinks must be mirrored through indexChest and unindexChest.
     */
    private final Map<String, UUID> chestByBlock = new ConcurrentHashMap<>();
    /**
     * Keys of the form "worldUID:chunkX:chunkZ" for chunk loads already requested, so repeated
     * misses on an unloaded chest trigger only one load per chunk.
     */
    private final Set<String> pendingChestChunks = ConcurrentHashMap.newKeySet();
    /**
     * Live orders by id. Completed and cancelled orders are removed, and so is an order whose
     * chest rollback and second write both failed, which keeps it out of later cycles for this
     * session.
     */
    private final Map<Long, MarketOrder> orders = new ConcurrentHashMap<>();
    /**
     * Last history snapshot per player, written only by historyAsync and read by history.
     */
    private final Map<UUID, List<MarketOrder>> historyCache = new ConcurrentHashMap<>();
    /**
     * Ids of orders that currently have a task on the storage executor; queueOrder adds to it and
     * the task's completion removes from it.
     */
    private final Set<Long> ordersInFlight = ConcurrentHashMap.newKeySet();

    /**
     * Settings below are replaced on each reload() from market.yml.
     */
    private boolean enabled;
    private long cycleTicks;
    private int maxOrdersPerCycle;
    private int maxItemsPerOrderPerCycle;
    private int maxBuyerOrders;
    private int maxSellerOrders;
    private int maxItemAmount;
    private double minimumPrice;
    private double maximumPrice;
    private int minimumReputation;
    private int saleReputation;
    private int purchaseReputation;
    private int defaultPenalty;
    private boolean forceLoadChunks;
    private boolean announceOrderCreated;
    private boolean announceToCreator;

    public MarketService(P_Ilhas plugin) {
        this.plugin = plugin;
        this.repository = new MarketRepository(plugin);
    }

    /**
     * Settings are read first, then each map is replaced from the repository. The chest index is
     * rebuilt only after chestLinks is filled because it is derived from it. These repository
     * calls run on the calling thread.
     */
    public void load() {
        reload();
        accounts.clear();
        accounts.putAll(repository.loadAccounts());
        chestLinks.clear();
        chestLinks.putAll(repository.loadChestLinks());
        rebuildChestIndex();
        orders.clear();
        orders.putAll(repository.loadOrders());
        plugin.getLogger().info("Mercado entre ilhas carregado com " + orders.size() + " contrato(s) ativo(s).");
    }

    public void reload() {
        YamlConfiguration config = plugin.getConfigService().get("market.yml");
        enabled = config.getBoolean("enabled", true);
        // Seconds are converted to ticks with a floor of one second: 10 gives 200 ticks, and 0 or
        // a negative value gives max(20, …) = 20 ticks.
        cycleTicks = Math.max(20L, config.getLong("collection_interval_seconds", 10L) * 20L);
        maxOrdersPerCycle = Math.max(1, config.getInt("max_orders_per_cycle", 25));
        maxItemsPerOrderPerCycle = Math.max(1, config.getInt("max_items_per_order_per_cycle", 4096));
        maxBuyerOrders = Math.max(1, config.getInt("limits.max_orders_per_buyer", 5));
        maxSellerOrders = Math.max(1, config.getInt("limits.max_orders_per_seller", 5));
        maxItemAmount = Math.max(1, config.getInt("limits.max_item_amount", 1_000_000));
        // Prices are floored at one cent, so a configured 0 becomes 0.01.
        minimumPrice = Math.max(0.01D, config.getDouble("limits.minimum_total_price", 1.00D));
        // The maximum can never fall below the minimum: a minimum of 5 with a maximum of 2 gives a
        // range of exactly 5.
        maximumPrice = Math.max(minimumPrice, config.getDouble("limits.maximum_total_price", 1_000_000_000_000.00D));
        minimumReputation = config.getInt("reputation.minimum_to_access", 0);
        saleReputation = config.getInt("reputation.successful_sale", 5);
        purchaseReputation = config.getInt("reputation.successful_purchase", 1);
        // Only the penalty is clamped to zero or more; the two reputation rewards are used as
        // configured and may be negative.
        defaultPenalty = Math.max(0, config.getInt("reputation.insufficient_funds_penalty", 10));
        forceLoadChunks = config.getBoolean("chest.force_load_chunk_during_cycle", true);
        announceOrderCreated = config.getBoolean("announcements.order_created_enabled", true);
        announceToCreator = config.getBoolean("announcements.include_creator", true);
    }

    public boolean isEnabled() { return enabled; }
    public long cycleTicks() { return cycleTicks; }
    public int minimumReputation() { return minimumReputation; }
    /**
     * Creates and stores an empty account when none exists, so callers never receive null.
     */
    public MarketAccount account(UUID playerId) { return accounts.computeIfAbsent(playerId, MarketAccount::empty); }

    /**
     * Gives the same yes/no answer as accessFailure returning null, but without the reason.
     */
    public boolean canAccess(UUID playerId) {
        MarketAccount account = account(playerId);
        return enabled
                && plugin.getEconomyService().hasVault()
                && MarketMath.canAccess(account.debt(), account.reputation(), minimumReputation);
    }

    /**
     * Vault balance minus market debt, rounded to cents. For example, a balance of 150.456 and a
     * debt of 20 gives 130.456, so Math.round(13045.6) = 13046, which yields 130.46. A NaN or
     * infinite result yields 0.
     */
    public double effectiveBalance(UUID playerId) {
        OfflinePlayer player = Bukkit.getOfflinePlayer(playerId);
        double value = plugin.getEconomyService().balance(player) - account(playerId).debt();
        return Double.isFinite(value) ? Math.round(value * 100.0D) / 100.0D : 0.0D;
    }

    public Optional<MarketChestLink> chestLink(UUID islandId) {
        return Optional.ofNullable(chestLinks.get(islandId));
    }

    public Optional<MarketOrder> order(long id) {
        return Optional.ofNullable(orders.get(id));
    }

    /**
     * A match on the exact block key is checked first. The neighbour scan below only runs for
     * chest blocks, so other block types that are not indexed return false.
     */
    public boolean isLinkedBlock(Block block) {
        if (block == null || block.getWorld() == null) return false;
        String key = LocationData.from(block.getLocation()).keyBlock();
        if (chestByBlock.containsKey(key)) return true;
        if (!(block.getState() instanceof Chest candidate)) return false;
        // A double chest counts as linked when its other half is the indexed block.
        for (BlockFace face : horizontalFaces()) {
            Block neighbor = block.getRelative(face);
            if (chestByBlock.containsKey(LocationData.from(neighbor.getLocation()).keyBlock())
                    && neighbor.getState() instanceof Chest linked
                    && linked.getInventory().equals(candidate.getInventory())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The checks run in a fixed order (market available, chest targeted, ownership, location,
     * current link, blocking orders, other islands), and the first failure decides the reason
     * returned. Only a passing request reaches storage.
     */
    public CompletableFuture<MarketActionResult> linkChest(Player player, Island island, Block block) {
        if (!basicAvailable()) return completed(MarketActionResult.fail("unavailable"));
        if (player == null || island == null || block == null || !(block.getState() instanceof Chest)) {
            return completed(MarketActionResult.fail("look_chest"));
        }
        // Only the island owner may link, not other members.
        if (!island.getOwner().equals(player.getUniqueId())) return completed(MarketActionResult.fail("owner_only"));

        Island at = plugin.getIslandManager().getIslandAt(block.getLocation()).orElse(null);
        // The targeted half must lie inside this island. The next check also requires the other
        // half of a double chest to lie inside it.
        if (at == null || !at.getId().equals(island.getId())) return completed(MarketActionResult.fail("chest_outside"));
        if (!doubleChestInsideIsland(block, island)) return completed(MarketActionResult.fail("chest_outside"));

        MarketChestLink current = chestLinks.get(island.getId());
        // Relinking the chest already in use (either half of it) succeeds without a storage write.
        if (current != null && sameChest(current, block)) return completed(MarketActionResult.ok("chest_linked"));
        // While orders involve this island, replacing the chest is refused only if the current
        // chest can still be reached. An unloaded, missing or broken chest may be replaced, and
        // the warning below records that case.
        if (current != null && hasBlockingOrders(island)) {
            if (isChestAvailable(current)) return completed(MarketActionResult.fail("chest_in_use"));
        }
        if (linkedByAnotherIsland(block, island.getId())) return completed(MarketActionResult.fail("chest_already_linked"));

        MarketChestLink link = new MarketChestLink(island.getId(), player.getUniqueId(),
                LocationData.from(block.getLocation()), System.currentTimeMillis());
        // The link is written on the storage executor. The maps change only after the write
        // reports success.
        return onMain(plugin.getStorageService().submitMarket(() -> repository.saveChestLink(link))
                .thenApply(saved -> {
                    if (!saved) return MarketActionResult.fail("storage");
                    // The old link is unindexed before the new one is indexed. When there was no
                    // previous link, unindexChest(null) does nothing.
                    unindexChest(current);
                    chestLinks.put(island.getId(), link);
                    indexChest(link);
                    if (current != null && hasBlockingOrders(island)) {
                        plugin.getLogger().warning("Bau ausente do mercado da ilha " + island.getId()
                                + " foi recuperado por " + player.getName() + " durante contratos ativos.");
                    }
                    return MarketActionResult.ok("chest_linked");
                }));
    }

    /**
     * Unlinking is refused while any blocking order involves the island as buyer or seller. Unlike
     * linkChest, it does not check basicAvailable, so it also works while the market is disabled.
     */
    public CompletableFuture<MarketActionResult> unlinkChest(Player player, Island island) {
        if (island == null || player == null) return completed(MarketActionResult.fail("no_island"));
        if (!island.getOwner().equals(player.getUniqueId())) return completed(MarketActionResult.fail("owner_only"));
        if (hasBlockingOrders(island)) return completed(MarketActionResult.fail("chest_in_use"));
        return onMain(plugin.getStorageService().submitMarket(() -> repository.deleteChestLink(island.getId()))
                .thenApply(deleted -> {
                    if (!deleted) return MarketActionResult.fail("storage");
                    unindexChest(chestLinks.remove(island.getId()));
                    return MarketActionResult.ok("chest_unlinked");
                }));
    }

    /**
     * Deletes the stored link and its index entry without any owner, player or order checks, so
     * the caller decides whether removal is allowed.
     */
    public CompletableFuture<Boolean> clearChestLink(UUID islandId) {
        if (islandId == null) return CompletableFuture.completedFuture(false);
        return onMain(plugin.getStorageService().submitMarket(() -> repository.deleteChestLink(islandId))
                .thenApply(deleted -> {
                    if (!deleted) return false;
                    unindexChest(chestLinks.remove(islandId));
                    return true;
                }));
    }

    public CompletableFuture<MarketActionResult> createOrder(Player player, Island island, ItemStack template,
                                                             int amount, double totalPrice) {
        if (!basicAvailable()) return completed(MarketActionResult.fail("unavailable"));
        if (player == null || island == null) return completed(MarketActionResult.fail("no_island"));
        if (!island.getOwner().equals(player.getUniqueId())) return completed(MarketActionResult.fail("owner_only"));
        // A non-null reason from accessFailure (debt, reputation or market unavailable) is
        // returned as the failure key.
        String access = accessFailure(player.getUniqueId());
        if (access != null) return completed(MarketActionResult.fail(access));
        MarketChestLink buyerChest = chestLinks.get(island.getId());
        if (buyerChest == null) return completed(MarketActionResult.fail("chest_required"));
        if (template == null || template.getType().isAir()) return completed(MarketActionResult.fail("invalid_item"));
        if (amount <= 0 || amount > maxItemAmount) return completed(MarketActionResult.fail("invalid_amount"));
        // The buyer's chest must be reachable now, because delivery later goes into it.
        if (!isChestAvailable(buyerChest)) return completed(MarketActionResult.fail("chest_unavailable"));
        if (!Double.isFinite(totalPrice) || totalPrice < minimumPrice || totalPrice > maximumPrice) {
            return completed(MarketActionResult.fail("invalid_price"));
        }

        // The buyer limit counts blocking orders by player, while acceptOrder counts the seller
        // limit by island.
        long current = orders.values().stream()
                .filter(order -> order.buyerId().equals(player.getUniqueId()) && order.status().isBlocking()).count();
        if (current >= maxBuyerOrders) return completed(MarketActionResult.fail("buyer_limit"));

        // The template is cloned and reduced to one unit. The stored item data then describes a
        // single item and the caller's stack is left untouched.
        ItemStack normalized = template.clone();
        normalized.setAmount(1);
        String itemData;
        try {
            itemData = MarketItemCodec.encode(normalized);
        } catch (RuntimeException exception) {
            plugin.getLogger().log(Level.WARNING, "Falha ao serializar item para o mercado", exception);
            return completed(MarketActionResult.fail("invalid_item"));
        }
        String label = itemLabel(normalized);
        long now = System.currentTimeMillis();
        // A placeholder id of -1 is used until insertOrder returns the generated id. An id of zero
        // or less is treated as a failed insert.
        MarketOrder transientOrder = new MarketOrder(-1L, player.getUniqueId(), island.getId(), player.getName(),
                null, null, null, itemData, label, amount, 0, 0, 0, MarketMath.roundMoney(totalPrice),
                MarketOrderStatus.OPEN, now, now, 0L);
        return onMain(plugin.getStorageService().submitMarket(() -> repository.insertOrder(transientOrder))
                .thenApply(id -> {
                    if (id <= 0L) return MarketActionResult.fail("storage");
                    // The order is rebuilt with the real id before it enters the map, so the map
                    // never holds the -1 placeholder.
                    MarketOrder saved = new MarketOrder(id, transientOrder.buyerId(), transientOrder.buyerIslandId(),
                            transientOrder.buyerName(), null, null, null, itemData, label, amount, 0, 0, 0,
                            transientOrder.totalPrice(), MarketOrderStatus.OPEN, now, now, 0L);
                    orders.put(id, saved);
                    // The broadcast reads online players, so it is sent to the main thread.
                    runMainThread(() -> announceCreatedOrder(saved));
                    return MarketActionResult.ok("order_created", saved);
                }));
    }

    public CompletableFuture<MarketActionResult> acceptOrder(Player player, Island island, long id) {
        if (!basicAvailable()) return completed(MarketActionResult.fail("unavailable"));
        if (player == null || island == null) return completed(MarketActionResult.fail("no_island"));
        if (!island.getOwner().equals(player.getUniqueId())) return completed(MarketActionResult.fail("owner_only"));
        String access = accessFailure(player.getUniqueId());
        if (access != null) return completed(MarketActionResult.fail(access));
        MarketChestLink sellerChest = chestLinks.get(island.getId());
        if (sellerChest == null) return completed(MarketActionResult.fail("chest_required"));
        if (!isChestAvailable(sellerChest)) return completed(MarketActionResult.fail("chest_unavailable"));

        MarketOrder order = orders.get(id);
        if (order == null || order.status() != MarketOrderStatus.OPEN) {
            return completed(MarketActionResult.fail("order_unavailable"));
        }
        // Rejects the order if either the accepting island or the accepting player is the buyer's.
        if (order.buyerIslandId().equals(island.getId()) || order.buyerId().equals(player.getUniqueId())) {
            return completed(MarketActionResult.fail("own_order"));
        }
        // The buyer's chest must also be reachable at acceptance, so that items collected later
        // have somewhere to go.
        MarketChestLink buyerChest = chestLinks.get(order.buyerIslandId());
        if (buyerChest == null || !isChestAvailable(buyerChest)) {
            return completed(MarketActionResult.fail("buyer_chest_unavailable"));
        }
        // Counts blocking orders where this island is the seller, against maxSellerOrders.
        long active = orders.values().stream()
                .filter(current -> island.getId().equals(current.sellerIslandId()) && current.status().isBlocking())
                .count();
        if (active >= maxSellerOrders) return completed(MarketActionResult.fail("seller_limit"));

        // The acceptance is applied in memory before the write. If the write fails, restoreOpen is
        // called before the failure is reported.
        order.accept(player.getUniqueId(), island.getId(), player.getName());
        return onMain(plugin.getStorageService().submitMarket(() -> repository.updateOrder(order)).thenApply(updated -> {
            if (!updated) {
                order.restoreOpen();
                return MarketActionResult.fail("storage");
            }
            // Collection starts at once instead of waiting for the next cycle.
            queueOrder(order);
            return MarketActionResult.ok("order_accepted", order);
        }));
    }

    /**
     * Who may cancel depends on the status: REVIEW, READY, PAID and COMPLETED are refused; OPEN
     * needs the buyer or an admin; other statuses need the seller or an admin.
     */
    public CompletableFuture<MarketActionResult> cancelOrder(Player player, long id) {
        if (player == null) return completed(MarketActionResult.fail("invalid_player"));
        MarketOrder order = orders.get(id);
        if (order == null) return completed(MarketActionResult.fail("order_unavailable"));
        boolean buyer = order.buyerId().equals(player.getUniqueId());
        boolean seller = player.getUniqueId().equals(order.sellerId());
        if (!buyer && !seller && !player.hasPermission("pilhas.admin.market")) {
            return completed(MarketActionResult.fail("not_participant"));
        }
        if (order.status() == MarketOrderStatus.REVIEW) {
            return completed(MarketActionResult.fail("payment_review"));
        }
        if (order.status() == MarketOrderStatus.READY) {
            return completed(MarketActionResult.fail("collection_complete"));
        }
        if (order.status() == MarketOrderStatus.PAID || order.status() == MarketOrderStatus.COMPLETED) {
            return completed(MarketActionResult.fail("already_paid"));
        }
        // An OPEN order has collected nothing, so it is cancelled directly. The order leaves the
        // map only after the write succeeds; otherwise it is put back to OPEN with no progress.
        if (order.status() == MarketOrderStatus.OPEN) {
            if (!buyer && !player.hasPermission("pilhas.admin.market")) {
                return completed(MarketActionResult.fail("not_participant"));
            }
            order.clearEscrowAndCancel();
            return onMain(plugin.getStorageService().submitMarket(() -> repository.updateOrder(order))
                    .thenApply(updated -> {
                        if (!updated) {
                            order.restoreProgress(0, MarketOrderStatus.OPEN);
                            return MarketActionResult.fail("storage");
                        }
                        orders.remove(id);
                        return MarketActionResult.ok("order_cancelled", order);
                    }));
        }
        if (!seller && !player.hasPermission("pilhas.admin.market")) {
            return completed(MarketActionResult.fail("seller_cancel_only"));
        }
        // Items already collected must go back to the seller's chest. If any were collected, that
        // chest and the item template must be available before cancelling starts.
        MarketChestLink link = chestLinks.get(order.sellerIslandId());
        ItemStack template = order.template();
        if (order.collected() > 0 && (link == null || template == null || !isChestAvailable(link))) {
            return completed(MarketActionResult.fail("return_failed"));
        }
        MarketOrderStatus previousStatus = order.status();
        // CANCELLING makes processOrder call returnEscrow, which returns the collected items in
        // batches and finishes the cancellation once nothing is pending.
        order.setStatus(MarketOrderStatus.CANCELLING);
        return onMain(plugin.getStorageService().submitMarket(() -> repository.updateOrder(order)).thenApply(updated -> {
            if (!updated) {
                order.restoreReturn(order.returned(), previousStatus);
                return MarketActionResult.fail("storage");
            }
            queueOrder(order);
            return MarketActionResult.ok("order_cancelling", order);
        }));
    }

    /**
     * Pays market debt from the player's Vault balance. With a balance of 30 and a debt of 50, up
     * to 30 is withdrawn and 20 stays owed, giving "debt_partial". With a balance of 80, the full
     * 50 is paid, giving "debt_paid".
     */
    public CompletableFuture<MarketActionResult> regularize(Player player) {
        if (player == null) return completed(MarketActionResult.fail("invalid_player"));
        MarketAccount account = account(player.getUniqueId());
        if (account.debt() <= 0.0D) return completed(MarketActionResult.ok("no_debt"));

        double available = plugin.getEconomyService().balance(player);
        double requested = Math.min(available, account.debt());
        double withdrawn = plugin.getEconomyService().withdrawUpTo(player, requested);
        if (withdrawn <= 0.0D) return completed(MarketActionResult.fail("debt_no_funds"));

        // payDebt returns the amount actually applied, and that amount is refunded or reported
        // below.
        double paid = account.payDebt(withdrawn);
        return onMain(plugin.getStorageService().submitMarket(() -> repository.saveAccount(account))
                .thenApply(saved -> {
                    if (saved) {
                        return MarketActionResult.ok(account.debt() <= 0.0D ? "debt_paid" : "debt_partial", paid);
                    }
                    // If the account could not be saved, the money is returned and the debt
                    // restored. If Vault refuses the refund, a second save is tried so the payment
                    // is at least recorded.
                    boolean refunded = callMainThread(() -> plugin.getEconomyService().deposit(player, paid));
                    if (refunded) {
                        account.addDebt(paid);
                        return MarketActionResult.fail("storage");
                    }
                    if (repository.saveAccount(account)) {
                        plugin.getLogger().warning("Pagamento da divida de " + player.getUniqueId()
                                + " foi recuperado apos falha de persistencia e falha no estorno Vault.");
                        return MarketActionResult.ok(account.debt() <= 0.0D ? "debt_paid" : "debt_partial", paid);
                    }
                    plugin.getLogger().severe("Falha critica ao persistir pagamento de divida de "
                            + player.getUniqueId() + " e o provedor Vault tambem recusou o estorno. "
                            + "Revisao administrativa necessaria.");
                    // Neither the save nor the refund succeeded, so the withdrawn money is not
                    // reflected in the stored account, and the result asks for manual review.
                    return MarketActionResult.fail("payment_review");
                }));
    }

    public CompletableFuture<MarketActionResult> adjustReputation(UUID playerId, String action, int amount) {
        if (playerId == null || action == null) return completed(MarketActionResult.fail("invalid_player"));
        MarketAccount account = account(playerId);
        int previous = account.reputation();
        // add and remove use the amount clamped to zero or more: a request to remove -5 removes 0.
        // set uses the raw amount, which may be negative.
        int safeAmount = Math.max(0, amount);
        try {
            // toLowerCase uses the default locale, and both Portuguese and English action words
            // are accepted.
            switch (action.toLowerCase()) {
                case "dar", "add", "adicionar" -> account.addReputation(safeAmount);
                case "remover", "remove" -> account.addReputation(-safeAmount);
                case "definir", "set" -> account.setReputation(amount);
                default -> {
                    return completed(MarketActionResult.fail("invalid_action"));
                }
            }
        } catch (ArithmeticException exception) {
            return completed(MarketActionResult.fail("invalid_amount"));
        }
        return onMain(plugin.getStorageService().submitMarket(() -> repository.saveAccount(account))
                .thenApply(saved -> {
                    if (saved) return MarketActionResult.ok("reputation_updated");
                    // The earlier reputation is restored if the save fails, so memory does not
                    // drift from storage.
                    account.setReputation(previous);
                    return MarketActionResult.fail("storage");
                }));
    }

    /**
     * Oldest first by creation time.
     */
    public List<MarketOrder> openOrders() {
        return orders.values().stream()
                .filter(order -> order.status() == MarketOrderStatus.OPEN)
                .sorted(Comparator.comparingLong(MarketOrder::createdAt))
                .toList();
    }

    /**
     * Most recently updated first.
     */
    public List<MarketOrder> activeOrders(UUID playerId) {
        if (playerId == null) return List.of();
        return orders.values().stream()
                .filter(order -> order.status().isBlocking())
                .filter(order -> order.buyerId().equals(playerId) || playerId.equals(order.sellerId()))
                .sorted(Comparator.comparingLong(MarketOrder::updatedAt).reversed())
                .toList();
    }

    /**
     * Only queues the order for the storage executor. It reports success even when a task for the
     * order is already in flight, in which case nothing new is queued.
     */
    public MarketActionResult processOrder(Player player, long id) {
        if (player == null) return MarketActionResult.fail("invalid_player");
        MarketOrder order = orders.get(id);
        if (order == null) return MarketActionResult.fail("order_unavailable");
        boolean participant = order.buyerId().equals(player.getUniqueId())
                || player.getUniqueId().equals(order.sellerId());
        if (!participant && !player.hasPermission("pilhas.admin.market")) {
            return MarketActionResult.fail("not_participant");
        }
        if (!order.status().isBlocking()) return MarketActionResult.fail("order_unavailable");
        queueOrder(order);
        return MarketActionResult.ok("order_processed", order);
    }

    /**
     * Reads only the cache filled by historyAsync, so it returns an empty list until that has run.
     * For example, with 25 cached orders and a limit of 10, the first 10 are returned.
     */
    public List<MarketOrder> history(UUID playerId, int limit) {
        if (playerId == null) return List.of();
        List<MarketOrder> cached = historyCache.getOrDefault(playerId, List.of());
        return cached.size() <= limit ? cached : cached.subList(0, Math.max(0, limit));
    }


    public CompletableFuture<List<MarketOrder>> historyAsync(UUID playerId, int limit) {
        if (playerId == null) return CompletableFuture.completedFuture(List.of());
        // The limit is clamped to 1..200: a request for 500 loads 200, and 0 loads 1.
        int boundedLimit = Math.max(1, Math.min(200, limit));
        return onMain(plugin.getStorageService().submitHistory(() -> repository.loadHistory(playerId, boundedLimit))
                .thenApply(loaded -> {
                    // An unmodifiable copy is cached and returned, so callers and the cache share
                    // one snapshot.
                    List<MarketOrder> snapshot = List.copyOf(loaded);
                    historyCache.put(playerId, snapshot);
                    return snapshot;
                }));
    }

    public List<MarketOrder> reviewOrders() {
        return orders.values().stream()
                .filter(order -> order.status() == MarketOrderStatus.REVIEW)
                .sorted(Comparator.comparingLong(MarketOrder::updatedAt))
                .toList();
    }

    public CompletableFuture<MarketPaymentState> paymentState(long orderId) {
        return onMain(plugin.getStorageService().submitMarket(() -> repository.paymentState(orderId)));
    }

    public CompletableFuture<MarketActionResult> resolveReviewForRetry(long orderId) {
        return onMain(plugin.getStorageService().submitMarket(() -> resolveReviewForRetrySync(orderId)));
    }

    /**
     * Sends a REVIEW order back to READY so that the next pass through settle tries payment again.
     * This is allowed only while the stored payment state is still PREPARING.
     */
    private MarketActionResult resolveReviewForRetrySync(long orderId) {
        MarketOrder order = orders.get(orderId);
        if (order == null) return MarketActionResult.fail("order_unavailable");
        if (order.status() != MarketOrderStatus.REVIEW) return MarketActionResult.fail("review_required");
        if (repository.paymentState(orderId) != MarketPaymentState.PREPARING) {
            return MarketActionResult.fail("review_state_invalid");
        }
        // The status is set before the reset call and put back to REVIEW if the reset reports
        // failure.
        order.setStatus(MarketOrderStatus.READY);
        if (!repository.resetSettlementForRetry(order)) {
            order.setStatus(MarketOrderStatus.REVIEW);
            return MarketActionResult.fail("storage");
        }
        return MarketActionResult.ok("review_retry", order);
    }

    public CompletableFuture<MarketActionResult> resolveReviewAsPaid(long orderId, double withdrawnFromBuyer) {
        return onMain(plugin.getStorageService().submitMarket(() -> resolveReviewAsPaidSync(orderId, withdrawnFromBuyer)));
    }

    /**
     * Records a REVIEW order as paid, given the amount an admin states was withdrawn from the
     * buyer. The rest becomes buyer debt. No Vault call is made here; only accounts and the order
     * are written.
     */
    private MarketActionResult resolveReviewAsPaidSync(long orderId, double withdrawnFromBuyer) {
        MarketOrder order = orders.get(orderId);
        if (order == null) return MarketActionResult.fail("order_unavailable");
        if (order.status() != MarketOrderStatus.REVIEW) return MarketActionResult.fail("review_required");
        if (repository.paymentState(orderId) != MarketPaymentState.PREPARING) {
            return MarketActionResult.fail("review_state_invalid");
        }
        // The small tolerance lets a value that matches the price up to floating-point noise pass.
        if (!Double.isFinite(withdrawnFromBuyer) || withdrawnFromBuyer < 0.0D
                || withdrawnFromBuyer > order.totalPrice() + 0.000001D) {
            return MarketActionResult.fail("invalid_withdrawn");
        }
        double withdrawn = MarketMath.roundMoney(withdrawnFromBuyer);
        // With a total of 100 and 60 withdrawn, the debt is 40, the buyer loses defaultPenalty
        // reputation and gains one default. With 100 withdrawn, the debt is 0 and the buyer gains
        // purchaseReputation instead.
        double debtCreated = MarketMath.roundMoney(order.totalPrice() - withdrawn);
        long now = System.currentTimeMillis();
        MarketAccount previousBuyer = account(order.buyerId());
        MarketAccount previousSeller = account(order.sellerId());
        MarketAccount updatedBuyer;
        MarketAccount updatedSeller;
        // Every counter uses addExact, so an overflow aborts with account_limit before anything is
        // written.
        try {
            int buyerReputation = Math.addExact(previousBuyer.reputation(),
                    debtCreated > 0.0D ? -defaultPenalty : purchaseReputation);
            int sellerReputation = Math.addExact(previousSeller.reputation(), saleReputation);
            updatedBuyer = new MarketAccount(previousBuyer.playerId(), buyerReputation,
                    MarketMath.roundMoney(previousBuyer.debt() + debtCreated),
                    previousBuyer.completedSales(),
                    Math.addExact(previousBuyer.completedPurchases(), 1),
                    Math.addExact(previousBuyer.defaultsCount(), debtCreated > 0.0D ? 1 : 0), now);
            updatedSeller = new MarketAccount(previousSeller.playerId(), sellerReputation,
                    previousSeller.debt(), Math.addExact(previousSeller.completedSales(), 1),
                    previousSeller.completedPurchases(), previousSeller.defaultsCount(), now);
        } catch (ArithmeticException exception) {
            plugin.getLogger().log(Level.SEVERE,
                    "Limite numerico atingido ao resolver manualmente o contrato " + order.id(), exception);
            return MarketActionResult.fail("account_limit");
        }
        // PAID is set before finalizeSettlement so the written order carries it, and it goes back
        // to REVIEW if the write fails.
        order.setStatus(MarketOrderStatus.PAID);
        if (!repository.finalizeSettlement(order, updatedBuyer, updatedSeller, withdrawn, debtCreated)) {
            order.setStatus(MarketOrderStatus.REVIEW);
            return MarketActionResult.fail("storage");
        }
        // Cached accounts are replaced only after storage confirms the settlement.
        accounts.put(order.buyerId(), updatedBuyer);
        accounts.put(order.sellerId(), updatedSeller);
        notifySettlement(order, debtCreated);
        return MarketActionResult.ok("review_paid", order, withdrawn);
    }

    public int blockingOrders(UUID playerId) {
        if (playerId == null) return 0;
        return (int) orders.values().stream()
                .filter(order -> order.buyerId().equals(playerId) || playerId.equals(order.sellerId()))
                .filter(order -> order.status().isBlocking())
                .count();
    }

    /**
     * Checks whether the island is the buyer or the seller in any blocking order.
     */
    public boolean hasBlockingOrders(Island island) {
        if (island == null) return false;
        UUID id = island.getId();
        return orders.values().stream().anyMatch(order -> order.status().isBlocking()
                && (id.equals(order.buyerIslandId()) || id.equals(order.sellerIslandId())));
    }

    /**
     * Takes a snapshot ordered by last update, oldest first, so the longest-waiting orders are
     * queued first. It queues at most maxOrdersPerCycle orders. Orders already in flight are
     * skipped and do not count: with a cap of 25, 30 eligible orders and 3 in flight, the first 25
     * that can be queued are taken.
     */
    public void runCycle() {
        if (!basicAvailable()) return;
        List<MarketOrder> snapshot = new ArrayList<>(orders.values());
        snapshot.sort(Comparator.comparingLong(MarketOrder::updatedAt));
        int processed = 0;
        for (MarketOrder order : snapshot) {
            if (processed >= maxOrdersPerCycle) break;
            // Only the statuses that have work to do are queued. OPEN and REVIEW orders stay
            // untouched by the cycle.
            if (order.status() != MarketOrderStatus.ACTIVE
                    && order.status() != MarketOrderStatus.READY
                    && order.status() != MarketOrderStatus.CANCELLING
                    && order.status() != MarketOrderStatus.PAID) continue;
            if (!queueOrder(order)) continue;
            processed++;
        }
    }

    /**
     * Queues every order where the player is buyer or seller, whatever its status and without the
     * cycle cap. processOrder then skips statuses it does not handle.
     */
    public void processPlayerOrders(UUID playerId) {
        if (playerId == null) return;
        for (MarketOrder order : new ArrayList<>(orders.values())) {
            if (!order.buyerId().equals(playerId) && !playerId.equals(order.sellerId())) continue;
            queueOrder(order);
        }
    }

    // Schedules the order on the storage executor; an order already being processed is skipped.
    private boolean queueOrder(MarketOrder order) {
        // Set.add returns false when the id is already present, so a second caller does not start
        // a parallel task.
        if (order == null || !ordersInFlight.add(order.id())) return false;
        plugin.getStorageService().submitMarket(() -> {
            processOrder(order);
            return null;
        }).whenComplete((ignored, error) -> {
            // The id is released whether the task succeeded or threw, so the order can be queued
            // again on a later cycle.
            ordersInFlight.remove(order.id());
            if (error != null && plugin.isEnabled()) {
                plugin.getLogger().log(Level.SEVERE, "Falha no ciclo ass\u00edncrono do contrato " + order.id(), error);
            }
        });
        return true;
    }

    /**
     * CANCELLING only returns escrow. Otherwise collection runs first, and the status is read
     * again afterwards, so a collection that brings the order to READY is followed by complete in
     * the same pass.
     */
    private void processOrder(MarketOrder order) {
        if (order == null) return;
        if (order.status() == MarketOrderStatus.CANCELLING) {
            returnEscrow(order);
            return;
        }
        if (order.status().canCollect()) collect(order);
        if (order.status() == MarketOrderStatus.READY || order.status() == MarketOrderStatus.PAID) {
            complete(order);
        }
    }

    /**
     * Takes at most min(remaining, maxItemsPerOrderPerCycle) matching items from the seller's
     * chest per pass. With 10000 remaining and a cap of 4096, 4096 are taken now and the rest on
     * later passes. Nothing is taken if the chest or template is unavailable.
     */
    private void collect(MarketOrder order) {
        MarketChestLink sellerChest = chestLinks.get(order.sellerIslandId());
        ItemStack template = order.template();
        if (sellerChest == null || template == null || order.remaining() <= 0) return;
        Integer removed = withChest(sellerChest, inventory -> MarketInventory.removeMatching(
                inventory, template, Math.min(order.remaining(), maxItemsPerOrderPerCycle)));
        if (removed == null || removed <= 0) return;
        int previousCollected = order.collected();
        MarketOrderStatus previousStatus = order.status();
        order.addCollected(removed);
        // If the new progress cannot be written, the items are put back and the progress restored.
        // If the put-back fails, the write is retried with the progress as it now stands. If that
        // also fails, the order is dropped from memory so it is not collected again this session.
        if (!repository.updateOrder(order)) {
            Boolean rollback = withChest(sellerChest, inventory -> MarketInventory.addExact(inventory, template, removed));
            if (Boolean.TRUE.equals(rollback)) {
                order.restoreProgress(previousCollected, previousStatus);
            } else if (repository.updateOrder(order)) {
                plugin.getLogger().warning("A persistencia inicial do contrato " + order.id()
                        + " falhou, mas o estado real da custodia foi recuperado na segunda tentativa.");
            } else {
                plugin.getLogger().severe("Falha critica no contrato " + order.id()
                        + ": o lote foi retirado, o rollback do bau falhou e o estado real nao foi persistido. "
                        + "O contrato foi colocado em quarentena nesta sessao.");
                orders.remove(order.id());
            }
        }
    }

    /**
     * Returns collected items to the seller's chest in batches. Once nothing is pending, the order
     * is marked cancelled and leaves the map after a successful write.
     */
    private void returnEscrow(MarketOrder order) {
        if (order == null || order.status() != MarketOrderStatus.CANCELLING) return;
        int pending = order.pendingReturn();
        if (pending <= 0) {
            order.clearEscrowAndCancel();
            if (repository.updateOrder(order)) {
                orders.remove(order.id());
                notifyCancellationReturned(order);
            } else {
                // A failed final write puts the order back to CANCELLING so a later pass tries
                // again.
                order.restoreReturn(order.returned(), MarketOrderStatus.CANCELLING);
            }
            return;
        }
        MarketChestLink sellerChest = chestLinks.get(order.sellerIslandId());
        ItemStack template = order.template();
        if (sellerChest == null || template == null) return;

        // Free space is measured first, so addExact is only asked for an amount the chest can
        // hold.
        Integer capacity = withChest(sellerChest, inventory -> MarketInventory.capacityFor(inventory, template));
        if (capacity == null || capacity <= 0) return;
        // For example, with 100 pending, a cap of 4096 and room for 64, 64 are returned now and 36
        // on a later pass.
        int returnAmount = Math.min(pending, Math.min(maxItemsPerOrderPerCycle, capacity));
        if (returnAmount <= 0) return;

        Boolean added = withChest(sellerChest,
                inventory -> MarketInventory.addExact(inventory, template, returnAmount));
        if (!Boolean.TRUE.equals(added)) return;

        int previousReturned = order.returned();
        MarketOrderStatus previousStatus = order.status();
        order.addReturned(returnAmount);
        if (order.pendingReturn() <= 0) order.clearEscrowAndCancel();
        // If the write fails, the same recovery as in collect is used: take the returned items
        // back out; otherwise retry the write; otherwise drop the order for the session.
        if (!repository.updateOrder(order)) {
            Boolean rolledBack = withChest(sellerChest,
                    inventory -> MarketInventory.removeMatching(inventory, template, returnAmount) == returnAmount);
            if (Boolean.TRUE.equals(rolledBack)) {
                order.restoreReturn(previousReturned, previousStatus);
            } else if (repository.updateOrder(order)) {
                plugin.getLogger().warning("O retorno do contrato " + order.id()
                        + " foi recuperado apos uma falha inicial de persistencia.");
                if (order.status() == MarketOrderStatus.CANCELLED) {
                    orders.remove(order.id());
                    notifyCancellationReturned(order);
                }
            } else {
                plugin.getLogger().severe("Falha critica no retorno do contrato " + order.id()
                        + ": o lote foi devolvido, o rollback do bau falhou e o estado real nao foi persistido. "
                        + "O contrato foi colocado em quarentena nesta sessao.");
                orders.remove(order.id());
            }
            return;
        }
        if (order.status() == MarketOrderStatus.CANCELLED) {
            orders.remove(order.id());
            notifyCancellationReturned(order);
        }
    }

    /**
     * A READY order is settled first, and only a PAID order goes on to delivery. Delivery follows
     * the same batch and rollback pattern as returnEscrow, but uses the buyer's chest.
     */
    private void complete(MarketOrder order) {
        if (order.status() == MarketOrderStatus.READY && !settle(order)) return;
        if (order.status() != MarketOrderStatus.PAID) return;

        ItemStack template = order.template();
        MarketChestLink buyerChest = chestLinks.get(order.buyerIslandId());
        if (template == null || buyerChest == null) return;
        int pending = order.pendingDelivery();
        // Everything is already delivered, so only the COMPLETED status remains to be written. The
        // earlier delivered count, status and completion time are restored if that write fails.
        if (pending <= 0) {
            int previousDelivered = order.delivered();
            MarketOrderStatus previousStatus = order.status();
            long previousCompletedAt = order.completedAt();
            order.setStatus(MarketOrderStatus.COMPLETED);
            if (repository.updateOrder(order)) {
                orders.remove(order.id());
                notifyCompletion(order);
            } else {
                order.restoreDelivery(previousDelivered, previousStatus, previousCompletedAt);
            }
            return;
        }
        Integer capacity = withChest(buyerChest, inventory -> MarketInventory.capacityFor(inventory, template));
        if (capacity == null || capacity <= 0) return;
        // Each batch is limited by what is still owed, the per-cycle cap and the free space in the
        // buyer's chest.
        int deliveryAmount = Math.min(pending, Math.min(maxItemsPerOrderPerCycle, capacity));
        if (deliveryAmount <= 0) return;
        Boolean added = withChest(buyerChest, inventory -> MarketInventory.addExact(inventory, template, deliveryAmount));
        if (!Boolean.TRUE.equals(added)) return;
        int previousDelivered = order.delivered();
        MarketOrderStatus previousStatus = order.status();
        long previousCompletedAt = order.completedAt();
        order.addDelivered(deliveryAmount);
        // COMPLETED is set in the same write as the last batch, so the order leaves the map right
        // after it.
        if (order.delivered() >= order.amount()) order.setStatus(MarketOrderStatus.COMPLETED);
        if (!repository.updateOrder(order)) {
            Boolean rolledBack = withChest(buyerChest,
                    inventory -> MarketInventory.removeMatching(inventory, template, deliveryAmount) == deliveryAmount);
            if (Boolean.TRUE.equals(rolledBack)) {
                order.restoreDelivery(previousDelivered, previousStatus, previousCompletedAt);
            } else if (repository.updateOrder(order)) {
                plugin.getLogger().warning("A entrega do contrato " + order.id()
                        + " foi recuperada apos uma falha inicial de persistencia.");
                if (order.status() == MarketOrderStatus.COMPLETED) {
                    orders.remove(order.id());
                    notifyCompletion(order);
                }
            } else {
                plugin.getLogger().severe("Falha critica no contrato " + order.id()
                        + ": um lote foi entregue, o rollback do bau falhou e o estado real nao foi persistido. "
                        + "O contrato foi colocado em quarentena nesta sessao para impedir repeticao.");
                orders.remove(order.id());
            }
            return;
        }
        if (order.status() == MarketOrderStatus.COMPLETED) {
            orders.remove(order.id());
            notifyCompletion(order);
        }
    }

    /**
     * Pays the seller and charges the buyer exactly once per order. The stored payment state is
     * checked before any money moves: ERROR waits, PAID only brings the in-memory status up to
     * date, and PREPARING means an earlier attempt stopped between reservation and finalization,
     * so the order is sent to review instead of paying again.
     */
    private boolean settle(MarketOrder order) {
        if (order.sellerId() == null) return false;
        MarketPaymentState paymentState = repository.paymentState(order.id());
        if (paymentState == MarketPaymentState.ERROR) {
            return false;
        }
        if (paymentState == MarketPaymentState.PAID) {
            MarketOrderStatus previousStatus = order.status();
            order.setStatus(MarketOrderStatus.PAID);
            if (!repository.updateOrder(order)) {
                order.restoreProgress(order.amount(), previousStatus);
                return false;
            }
            return true;
        }
        if (paymentState == MarketPaymentState.PREPARING) {
            quarantineSettlement(order, "Existe uma reserva PREPARING sem confirmacao final no Vault.");
            return false;
        }

        long now = System.currentTimeMillis();
        // reserveSettlement is written before any Vault call. When it fails, the state is read
        // again, because the reservation may have been written even though the call reported
        // failure.
        if (!repository.reserveSettlement(order, now)) {
            MarketPaymentState afterFailure = repository.paymentState(order.id());
            if (afterFailure == MarketPaymentState.PAID) {
                MarketOrderStatus previousStatus = order.status();
                order.setStatus(MarketOrderStatus.PAID);
                if (!repository.updateOrder(order)) {
                    order.restoreProgress(order.amount(), previousStatus);
                    return false;
                }
                return true;
            }
            if (afterFailure == MarketPaymentState.PREPARING) {
                quarantineSettlement(order, "A reserva foi criada, mas sua confirmacao retornou falha.");
            }
            return false;
        }

        // Player lookups and economy calls go through the main thread; this method runs on the
        // storage executor and waits for each of them.
        OfflinePlayer buyer = callMainThread(() -> Bukkit.getOfflinePlayer(order.buyerId()));
        OfflinePlayer seller = callMainThread(() -> Bukkit.getOfflinePlayer(order.sellerId()));
        MarketMath.Settlement settlement = MarketMath.settlement(
                callMainThread(() -> plugin.getEconomyService().balance(buyer)), order.totalPrice());
        double withdrawn = callMainThread(() -> plugin.getEconomyService().withdrawUpTo(buyer, settlement.withdrawnFromVault()));
        // Whatever could not be withdrawn becomes debt. With a price of 100 and 70 withdrawn, the
        // debt created is 30.
        double debtCreated = MarketMath.roundMoney(order.totalPrice() - withdrawn);

        // The seller is credited the full price even when the buyer paid only part of it. If that
        // deposit fails, the buyer is refunded and the reservation released; if either step fails,
        // the order goes to review.
        if (!callMainThread(() -> plugin.getEconomyService().deposit(seller, order.totalPrice()))) {
            boolean buyerRestored = withdrawn <= 0.0D
                    || callMainThread(() -> plugin.getEconomyService().deposit(buyer, withdrawn));
            if (!buyerRestored || !repository.releaseSettlementReservation(order.id())) {
                quarantineSettlement(order, "Falha ao depositar no vendedor e a reserva/estorno nao p\u00f4de ser concluida com seguranca.");
            }
            return false;
        }

        MarketAccount previousBuyer = account(order.buyerId());
        MarketAccount previousSeller = account(order.sellerId());
        MarketAccount updatedBuyer;
        MarketAccount updatedSeller;
        // The new account values are computed before the settlement is finalized, so an overflow
        // can still be undone by reversing both Vault movements.
        try {
            int buyerReputation = Math.addExact(previousBuyer.reputation(),
                    debtCreated > 0.0D ? -defaultPenalty : purchaseReputation);
            int sellerReputation = Math.addExact(previousSeller.reputation(), saleReputation);
            updatedBuyer = new MarketAccount(previousBuyer.playerId(), buyerReputation,
                    MarketMath.roundMoney(previousBuyer.debt() + debtCreated), previousBuyer.completedSales(),
                    Math.addExact(previousBuyer.completedPurchases(), 1),
                    Math.addExact(previousBuyer.defaultsCount(), debtCreated > 0.0D ? 1 : 0), now);
            updatedSeller = new MarketAccount(previousSeller.playerId(), sellerReputation,
                    previousSeller.debt(), Math.addExact(previousSeller.completedSales(), 1),
                    previousSeller.completedPurchases(), previousSeller.defaultsCount(), now);
        } catch (ArithmeticException exception) {
            plugin.getLogger().log(Level.SEVERE,
                    "Limite numerico atingido ao liquidar o contrato " + order.id(), exception);
            boolean sellerReverted = callMainThread(() -> plugin.getEconomyService().withdrawExact(seller, order.totalPrice()));
            boolean buyerRestored = withdrawn <= 0.0D
                    || callMainThread(() -> plugin.getEconomyService().deposit(buyer, withdrawn));
            if (!sellerReverted || !buyerRestored || !repository.releaseSettlementReservation(order.id())) {
                quarantineSettlement(order, "Falha ao reverter uma liquidacao rejeitada por limite numerico.");
            }
            return false;
        }

        MarketOrderStatus previousStatus = order.status();
        order.setStatus(MarketOrderStatus.PAID);
        // The settlement is finalized together with both accounts in one repository call. If it
        // fails, both Vault movements are reversed and the reservation is released, and anything
        // that cannot be undone sends the order to REVIEW.
        if (!repository.finalizeSettlement(order, updatedBuyer, updatedSeller, withdrawn, debtCreated)) {
            order.restoreProgress(order.amount(), previousStatus);
            boolean sellerReverted = callMainThread(() -> plugin.getEconomyService().withdrawExact(seller, order.totalPrice()));
            boolean buyerRestored = withdrawn <= 0.0D
                    || callMainThread(() -> plugin.getEconomyService().deposit(buyer, withdrawn));
            if (!sellerReverted || !buyerRestored || !repository.releaseSettlementReservation(order.id())) {
                quarantineSettlement(order, "A liquidacao SQL falhou e o estorno completo ou a liberacao da reserva nao foi confirmado.");
            }
            return false;
        }

        // Cached accounts change only after the settlement is stored.
        accounts.put(order.buyerId(), updatedBuyer);
        accounts.put(order.sellerId(), updatedSeller);
        notifySettlement(order, debtCreated);
        return true;
    }

    /**
     * REVIEW takes the order out of runCycle's statuses and makes cancelOrder refuse it. The
     * resolveReview methods are the way out. The severe log is written even when the REVIEW status
     * itself could not be stored.
     */
    private void quarantineSettlement(MarketOrder order, String reason) {
        if (order == null) return;
        order.setStatus(MarketOrderStatus.REVIEW);
        if (!repository.updateOrder(order)) {
            plugin.getLogger().severe("Nao foi possivel persistir o estado REVIEW do contrato " + order.id() + ".");
        }
        plugin.getLogger().severe("Contrato " + order.id() + " bloqueado para revisao financeira: "
                + reason + " Nenhuma nova tentativa automatica de pagamento sera feita.");
    }

    /**
     * These notifications are often triggered from the storage executor. They re-post themselves
     * to the main thread before looking up players, and they message only players who are online.
     */
    private void notifyCancellationReturned(MarketOrder order) {
        if (!Bukkit.isPrimaryThread()) {
            runMainThread(() -> notifyCancellationReturned(order));
            return;
        }
        Player seller = order.sellerId() == null ? null : Bukkit.getPlayer(order.sellerId());
        Player buyer = Bukkit.getPlayer(order.buyerId());
        if (seller != null) {
            plugin.getLanguageService().send(seller, "market.notify.cancellation_seller", Map.of(
                    "id", String.valueOf(order.id()), "amount", String.valueOf(order.collected())));
        }
        if (buyer != null) {
            plugin.getLanguageService().send(buyer, "market.notify.cancellation_buyer", Map.of("id", String.valueOf(order.id())));
        }
    }

    private void notifySettlement(MarketOrder order, double debtCreated) {
        if (!Bukkit.isPrimaryThread()) {
            runMainThread(() -> notifySettlement(order, debtCreated));
            return;
        }
        Player buyer = Bukkit.getPlayer(order.buyerId());
        Player seller = Bukkit.getPlayer(order.sellerId());
        if (seller != null) {
            plugin.getLanguageService().send(seller, "market.notify.settlement_seller", Map.of(
                    "id", String.valueOf(order.id()), "price", TextUtil.money(order.totalPrice())));
            // A sale counts toward the seller's missions only while the seller's island can still
            // be found.
            plugin.getIslandManager().getIsland(order.sellerIslandId()).ifPresent(island ->
                    plugin.getMissionService().recordSell(seller, island, null, order.amount(), order.totalPrice()));
        }
        if (buyer != null) {
            plugin.getLanguageService().send(buyer, "market.notify.settlement_buyer", Map.of("id", String.valueOf(order.id())));
            if (debtCreated > 0.0D) {
                plugin.getLanguageService().send(buyer, "market.notify.debt_created",
                        Map.of("debt", TextUtil.money(debtCreated)));
            }
        }
    }

    private void notifyCompletion(MarketOrder order) {
        if (!Bukkit.isPrimaryThread()) {
            runMainThread(() -> notifyCompletion(order));
            return;
        }
        Player buyer = Bukkit.getPlayer(order.buyerId());
        Player seller = Bukkit.getPlayer(order.sellerId());
        if (buyer != null) {
            plugin.getLanguageService().send(buyer, "market.notify.delivered_buyer", Map.of(
                    "id", String.valueOf(order.id()), "amount", String.valueOf(order.amount()),
                    "item", order.itemLabel()));
            // The buyer's remaining market debt is shown after delivery, so debt from this or
            // earlier orders is surfaced.
            MarketAccount account = account(order.buyerId());
            if (account.debt() > 0.0D) {
                plugin.getLanguageService().send(buyer, "market.notify.debt_total",
                        Map.of("debt", TextUtil.money(account.debt())));
            }
        }
        if (seller != null) {
            plugin.getLanguageService().send(seller, "market.notify.delivered_seller", Map.of("id", String.valueOf(order.id())));
        }
    }

    /**
     * Returns the first reason that blocks the player (market unavailable, any debt above zero, or
     * reputation below the minimum), or null when the player may trade.
     */
    public String accessFailure(UUID playerId) {
        if (!enabled || !plugin.getEconomyService().hasVault()) return "unavailable";
        MarketAccount account = account(playerId);
        if (account.debt() > 0) return "debt_locked";
        if (account.reputation() < minimumReputation) return "reputation_locked";
        return null;
    }

    private boolean basicAvailable() {
        return enabled && plugin.getEconomyService().hasVault();
    }

    /**
     * True only when the chest's chunk is loaded and the block is still a chest. An unloaded chunk
     * gives false but may request a chunk load for a later attempt.
     */
    private boolean isChestAvailable(MarketChestLink link) {
        return Boolean.TRUE.equals(withChest(link, inventory -> true));
    }

    /**
     * Matches either the linked block itself or a block that shares its inventory, which is the
     * other half of a double chest.
     */
    private boolean sameChest(MarketChestLink link, Block candidateBlock) {
        if (link == null || candidateBlock == null || !(candidateBlock.getState() instanceof Chest candidate)) return false;
        if (link.location().keyBlock().equals(LocationData.from(candidateBlock.getLocation()).keyBlock())) return true;
        return Boolean.TRUE.equals(withChest(link, inventory -> inventory.equals(candidate.getInventory())));
    }

    /**
     * Like isLinkedBlock, but it ignores entries owned by islandId, so an island's own chest does
     * not count as taken.
     */
    private boolean linkedByAnotherIsland(Block candidateBlock, UUID islandId) {
        UUID direct = chestByBlock.get(LocationData.from(candidateBlock.getLocation()).keyBlock());
        if (direct != null && !direct.equals(islandId)) return true;
        if (!(candidateBlock.getState() instanceof Chest candidate)) return false;
        for (BlockFace face : horizontalFaces()) {
            Block neighbor = candidateBlock.getRelative(face);
            UUID owner = chestByBlock.get(LocationData.from(neighbor.getLocation()).keyBlock());
            if (owner != null && !owner.equals(islandId)
                    && neighbor.getState() instanceof Chest linked
                    && linked.getInventory().equals(candidate.getInventory())) {
                return true;
            }
        }
        return false;
    }

    private void rebuildChestIndex() {
        chestByBlock.clear();
        chestLinks.values().forEach(this::indexChest);
    }

    private void indexChest(MarketChestLink link) {
        if (link == null || link.location() == null) return;
        chestByBlock.put(link.location().keyBlock(), link.islandId());
    }

    private void unindexChest(MarketChestLink link) {
        if (link == null || link.location() == null) return;
        // The two-argument remove deletes the entry only while it still maps to this island, so a
        // block key another island now holds is kept.
        chestByBlock.remove(link.location().keyBlock(), link.islandId());
    }

    private static BlockFace[] horizontalFaces() {
        return new BlockFace[]{BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST};
    }

    /**
     * A single chest passes. For a double chest, the other half must also resolve to this island.
     */
    private boolean doubleChestInsideIsland(Block block, Island island) {
        if (!(block.getState() instanceof Chest chest)) return false;
        for (BlockFace face : horizontalFaces()) {
            Block neighbor = block.getRelative(face);
            if (neighbor.getState() instanceof Chest other && other.getInventory().equals(chest.getInventory())) {
                Island neighborIsland = plugin.getIslandManager().getIslandAt(neighbor.getLocation()).orElse(null);
                if (neighborIsland == null || !neighborIsland.getId().equals(island.getId())) return false;
            }
        }
        return true;
    }

    // Runs the action on the chest inventory from the main thread; null when the chest cannot be reached.
    private <T> T withChest(MarketChestLink link, Function<Inventory, T> action) {
        if (!Bukkit.isPrimaryThread()) {
            return callMainThread(() -> withChest(link, action));
        }
        if (link == null || action == null) return null;
        World world = Bukkit.getWorld(link.location().world());
        if (world == null) return null;
        // Block coordinates are floored, and the chunk is found with a shift by 4: x = 35 gives
        // chunk 2, and x = -1 gives chunk -1.
        int x = (int) Math.floor(link.location().x());
        int y = (int) Math.floor(link.location().y());
        int z = (int) Math.floor(link.location().z());
        int chunkX = x >> 4;
        int chunkZ = z >> 4;
        if (!world.isChunkLoaded(chunkX, chunkZ)) {
            // An unloaded chunk is never loaded inline. A load may be requested instead, and the
            // caller gets null and retries on a later cycle.
            requestChestChunk(link, world, chunkX, chunkZ);
            return null;
        }
        try {
            Block block = world.getBlockAt(x, y, z);
            if (!(block.getState() instanceof Chest chest)) return null;
            return action.apply(chest.getInventory());
        } catch (RuntimeException exception) {
            plugin.getLogger().log(Level.WARNING,
                    "Falha ao acessar bau do mercado em " + link.location().keyBlock(), exception);
            return null;
        }
    }


    /**
     * On the main thread the action runs directly. From any other thread it is scheduled as a task
     * and the caller blocks for up to 30 seconds. A timeout, interruption or exception from the
     * action is rethrown as IllegalStateException.
     */
    private <T> T callMainThread(Callable<T> action) {
        if (Bukkit.isPrimaryThread()) {
            try {
                return action.call();
            } catch (RuntimeException runtime) {
                throw runtime;
            } catch (Exception checked) {
                throw new IllegalStateException(checked);
            }
        }
        CompletableFuture<T> result = new CompletableFuture<>();
        Bukkit.getScheduler().runTask(plugin, () -> {
            try {
                result.complete(action.call());
            } catch (Throwable error) {
                result.completeExceptionally(error);
            }
        });
        try {
            return result.get(30, TimeUnit.SECONDS);
        } catch (Exception error) {
            throw new IllegalStateException("Falha ao executar etapa Bukkit do mercado no thread principal.", error);
        }
    }

    /**
     * Runs inline on the main thread, otherwise schedules a task without waiting.
     */
    private void runMainThread(Runnable action) {
        if (Bukkit.isPrimaryThread()) action.run();
        else Bukkit.getScheduler().runTask(plugin, action);
    }

    private CompletableFuture<MarketActionResult> completed(MarketActionResult result) {
        return CompletableFuture.completedFuture(result);
    }

    // Completes the returned future on the main thread.
    private <T> CompletableFuture<T> onMain(CompletableFuture<T> source) {
        CompletableFuture<T> result = new CompletableFuture<>();
        source.whenComplete((value, error) -> runMainThread(() -> {
            if (error == null) result.complete(value);
            else result.completeExceptionally(error);
        }));
        return result;
    }

    /**
     * Does nothing when chunk force-loading is turned off in the config. The key is removed when
     * the load finishes or fails, so a later miss can ask again.
     */
    private void requestChestChunk(MarketChestLink link, World world, int chunkX, int chunkZ) {
        if (!forceLoadChunks) return;
        String key = world.getUID() + ":" + chunkX + ":" + chunkZ;
        if (!pendingChestChunks.add(key)) return;
        plugin.getChunkOperationService().load(world, chunkX, chunkZ, false).whenComplete((chunk, error) -> {
            pendingChestChunks.remove(key);
            if (error != null && plugin.isEnabled()) {
                plugin.getLogger().log(Level.WARNING,
                        "Falha ao carregar chunk do bau do mercado em " + link.location().keyBlock(), error);
            }
        });
    }

    private void announceCreatedOrder(MarketOrder order) {
        if (!announceOrderCreated || order == null) return;
        // The same placeholders are sent to each recipient.
        Map<String, String> placeholders = Map.of(
                "player", order.buyerName(),
                "amount", String.valueOf(order.amount()),
                "item", order.itemLabel(),
                "price", TextUtil.money(order.totalPrice()),
                "id", String.valueOf(order.id()));
        // Every online player is told, except the buyer when include_creator is off. The console
        // always receives the announcement.
        for (Player target : Bukkit.getOnlinePlayers()) {
            if (!announceToCreator && target.getUniqueId().equals(order.buyerId())) continue;
            plugin.getLanguageService().send(target, "market.broadcast.order_created", placeholders);
        }
        plugin.getLanguageService().send(Bukkit.getConsoleSender(), "market.broadcast.order_created", placeholders);
    }

    /**
     * Uses the item's display name when it has one. Otherwise it lower-cases the material name and
     * turns underscores into spaces, so DIAMOND_SWORD becomes "diamond sword".
     */
    public static String itemLabel(ItemStack item) {
        if (item == null) return "ITEM";
        if (item.hasItemMeta() && item.getItemMeta().hasDisplayName()) return item.getItemMeta().getDisplayName();
        return item.getType().name().toLowerCase().replace('_', ' ');
    }

    /**
     * A null name is treated as empty. Unknown names and air yield null; any other material yields
     * a stack of one.
     */
    public ItemStack materialTemplate(String materialName) {
        Material material = Material.matchMaterial(materialName == null ? "" : materialName);
        return material == null || material.isAir() ? null : new ItemStack(material, 1);
    }
}
