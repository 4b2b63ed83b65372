package br.com.bravotia.p_ilhas.util;

import java.util.Locale;

public final class TextUtil {

    private static final String COLOR_CODES = "0123456789AaBbCcDdEeFfKkLlMmNnOoRrXx";
    private static final Locale BRAZIL = Locale.forLanguageTag("pt-BR");

    private TextUtil() {}

    /**
     * Turns '&' colour and format codes into legacy '§' codes; an '&' not followed by a code is
     * kept as typed.
     */
    public static String color(String text) {
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length - 1; i++) {
            if (chars[i] == '&' && COLOR_CODES.indexOf(chars[i + 1]) >= 0) {
                chars[i] = '§';
                chars[i + 1] = Character.toLowerCase(chars[i + 1]);
            }
        }
        return new String(chars);
    }

    /**
     * Two decimals with Brazilian grouping, e.g. 1234.5 gives "1.234,50". Display only.
     */
    public static String money(double value) {
        return String.format(BRAZIL, "%,.2f", value);
    }

    /**
     * Largest units first, zero units left out, e.g. 90061000 gives "1d 1h 1m 1s"; under a second
     * gives "0s". Display only.
     */
    public static String durationMillis(long millis) {
        long seconds = Math.max(0L, millis) / 1000L;
        long days = seconds / 86400L;
        long hours = seconds % 86400L / 3600L;
        long minutes = seconds % 3600L / 60L;
        long rest = seconds % 60L;
        StringBuilder builder = new StringBuilder();
        if (days > 0) builder.append(days).append("d ");
        if (hours > 0) builder.append(hours).append("h ");
        if (minutes > 0) builder.append(minutes).append("m ");
        if (rest > 0 || builder.isEmpty()) builder.append(rest).append('s');
        return builder.toString().trim();
    }
}
