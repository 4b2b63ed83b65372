/*
 * Immutable mission category: display name, icon, description lines, sort order and enabled flag.
 */
package br.com.bravotia.p_ilhas.mission;

import java.util.List;

import org.bukkit.Material;

public record MissionCategory(
        String id,
        String displayName,
        Material icon,
        List<String> description,
        int order,
        boolean enabled) {
}
