/*
 * Immutable record of one voter's vote on one island in one category. It is validated whenever it
 * is built, from storage or from a new vote.
 */
package br.com.bravotia.p_ilhas.reputation;

import java.util.Locale;
import java.util.UUID;

public record ReputationVote(
    UUID islandId,
    UUID voterId,
    String categoryId,
    int value,
    long updatedAt
) {
    /**
     * Throws IllegalArgumentException for null ids, a blank category, or any value other than 1 or
     * -1. The category is lowercased and trimmed, and a negative timestamp becomes 0.
     */
    public ReputationVote {
        if (islandId == null || voterId == null) throw new IllegalArgumentException("Ilha e votante sao obrigatorios.");
        categoryId = categoryId == null ? "" : categoryId.toLowerCase(Locale.ROOT).trim();
        if (categoryId.isBlank()) throw new IllegalArgumentException("Categoria de reputacao obrigatoria.");
        if (value != 1 && value != -1) throw new IllegalArgumentException("O voto deve ser positivo (1) ou negativo (-1).");
        updatedAt = Math.max(0L, updatedAt);
    }
}
