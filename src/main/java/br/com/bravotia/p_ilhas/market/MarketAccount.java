/*
 * Mutable per-player market record: reputation, outstanding debt, counters of completed sales,
 * purchases and defaults, and a last-change time in epoch milliseconds. Every mutator ends with
 * touch, so updatedAt follows the latest change. Every debt write goes through sanitizeMoney,
 * which keeps debt non-negative and rounded to cents. The constructor applies the same clamping to
 * loaded values, and empty builds a zeroed account stamped with the current time.
 */
package br.com.bravotia.p_ilhas.market;

import java.util.UUID;

public final class MarketAccount {
    private final UUID playerId;
    private int reputation;
    private double debt;
    private int completedSales;
    private int completedPurchases;
    private int defaultsCount;
    private long updatedAt;

    /**
     * Loaded values are normalized here: negative counters and timestamps become zero and debt is
     * sanitized, while reputation is kept exactly as given and may be negative.
     */
    public MarketAccount(UUID playerId, int reputation, double debt, int completedSales, int completedPurchases, int defaultsCount, long updatedAt) {
        this.playerId = playerId;
        this.reputation = reputation;
        this.debt = sanitizeMoney(debt);
        this.completedSales = Math.max(0, completedSales);
        this.completedPurchases = Math.max(0, completedPurchases);
        this.defaultsCount = Math.max(0, defaultsCount);
        this.updatedAt = Math.max(0L, updatedAt);
    }

    public static MarketAccount empty(UUID playerId) {
        return new MarketAccount(playerId, 0, 0.0D, 0, 0, 0, System.currentTimeMillis());
    }

    public UUID playerId() {
        return playerId;
    }

    public int reputation() {
        return reputation;
    }

    public double debt() {
        return debt;
    }

    public int completedSales() {
        return completedSales;
    }

    public int completedPurchases() {
        return completedPurchases;
    }

    public int defaultsCount() {
        return defaultsCount;
    }

    public long updatedAt() {
        return updatedAt;
    }

    public void addReputation(int amount) {
        // Math.addExact throws ArithmeticException on int overflow, so in that case both
        // reputation and updatedAt stay unchanged.
        reputation = Math.addExact(reputation, amount);
        touch();
    }

    public void setReputation(int value) {
        reputation = value;
        touch();
    }

    public void addDebt(double amount) {
        // Non-finite or non-positive amounts are ignored without refreshing the timestamp, so debt
        // can only grow through this method.
        if (!Double.isFinite(amount) || amount <= 0.0D) {
            return;
        }
        debt = sanitizeMoney(debt + amount);
        touch();
    }

    /**
     * Returns the amount actually settled, capped at the current debt: with debt 10.00, paying
     * 25.00 returns 10.00 and leaves debt at 0. Invalid amounts or an account without debt return
     * 0 and leave updatedAt untouched.
     */
    public double payDebt(double amount) {
        if (!Double.isFinite(amount) || amount <= 0.0D || debt <= 0.0D) {
            return 0.0D;
        }
        double paid = Math.min(debt, amount);
        debt = sanitizeMoney(debt - paid);
        touch();
        return paid;
    }

    public void setDebt(double value) {
        debt = sanitizeMoney(value);
        touch();
    }

    public void completedSale() {
        completedSales++;
        touch();
    }

    public void completedPurchase() {
        completedPurchases++;
        touch();
    }

    public void registeredDefault() {
        defaultsCount++;
        touch();
    }

    private void touch() {
        updatedAt = System.currentTimeMillis();
    }

    /**
     * Scales by 100, rounds half up and scales back, so 7.125 becomes 712.5, then 713, then 7.13.
     * NaN, infinities, negatives and anything at or below 1e-7 collapse to 0.
     */
    private static double sanitizeMoney(double value) {
        if (!Double.isFinite(value) || value <= 0.0000001D) {
            return 0.0D;
        }
        return Math.round(value * 100.0D) / 100.0D;
    }
}
