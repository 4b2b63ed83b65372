/*
 * Maps block positions to owning island UUIDs. Positions are grouped by chunk, and each block is
 * packed into an int within its chunk. A reverse index from island to positions lets removeIsland
 * work without scanning every chunk. put, remove and removeIsland keep both maps in step and drop
 * empty chunk maps and empty reverse sets.
 */
package br.com.bravotia.p_ilhas.storage;

import br.com.bravotia.p_ilhas.util.BlockKey;
import br.com.bravotia.p_ilhas.util.ChunkKey;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class CompactBlockIndex {
    /**
     * Chunk key, then packed in-chunk position, then owner island.
     */
    private final Map<ChunkKey, Map<Integer, UUID>> chunks = new ConcurrentHashMap<>();
    private final Map<UUID, Set<PositionRef>> positionsByIsland = new ConcurrentHashMap<>();

    public void put(BlockKey key, UUID islandId) {
        if (key == null || islandId == null) return;
        ChunkKey chunk = chunk(key);
        int packed = pack(key);
        // A one-element array lets the compute lambda pass back the owner it replaced.
        UUID[] previousHolder = new UUID[1];
        // Creating and filling the inner map under the chunk entry's lock stops the empty-map
        // check in remove from discarding a map that a put is filling.
        chunks.compute(chunk, (ignored, positions) -> {
            Map<Integer, UUID> target = positions == null ? new ConcurrentHashMap<>() : positions;
            previousHolder[0] = target.put(packed, islandId);
            return target;
        });
        UUID previous = previousHolder[0];
        PositionRef reference = new PositionRef(chunk, packed);
        // When another island's block is overwritten, its reference moves from the old owner's
        // reverse set to the new owner's.
        if (previous != null && !previous.equals(islandId)) removeReverse(previous, reference);
        positionsByIsland.computeIfAbsent(islandId, ignored -> ConcurrentHashMap.newKeySet()).add(reference);
    }

    public UUID owner(BlockKey key) {
        if (key == null) return null;
        Map<Integer, UUID> positions = chunks.get(chunk(key));
        return positions == null ? null : positions.get(pack(key));
    }

    public boolean contains(BlockKey key) { return owner(key) != null; }

    public UUID remove(BlockKey key) {
        if (key == null) return null;
        ChunkKey chunk = chunk(key);
        Map<Integer, UUID> positions = chunks.get(chunk);
        if (positions == null) return null;
        int packed = pack(key);
        UUID removed = positions.remove(packed);
        // Conditional remove: the chunk entry is dropped only if its inner map is still empty
        // while the entry is locked.
        if (positions.isEmpty()) chunks.computeIfPresent(chunk, (ignored, current) -> current.isEmpty() ? null : current);
        // The reverse set changes only when a block was actually removed.
        if (removed != null) removeReverse(removed, new PositionRef(chunk, packed));
        return removed;
    }

    public int removeIsland(UUID islandId) {
        if (islandId == null) return 0;
        Set<PositionRef> references = positionsByIsland.remove(islandId);
        if (references == null || references.isEmpty()) return 0;
        int removed = 0;
        for (PositionRef reference : references) {
            Map<Integer, UUID> positions = chunks.get(reference.chunk);
            if (positions == null) continue;
            // The two-argument remove deletes and counts only positions still owned by this
            // island. The reverse set was detached first, so a later put for this island starts a
            // new set.
            if (positions.remove(reference.packed, islandId)) removed++;
            if (positions.isEmpty()) chunks.computeIfPresent(reference.chunk, (ignored, current) -> current.isEmpty() ? null : current);
        }
        return removed;
    }

    public int size() {
        return chunks.values().stream().mapToInt(Map::size).sum();
    }

    public int chunkCount() { return chunks.size(); }

    /**
     * An arithmetic shift floors to chunk coordinates: x = -1 gives -1 and x = 17 gives 1.
     */
    private static ChunkKey chunk(BlockKey key) { return new ChunkKey(key.world(), key.x() >> 4, key.z() >> 4); }
    private static int pack(BlockKey key) {
        // Local x goes in the top 4 bits, local z in the next 4, and the low 24 bits of y below
        // them. Example: x=17, z=-3, y=64 gives local 1 and 13, so (1<<28)|(13<<24)|64 =
        // 486539328.
        return ((key.x() & 15) << 28) | ((key.z() & 15) << 24) | (key.y() & 0x00FF_FFFF);
    }

    private void removeReverse(UUID islandId, PositionRef reference) {
        Set<PositionRef> references = positionsByIsland.get(islandId);
        if (references == null) return;
        references.remove(reference);
        // The two-argument remove drops the set only if it is still the one mapped to the island.
        if (references.isEmpty()) positionsByIsland.remove(islandId, references);
    }

    private record PositionRef(ChunkKey chunk, int packed) {}
}
