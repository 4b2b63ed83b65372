/*
 * Immutable progression snapshot for one period key. A null key becomes empty, and negative
 * progress or awarded values are clamped to 0.
 */
package br.com.bravotia.p_ilhas.progression;

public record ProgressionState(String periodKey, long progress, long awarded) {

    public ProgressionState {
        periodKey = periodKey == null ? "" : periodKey;
        progress = Math.max(0L, progress);
        awarded = Math.max(0L, awarded);
    }
}
