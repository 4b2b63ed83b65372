/*
 * Defines the three island dimensions, each tied to a config key, a Bukkit world environment and a
 * display name. parse turns free text into a dimension and falls back to a caller-supplied
 * default.
 */
package br.com.bravotia.p_ilhas.island;

import java.util.Locale;

import org.bukkit.World;

public enum IslandDimension {
    OVERWORLD("overworld", World.Environment.NORMAL, "Mundo Normal"),
    NETHER("nether", World.Environment.NETHER, "Nether"),
    END("end", World.Environment.THE_END, "End");

    private final String configKey;
    private final World.Environment environment;
    private final String displayName;

    IslandDimension(String configKey, World.Environment environment, String displayName) {
        this.configKey = configKey;
        this.environment = environment;
        this.displayName = displayName;
    }

    public String configKey() {
        return this.configKey;
    }

    public World.Environment environment() {
        return this.environment;
    }

    public String displayName() {
        return this.displayName;
    }

    public static IslandDimension parse(String raw, IslandDimension fallback) {
        if (raw == null || raw.isBlank()) {
            return fallback;
        }
        // Upper-casing with Locale.ROOT makes matching case-insensitive, so "nether", "End" and
        // "overworld" resolve through valueOf, while "normal" and "mundo" map to OVERWORLD and
        // "fim" maps to END.
        String normalized = raw.toUpperCase(Locale.ROOT);
        if (normalized.equals("NORMAL") || normalized.equals("MUNDO")) {
            return OVERWORLD;
        }
        if (normalized.equals("FIM")) {
            return END;
        }
        try {
            return IslandDimension.valueOf(normalized);
        } catch (IllegalArgumentException ignored) {
            // Text is not trimmed, so " nether" and unknown words like "sky" both return the
            // fallback, which may itself be null.
            return fallback;
        }
    }
}
