package br.com.bravotia.p_ilhas.ability;

import java.util.List;

import org.bukkit.Material;

/**
 * Immutable ability metadata.
 *
 * <p>The constructor normalizes missing optional fields to defaults.</p>
 *
 * @param id ability identifier
 * @param type runtime ability family
 * @param displayName display name
 * @param description lore lines
 * @param icon GUI material
 * @param requiredLevel level required to unlock it
 * @param enabled global catalog switch
 * @param defaultActive whether the ability starts active
 * @param permission optional permission node
 * @param priority GUI ordering priority
 */
public record AbilityDefinition(
    String id,
    AbilityType type,
    String displayName,
    List<String> description,
    Material icon,
    int requiredLevel,
    boolean enabled,
    boolean defaultActive,
    String permission,
    int priority) {
  public AbilityDefinition {
    // List.copyOf makes the lore immutable and detached from the caller's list, so later edits to
    // that list do not leak in; it rejects null lines.
    description = description == null ? List.of() : List.copyOf(description);
    icon = icon == null ? Material.NETHER_STAR : icon;
    // A missing permission becomes an empty string, so readers never need a null check; given
    // values are stored trimmed.
    permission = permission == null ? "" : permission.trim();
  }
}
