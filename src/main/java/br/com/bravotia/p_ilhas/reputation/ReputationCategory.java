/*
 * Immutable reputation category with its display name, menu icon, scoring weight and description
 * lines.
 */
package br.com.bravotia.p_ilhas.reputation;

import java.util.List;

import org.bukkit.Material;

public record ReputationCategory(
    String id,
    String displayName,
    Material icon,
    double weight,
    List<String> description
) {}
