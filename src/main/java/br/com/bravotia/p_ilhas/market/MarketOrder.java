/*
 * Holds one buy order: the buyer, the seller once accepted, the item as encoded text, and counters
 * for units collected, delivered to the buyer and returned. The constructor and each mutator clamp
 * the counters so delivered and returned never exceed collected, and collected never exceeds
 * amount. accept moves an order to ACTIVE, addCollected moves it to READY when full, and the
 * restore methods put back saved counters and a status. Every mutator stamps updatedAt with the
 * current time.
 */
package br.com.bravotia.p_ilhas.market;

import java.util.UUID;

import org.bukkit.inventory.ItemStack;

public final class MarketOrder {

    private final long id;
    private final UUID buyerId;
    private final UUID buyerIslandId;
    private final String buyerName;
    /**
     * Seller fields stay mutable because accept fills them and restoreOpen wipes them.
     */
    private UUID sellerId;
    private UUID sellerIslandId;
    private String sellerName;
    private final String itemData;
    private final String itemLabel;
    private final int amount;
    private int collected;
    private int delivered;
    private int returned;
    private final double totalPrice;
    private MarketOrderStatus status;
    private final long createdAt;
    private long updatedAt;
    private long completedAt;
    /**
     * Decoded once on the first template call; transient keeps it out of Java serialization.
     */
    private transient ItemStack decodedTemplate;

    public MarketOrder(long id,
                       UUID buyerId,
                       UUID buyerIslandId,
                       String buyerName,
                       UUID sellerId,
                       UUID sellerIslandId,
                       String sellerName,
                       String itemData,
                       String itemLabel,
                       int amount,
                       int collected,
                       int delivered,
                       int returned,
                       double totalPrice,
                       MarketOrderStatus status,
                       long createdAt,
                       long updatedAt,
                       long completedAt) {
        this.id = id;
        this.buyerId = buyerId;
        this.buyerIslandId = buyerIslandId;
        this.buyerName = buyerName;
        this.sellerId = sellerId;
        this.sellerIslandId = sellerIslandId;
        this.sellerName = sellerName;
        this.itemData = itemData;
        this.itemLabel = itemLabel;
        // Inputs are clamped in order, each bound using the one before: amount 0 with collected 5
        // becomes amount 1, collected 1.
        this.amount = Math.max(1, amount);
        this.collected = Math.max(0, Math.min(this.amount, collected));
        this.delivered = Math.max(0, Math.min(this.collected, delivered));
        this.returned = Math.max(0, Math.min(this.collected, returned));
        this.totalPrice = Math.max(0D, totalPrice);
        this.status = status == null ? MarketOrderStatus.OPEN : status;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        this.completedAt = completedAt;
        // A completed order is forced to fully collected and delivered with nothing returned; a
        // cancelled one counts all collected units as returned.
        if (this.status == MarketOrderStatus.COMPLETED) {
            this.collected = this.amount;
            this.delivered = this.amount;
            this.returned = 0;
        } else if (this.status == MarketOrderStatus.CANCELLED) {
            this.returned = this.collected;
        }
    }

    public long id() { return id; }
    public UUID buyerId() { return buyerId; }
    public UUID buyerIslandId() { return buyerIslandId; }
    public String buyerName() { return buyerName; }
    public UUID sellerId() { return sellerId; }
    public UUID sellerIslandId() { return sellerIslandId; }
    public String sellerName() { return sellerName; }
    public String itemData() { return itemData; }
    public String itemLabel() { return itemLabel; }
    public int amount() { return amount; }
    public int collected() { return collected; }
    public int delivered() { return delivered; }
    public int returned() { return returned; }
    /**
     * Derived counts never go below zero.
     */
    public int remaining() { return Math.max(0, amount - collected); }
    public int pendingDelivery() { return Math.max(0, collected - delivered); }
    public int pendingReturn() { return Math.max(0, collected - returned); }
    public double totalPrice() { return totalPrice; }
    public MarketOrderStatus status() { return status; }
    public long createdAt() { return createdAt; }
    public long updatedAt() { return updatedAt; }
    public long completedAt() { return completedAt; }

    /**
     * Only sets the seller and status; counters are left as they were.
     */
    public void accept(UUID sellerId, UUID sellerIslandId, String sellerName) {
        this.sellerId = sellerId;
        this.sellerIslandId = sellerIslandId;
        this.sellerName = sellerName;
        this.status = MarketOrderStatus.ACTIVE;
        touch();
    }

    /**
     * Puts the order back on the open board: seller cleared and all counters reset to zero.
     */
    public void restoreOpen() {
        this.sellerId = null;
        this.sellerIslandId = null;
        this.sellerName = null;
        this.collected = 0;
        this.delivered = 0;
        this.returned = 0;
        this.status = MarketOrderStatus.OPEN;
        touch();
    }

    /**
     * Non-positive amounts are ignored. Only an ACTIVE order becomes READY when full: with amount
     * 64 and collected 60, adding 10 caps at 64 and sets READY.
     */
    public void addCollected(int amount) {
        if (amount <= 0) {
            return;
        }
        this.collected = Math.min(this.amount, this.collected + amount);
        if (this.collected >= this.amount && this.status == MarketOrderStatus.ACTIVE) {
            this.status = MarketOrderStatus.READY;
        }
        touch();
    }

    /**
     * Delivered and returned are cut down to the restored collected count so they stay within it;
     * a null status means ACTIVE.
     */
    public void restoreProgress(int collected, MarketOrderStatus status) {
        this.collected = Math.max(0, Math.min(this.amount, collected));
        this.delivered = Math.min(this.delivered, this.collected);
        this.returned = Math.min(this.returned, this.collected);
        this.status = status == null ? MarketOrderStatus.ACTIVE : status;
        touch();
    }

    public void addDelivered(int amount) {
        if (amount <= 0) {
            return;
        }
        // Capped at collected, so units not yet gathered can never be delivered.
        this.delivered = Math.min(this.collected, this.delivered + amount);
        touch();
    }

    /**
     * A null status defaults to PAID and a negative completion time to 0.
     */
    public void restoreDelivery(int delivered, MarketOrderStatus status, long completedAt) {
        this.delivered = Math.max(0, Math.min(this.collected, delivered));
        this.status = status == null ? MarketOrderStatus.PAID : status;
        this.completedAt = Math.max(0L, completedAt);
        touch();
    }

    public void addReturned(int amount) {
        if (amount <= 0) {
            return;
        }
        this.returned = Math.min(this.collected, this.returned + amount);
        touch();
    }

    /**
     * A null status defaults to CANCELLING.
     */
    public void restoreReturn(int returned, MarketOrderStatus status) {
        this.returned = Math.max(0, Math.min(this.collected, returned));
        this.status = status == null ? MarketOrderStatus.CANCELLING : status;
        touch();
    }

    /**
     * Only COMPLETED changes counters and completedAt; any other status is stored as given.
     */
    public void setStatus(MarketOrderStatus status) {
        this.status = status;
        if (status == MarketOrderStatus.COMPLETED) {
            this.collected = this.amount;
            this.delivered = this.amount;
            this.returned = 0;
            this.completedAt = System.currentTimeMillis();
        }
        touch();
    }

    /**
     * Zeroes delivered and marks every collected unit as returned.
     */
    public void clearEscrowAndCancel() {
        this.delivered = 0;
        this.returned = this.collected;
        this.status = MarketOrderStatus.CANCELLED;
        touch();
    }

    /**
     * Returns a fresh clone each call so callers cannot alter the cached item; if decoding gives
     * null, nothing is cached and the next call tries again.
     */
    public ItemStack template() {
        if (decodedTemplate == null) {
            decodedTemplate = MarketItemCodec.decode(itemData);
            if (decodedTemplate != null) {
                decodedTemplate.setAmount(1);
            }
        }
        return decodedTemplate == null ? null : decodedTemplate.clone();
    }

    private void touch() {
        this.updatedAt = System.currentTimeMillis();
    }
}
