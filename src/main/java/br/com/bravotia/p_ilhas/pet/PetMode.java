/*
 * Pet behaviour mode; parse trims and upper-cases the text, so " stay " gives STAY, while null or
 * unknown text falls back to FOLLOW.
 */
package br.com.bravotia.p_ilhas.pet;

import java.util.Locale;

public enum PetMode {
    FOLLOW,
    STAY;

    public static PetMode parse(String raw) {
        if (raw == null) {
            return FOLLOW;
        }
        try {
            return PetMode.valueOf(raw.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return FOLLOW;
        }
    }
}
