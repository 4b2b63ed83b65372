/*
 * A season counts as active with a nonblank id, a start, and no passed end.
 */
package br.com.bravotia.p_ilhas.season;

public record ActiveSeason(String id, String displayName, long startedAt, long endsAt) {
    public boolean active(long now) { return !id.isBlank() && startedAt > 0 && (endsAt <= 0 || now < endsAt); }
}
