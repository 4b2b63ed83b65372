/*
 * Immutable goal definition whose constructor clamps every to at least 1, keeping division valid,
 * and clamps xp and maxRewards to at least 0.
 */
package br.com.bravotia.p_ilhas.progression;

public record ProgressionGoal(
        String id,
        ProgressionPeriod period,
        long every,
        long xp,
        int maxRewards
) {

    public ProgressionGoal {
        every = Math.max(
                1L,
                every
        );

        xp = Math.max(
                0L,
                xp
        );

        maxRewards = Math.max(
                0,
                maxRewards
        );
    }
}
