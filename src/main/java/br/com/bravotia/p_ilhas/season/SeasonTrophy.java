/*
 * Immutable trophy awarded to an island, persisted by SeasonSqlRepository as YAML.
 */
package br.com.bravotia.p_ilhas.season;

public record SeasonTrophy(String id, String displayName, String seasonId, int position,
                           long awardedAt, String source) {
}
