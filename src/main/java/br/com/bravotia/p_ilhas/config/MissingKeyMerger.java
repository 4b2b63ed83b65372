/*
 * Copies leaf values from a defaults section into a target section under an optional prefix and
 * returns the paths it added.
 */
package br.com.bravotia.p_ilhas.config;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.configuration.ConfigurationSection;

/**
 * Adds missing configuration keys without modifying values already chosen by the server owner.
 */
public final class MissingKeyMerger {
    private MissingKeyMerger() {
    }

    public static List<String> merge(ConfigurationSection target, ConfigurationSection defaults, String targetPrefix) {
        List<String> added = new ArrayList<>();
        if (target == null || defaults == null) {
            return added;
        }
        // With prefix lang, default key a.b goes to lang.a.b; a null or blank prefix copies keys
        // at the root.
        String prefix = targetPrefix == null || targetPrefix.isBlank() ? "" : targetPrefix + ".";
        for (String key : defaults.getKeys(true)) {
            // Only leaves are copied, so a section found in both is filled in key by key rather
            // than skipped whole.
            if (defaults.isConfigurationSection(key)) {
                continue;
            }
            String destination = prefix + key;
            if (!target.contains(destination)) {
                target.set(destination, defaults.get(key));
                added.add(destination);
            }
        }
        return added;
    }
}
