/*
 * `resolve` takes the in-memory state version, the last persisted version, the version of the
 * snapshot just written, whether the write succeeded and whether another save was requested. It
 * returns the new persisted version, the dirty flag and whether to save again.
 */
package br.com.bravotia.p_ilhas.season;

/** Works out the persisted version, dirty flag and repeat decision after a save attempt. */
final class SeasonSavePolicy {

    private SeasonSavePolicy() {}

    static Completion resolve(long currentStateVersion, long currentPersistedVersion,
                              long snapshotVersion, boolean success, boolean saveRequested) {
        long nextPersistedVersion = success
                ? Math.max(currentPersistedVersion, snapshotVersion)
                : currentPersistedVersion;
        boolean nextDirty = !success || currentStateVersion > nextPersistedVersion;
        // For example, with state 7, persisted 4 and snapshot 5, a success stores 5 and stays
        // dirty because 7 > 5, so it repeats. A failure keeps 4 and repeats only if another save
        // was requested.
        boolean repeat = saveRequested || (success && nextDirty);
        return new Completion(nextPersistedVersion, nextDirty, repeat);
    }

    record Completion(long persistedVersion, boolean dirty, boolean repeat) {
    }
}
