/*
 * Static helpers for ranking. `rank` orders island ids by points and cuts the list to a limit,
 * `position` finds one island's one-based place in that list, and `rewardPositions` lists the
 * positions 1..n that can be rewarded.
 */
package br.com.bravotia.p_ilhas.season;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** Pure ranking and reward-position rules used by the service. */
public final class SeasonRankingMath {

    private SeasonRankingMath() {}

    public static List<UUID> rank(Map<UUID, Long> points, int limit) {
        if (points == null || points.isEmpty() || limit <= 0) return List.of();
        // Null ids are dropped, and null or negative points count as 0. Ties are broken by
        // ascending UUID text, so with A=50, B=50 and C=80, C comes first, followed by whichever
        // of A or B has the smaller string.
        return points.entrySet().stream()
                .filter(entry -> entry.getKey() != null)
                .sorted(Comparator
                        .comparingLong((Map.Entry<UUID, Long> row) ->
                                Math.max(0, row.getValue() == null ? 0L : row.getValue()))
                        .reversed()
                        .thenComparing(entry -> entry.getKey().toString()))
                .limit(limit)
                .map(Map.Entry::getKey)
                .toList();
    }

    /** One-based rank; zero means the island is absent from the supplied ranking. */
    public static int position(List<UUID> ranking, UUID islandId) {
        // A null ranking or a null id is treated as absent.
        if (ranking == null || islandId == null) return 0;
        for (int index = 0; index < ranking.size(); index++) {
            if (islandId.equals(ranking.get(index))) return index + 1;
        }
        return 0;
    }

    public static List<Integer> rewardPositions(int configuredLimit, int available) {
        // The smaller of the two counts is used, floored at 0. A configured limit of 3 with 2
        // available gives [1, 2], and a negative limit gives an empty list.
        int size = Math.max(0, Math.min(configuredLimit, available));
        List<Integer> positions = new ArrayList<>(size);
        for (int i = 1; i <= size; i++) positions.add(i);
        return List.copyOf(positions);
    }
}
