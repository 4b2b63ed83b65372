/*
 * Money helpers that split a purchase between the vault balance and new debt, rounded to cents;
 * non-finite or negative inputs count as zero.
 */
package br.com.bravotia.p_ilhas.market;

public final class MarketMath {

    private MarketMath() {
    }

    public record Settlement(double withdrawnFromVault, double debtCreated) {
    }

    /**
     * The vault covers what it can and the rest becomes debt. With balance 10.007 and price 20,
     * rounding gives 10.01, above the balance, so it floors to 10.00 and debt is 10.00.
     */
    public static Settlement settlement(double vaultBalance, double totalPrice) {
        double safePrice = finitePositive(totalPrice);
        double safeBalance = finitePositive(vaultBalance);
        double withdrawn = roundMoney(Math.min(safeBalance, safePrice));
        if (withdrawn > safeBalance) {
            withdrawn = Math.floor(safeBalance * 100D) / 100D;
        }
        double debt = roundMoney(Math.max(0D, safePrice - withdrawn));
        return new Settlement(withdrawn, debt);
    }

    public static boolean canAccess(double debt, int reputation, int minimumReputation) {
        return finitePositive(debt) <= 0D && reputation >= minimumReputation;
    }

    public static double roundMoney(double value) {
        // Non-finite values and anything at most 1e-7, negatives included, become 0; otherwise
        // rounds to cents, e.g. 3.456 becomes 3.46.
        if (!Double.isFinite(value) || value <= 0.0000001D) {
            return 0D;
        }
        return Math.round(value * 100D) / 100D;
    }

    private static double finitePositive(double value) {
        return Double.isFinite(value) && value > 0D ? value : 0D;
    }
}
