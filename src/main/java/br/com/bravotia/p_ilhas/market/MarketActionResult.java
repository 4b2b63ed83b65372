/*
 * Immutable outcome of a market action, made of a success flag, a code that callers turn into a
 * language key, an optional order and an optional money amount. Factories that omit the order set
 * it to null, and those that omit the amount set it to zero.
 */
package br.com.bravotia.p_ilhas.market;

public record MarketActionResult(boolean success, String code, MarketOrder order, double amount) {
    public static MarketActionResult ok(String code) {
        return new MarketActionResult(true, code, null, 0.0D);
    }

    public static MarketActionResult ok(String code, MarketOrder order) {
        return new MarketActionResult(true, code, order, 0.0D);
    }

    public static MarketActionResult ok(String code, MarketOrder order, double amount) {
        return new MarketActionResult(true, code, order, amount);
    }

    public static MarketActionResult ok(String code, double amount) {
        return new MarketActionResult(true, code, null, amount);
    }

    public static MarketActionResult fail(String code) {
        return new MarketActionResult(false, code, null, 0.0D);
    }
}
