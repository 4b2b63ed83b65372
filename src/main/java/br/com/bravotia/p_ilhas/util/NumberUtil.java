package br.com.bravotia.p_ilhas.util;

/**
 * Lenient parsing for command and menu input: null or text that does not parse returns the
 * fallback instead of throwing.
 */
public final class NumberUtil {

    private NumberUtil() {}

    public static int parseInt(String raw, int fallback) {
        if (raw == null) return fallback;
        try { return Integer.parseInt(raw.trim()); }
        catch (NumberFormatException ignored) { return fallback; }
    }

    public static long parseLong(String raw, long fallback) {
        if (raw == null) return fallback;
        try { return Long.parseLong(raw.trim()); }
        catch (NumberFormatException ignored) { return fallback; }
    }

    /**
     * "NaN" and "Infinity" parse as such; callers check finiteness themselves.
     */
    public static double parseDouble(String raw, double fallback) {
        if (raw == null) return fallback;
        try { return Double.parseDouble(raw.trim()); }
        catch (NumberFormatException ignored) { return fallback; }
    }

    public static boolean isFinite(double value) {
        return Double.isFinite(value);
    }

    /**
     * False for zero, negatives, NaN and infinity.
     */
    public static boolean isPositive(double value) {
        return Double.isFinite(value) && value > 0D;
    }
}
