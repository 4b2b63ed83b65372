/*
 * Immutable description of one selectable border style and its colour.
 */
package br.com.bravotia.p_ilhas.border;

import org.bukkit.Material;

public record BorderType(String id, String displayName, Material icon, String permission, String worldBorderColor) {}
