/*
 * Carries the facts about one mission progress event to matching code: where it happened, whether
 * the block was player-placed, generated or natural, its tags and a numeric amount. The compact
 * constructor swaps a null tag collection for an empty set, and the factories fill in the natural
 * flag or default the value to zero.
 */
package br.com.bravotia.p_ilhas.mission;

import br.com.bravotia.p_ilhas.util.BlockKey;

import java.util.Collection;
import java.util.Set;

public record MissionProgressContext(
        BlockKey position,
        boolean placedBlock,
        boolean generatedBlock,
        boolean naturalBlock,
        Collection<String> tags,
        double value
) {
    public MissionProgressContext {
        tags = tags == null ? Set.of() : tags;
    }

    public MissionProgressContext(BlockKey position, boolean placedBlock, boolean generatedBlock, boolean naturalBlock, Collection<String> tags) {
        this(position, placedBlock, generatedBlock, naturalBlock, tags, 0D);
    }

    /**
     * A context with no position, no tags and the natural flag set, for events that have no block
     * behind them.
     */
    public static MissionProgressContext empty() {
        return new MissionProgressContext(null, false, false, true, Set.of());
    }

    public static MissionProgressContext of(BlockKey position, boolean placedBlock, boolean generatedBlock, Collection<String> tags) {
        // Natural is derived as neither placed nor generated; for example, placed false and
        // generated true gives natural false.
        return new MissionProgressContext(position, placedBlock, generatedBlock, !placedBlock && !generatedBlock, tags == null ? Set.of() : tags);
    }

    public MissionProgressContext withPosition(BlockKey position) {
        return new MissionProgressContext(position, placedBlock, generatedBlock, naturalBlock, tags, value);
    }
}
