/*
 * Walks a candidate list in round-robin windows so each tick handles at most limit items. window
 * picks the items and nextCursor advances the cursor; both wrap around, and floorMod lets them
 * accept any int cursor.
 */
package br.com.bravotia.p_ilhas.pet;

import java.util.ArrayList;
import java.util.List;

final class PetTickScheduler {

    private PetTickScheduler() {
    }

    // Returns up to limit candidates starting at cursor, wrapping around the list.
    static <T> List<T> window(List<T> candidates, int cursor, int limit) {
        if (candidates == null || candidates.isEmpty() || limit <= 0) {
            return List.of();
        }

        int size = candidates.size();
        int count = Math.min(size, limit);
        // floorMod keeps negative cursors in range; for example, a cursor of -1 with size 5 starts
        // at index 4.
        int start = Math.floorMod(cursor, size);
        List<T> selected = new ArrayList<>(count);

        for (int offset = 0; offset < count; offset++) {
            selected.add(candidates.get((start + offset) % size));
        }

        return selected;
    }

    static int nextCursor(int cursor, int candidateCount, int limit) {
        if (candidateCount <= 0 || limit <= 0) {
            return 0;
        }
        // When a window covers the whole list, the cursor resets to 0.
        if (limit >= candidateCount) {
            return 0;
        }

        int start = Math.floorMod(cursor, candidateCount);
        // The long sum avoids int overflow. Example: cursor 3, 5 candidates and limit 4 give
        // (3+4)%5 = 2.
        return (int) (((long) start + limit) % candidateCount);
    }
}
