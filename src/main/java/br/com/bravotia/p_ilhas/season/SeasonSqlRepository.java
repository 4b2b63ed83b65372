/*
 * Stores seasonal state in SQL tables: island progress, trophies, season and global-event history,
 * reward operations, and one runtime text value. Most fields are kept as YAML text inside columns.
 * load, loadRuntime and save each first check whether they run on the storage service's history
 * thread; if not, they resubmit themselves there through callHistoryConfirmed, so their database
 * work runs on that thread. load reads the four tables into an immutable snapshot, and save writes
 * one back inside a single transaction by emptying and refilling each table. The loadFailed flag
 * tells callers whether the last read failed or simply found nothing.
 */
package br.com.bravotia.p_ilhas.season;

import br.com.bravotia.p_ilhas.P_Ilhas;
import br.com.bravotia.p_ilhas.storage.StorageService;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.configuration.file.YamlConfiguration;

public final class SeasonSqlRepository {
    private final P_Ilhas plugin;
    private final StorageService storage;
    /**
     * Volatile so that a value written on the history thread is visible to callers reading
     * loadFailed() from another thread.
     */
    private volatile boolean loadFailed;

    public SeasonSqlRepository(P_Ilhas plugin) {
        this.plugin = plugin;
        this.storage = plugin.getStorageService();
    }

    public SeasonDataSnapshot load() {
        if (!storage.isHistoryThread()) {
            // The submitted call re-enters load on the history thread, where the check passes and
            // the real read runs.
            return storage.callHistoryConfirmed(this::load);
        }

        // Reset on every attempt so that a failure from an earlier load does not linger after a
        // successful one.
        loadFailed = false;
        Map<UUID, SeasonProgress> progress = new LinkedHashMap<>();
        Map<UUID, List<SeasonTrophy>> trophies = new LinkedHashMap<>();
        List<SeasonHistoryEntry> history = new ArrayList<>();
        List<GlobalEventHistoryEntry> global = new ArrayList<>();
        Map<String, SeasonRewardOperation> ops = new LinkedHashMap<>();

        try (Connection con = storage.openConnection()) {
            try (Statement st = con.createStatement(); ResultSet rs = st.executeQuery("SELECT * FROM season_progress")) {
                while (rs.next()) {
                    // A malformed island_id throws here; that exception aborts the whole load into
                    // the catch below rather than skipping the row.
                    UUID id = UUID.fromString(rs.getString("island_id"));
                    YamlConfiguration cy = yaml(rs.getString("categories"));
                    Map<String, Long> map = new LinkedHashMap<>();
                    var sec = cy.getConfigurationSection("categories");
                    // Only top-level keys under categories are read, each as a long; a missing or
                    // non-numeric value becomes 0.
                    if (sec != null) sec.getKeys(false).forEach(k -> map.put(k, sec.getLong(k)));
                    YamlConfiguration ry = yaml(rs.getString("placements"));
                    progress.put(id, new SeasonProgress(id, rs.getLong("points"), map,
                            ry.getStringList("placements"), rs.getLong("updated_at")));
                }
            }

            // The ordering means each island's trophy list is filled oldest first. Missing YAML
            // keys fall back to the literal defaults below.
            try (Statement st = con.createStatement(); ResultSet rs = st.executeQuery("SELECT * FROM season_trophies ORDER BY awarded_at")) {
                while (rs.next()) {
                    UUID id = UUID.fromString(rs.getString("island_id"));
                    YamlConfiguration y = yaml(rs.getString("trophy_data"));
                    trophies.computeIfAbsent(id, x -> new ArrayList<>()).add(new SeasonTrophy(
                            y.getString("id", "unknown"), y.getString("display", "Trophy"),
                            y.getString("season", ""), y.getInt("position", 0), y.getLong("awarded", 0L),
                            y.getString("source", "UNKNOWN")));
                }
            }

            try (Statement st = con.createStatement(); ResultSet rs = st.executeQuery("SELECT * FROM season_history ORDER BY ended_at")) {
                while (rs.next()) {
                    String type = rs.getString("history_type");
                    YamlConfiguration y = yaml(rs.getString("history_data"));
                    // The history_type column picks the parser; rows whose type is neither SEASON
                    // nor GLOBAL are skipped silently.
                    if ("SEASON".equals(type)) history.add(readSeasonHistory(y));
                    else if ("GLOBAL".equals(type)) global.add(readGlobalHistory(y));
                }
            }

            try (Statement st = con.createStatement(); ResultSet rs = st.executeQuery("SELECT * FROM season_reward_operations")) {
                while (rs.next()) {
                    YamlConfiguration y = yaml(rs.getString("operation_data"));
                    String id = rs.getString("operation_id");
                    // parseUuid yields null for a missing, blank or malformed island, so the
                    // operation is still loaded, with no island. PENDING is passed as the fallback
                    // status.
                    UUID island = parseUuid(y.getString("island"));
                    ops.put(id, new SeasonRewardOperation(id, y.getString("source", "UNKNOWN"),
                            island, y.getString("season", ""), y.getInt("position"), y.getLong("score"),
                            y.getLong("season_points"), y.getString("trophy", ""), y.getStringList("commands"),
                            SeasonRewardStatus.parse(y.getString("status"), SeasonRewardStatus.PENDING),
                            y.getLong("created"), y.getLong("updated")));
                }
            }
        } catch (Exception exception) {
            // Any exception discards everything read so far. The empty snapshot plus this flag
            // lets callers tell a failed read from empty tables.
            loadFailed = true;
            plugin.getLogger().log(Level.SEVERE, "Failed to load seasonal SQL data", exception);
            return SeasonDataSnapshot.empty();
        }

        // Each inner list is copied first because Map.copyOf copies only the outer map and would
        // keep the mutable ArrayLists.
        Map<UUID, List<SeasonTrophy>> immutable = new LinkedHashMap<>();
        trophies.forEach((k, v) -> immutable.put(k, List.copyOf(v)));
        return new SeasonDataSnapshot(
                Map.copyOf(progress),
                Map.copyOf(immutable),
                List.copyOf(history),
                List.copyOf(global),
                Map.copyOf(ops)
        );
    }

    public boolean loadFailed() {
        return loadFailed;
    }

    /**
     * The flag is cleared before the thread check and again when the call re-enters on the history
     * thread.
     */
    public String loadRuntime() {
        loadFailed = false;
        if (!storage.isHistoryThread()) {
            return storage.callHistoryConfirmed(this::loadRuntime);
        }

        try (Connection con = storage.openConnection();
                java.sql.PreparedStatement ps = con.prepareStatement(
                        "SELECT runtime_data FROM season_runtime WHERE runtime_key=?")) {
            ps.setString(1, "active");
            try (ResultSet rs = ps.executeQuery()) {
                // A missing row, a null column and a failure all return an empty string; only
                // loadFailed distinguishes the failure.
                return rs.next() ? Objects.toString(rs.getString(1), "") : "";
            }
        } catch (SQLException exception) {
            loadFailed = true;
            plugin.getLogger().log(Level.SEVERE, "Failed to load seasonal runtime SQL data", exception);
            return "";
        }
    }

    public boolean save(SeasonDataSnapshot snapshot) {
        // Passing null skips replaceRuntime, so the stored runtime row is left untouched.
        return save(snapshot, null);
    }

    public boolean save(SeasonDataSnapshot snapshot, String runtimeYaml) {
        if (!storage.isHistoryThread()) {
            return storage.callHistoryConfirmed(() -> save(snapshot, runtimeYaml));
        }

        try (Connection con = storage.openConnection()) {
            // Auto-commit is disabled so that all deletes and inserts commit together. If any step
            // fails, the rollback restores the previous contents instead of leaving tables
            // emptied.
            con.setAutoCommit(false);
            try {
                replaceProgress(con, snapshot.progress());
                replaceTrophies(con, snapshot.trophies());
                replaceHistory(con, snapshot.history(), snapshot.globalHistory());
                replaceOperations(con, snapshot.rewardOperations());
                if (runtimeYaml != null) replaceRuntime(con, runtimeYaml);
                con.commit();
                return true;
            } catch (Exception e) {
                con.rollback();
                // Rethrown so the outer catch logs it and returns false; try-with-resources closes
                // the connection either way.
                throw e;
            }
        } catch (Exception exception) {
            plugin.getLogger().log(Level.SEVERE, "Failed to save seasonal SQL data", exception);
            return false;
        }
    }

    /**
     * Delete-then-insert replaces the single row keyed "active". updated_at is the write time, not
     * a value taken from the snapshot.
     */
    private void replaceRuntime(Connection con, String runtimeYaml) throws SQLException {
        try (java.sql.PreparedStatement delete = con.prepareStatement(
                "DELETE FROM season_runtime WHERE runtime_key=?")) {
            delete.setString(1, "active");
            delete.executeUpdate();
        }
        try (java.sql.PreparedStatement insert = con.prepareStatement(
                "INSERT INTO season_runtime(runtime_key,runtime_data,updated_at) VALUES(?,?,?)")) {
            insert.setString(1, "active");
            insert.setString(2, runtimeYaml);
            insert.setLong(3, System.currentTimeMillis());
            insert.executeUpdate();
        }
    }

    /**
     * The table is fully replaced: every row is deleted, then the whole map is batched, so an
     * empty map leaves the table empty.
     */
    private void replaceProgress(Connection con, Map<UUID, SeasonProgress> values) throws SQLException {
        try (Statement st = con.createStatement()) { st.executeUpdate("DELETE FROM season_progress"); }
        try (PreparedStatement ps = con.prepareStatement(
                "INSERT INTO season_progress(island_id,points,categories,placements,updated_at) VALUES(?,?,?,?,?)")) {
            for (SeasonProgress v : values.values()) {
                YamlConfiguration c = new YamlConfiguration();
                // Each category goes to the path categories.<key>. Because '.' is
                // YamlConfiguration's path separator, a key comes back as the same top-level entry
                // on load only if it contains no dot.
                v.categories().forEach((k, x) -> c.set("categories." + k, x));
                YamlConfiguration r = new YamlConfiguration();
                // Stored as a list under "placements" to match the getStringList read in load.
                r.set("placements", new ArrayList<>(v.rewardedPlacements()));
                ps.setString(1, v.islandId().toString());
                ps.setLong(2, v.points());
                ps.setString(3, c.saveToString());
                ps.setString(4, r.saveToString());
                ps.setLong(5, v.updatedAt());
                ps.addBatch();
            }
            ps.executeBatch();
        }
    }

    private void replaceTrophies(Connection con, Map<UUID, List<SeasonTrophy>> values) throws SQLException {
        try (Statement st = con.createStatement()) { st.executeUpdate("DELETE FROM season_trophies"); }
        try (PreparedStatement ps = con.prepareStatement(
                "INSERT INTO season_trophies(island_id,trophy_key,trophy_data,awarded_at) VALUES(?,?,?,?)")) {
            for (var e : values.entrySet()) {
                // The counter restarts for each island, and the trophy_key suffix keeps keys
                // distinct within one island. For example, two "gold" trophies in season "s1" from
                // source "RANK" get gold:s1:RANK:0 and gold:s1:RANK:1.
                int i = 0;
                for (SeasonTrophy t : e.getValue()) {
                    YamlConfiguration y = new YamlConfiguration();
                    y.set("id", t.id()); y.set("display", t.displayName());
                    y.set("season", t.seasonId()); y.set("position", t.position());
                    y.set("awarded", t.awardedAt()); y.set("source", t.source());
                    ps.setString(1, e.getKey().toString());
                    ps.setString(2, t.id() + ":" + t.seasonId() + ":" + t.source() + ":" + i++);
                    ps.setString(3, y.saveToString());
                    ps.setLong(4, t.awardedAt());
                    ps.addBatch();
                }
            }
            ps.executeBatch();
        }
    }

    private void replaceHistory(Connection con, List<SeasonHistoryEntry> seasons,
                                List<GlobalEventHistoryEntry> globals) throws SQLException {
        try (Statement st = con.createStatement()) { st.executeUpdate("DELETE FROM season_history"); }
        try (PreparedStatement ps = con.prepareStatement(
                "INSERT INTO season_history(history_key,history_type,history_data,ended_at) VALUES(?,?,?,?)")) {
            // The S:/G: prefixes and per-list indexes keep keys apart. A season and an event both
            // named "spring" become S:spring:0 and G:spring:0.
            int i = 0;
            for (SeasonHistoryEntry h : seasons) {
                ps.setString(1, "S:" + h.seasonId() + ":" + i++);
                ps.setString(2, "SEASON"); ps.setString(3, writeSeasonHistory(h).saveToString());
                ps.setLong(4, h.endedAt()); ps.addBatch();
            }
            // Reset so that global entries are numbered from 0, independent of the season count.
            i = 0;
            for (GlobalEventHistoryEntry h : globals) {
                ps.setString(1, "G:" + h.eventId() + ":" + i++);
                ps.setString(2, "GLOBAL"); ps.setString(3, writeGlobalHistory(h).saveToString());
                ps.setLong(4, h.endedAt()); ps.addBatch();
            }
            ps.executeBatch();
        }
    }

    private void replaceOperations(Connection con, Map<String, SeasonRewardOperation> values) throws SQLException {
        try (Statement st = con.createStatement()) { st.executeUpdate("DELETE FROM season_reward_operations"); }
        try (PreparedStatement ps = con.prepareStatement(
                "INSERT INTO season_reward_operations(operation_id,operation_data,updated_at) VALUES(?,?,?)")) {
            for (SeasonRewardOperation o : values.values()) {
                YamlConfiguration y = new YamlConfiguration();
                // A null island is written as an empty string, which parseUuid turns back into
                // null on load.
                y.set("source", o.source()); y.set("island", o.islandId() == null ? "" : o.islandId().toString());
                y.set("season", o.seasonId()); y.set("position", o.position());
                y.set("score", o.score()); y.set("season_points", o.seasonPoints());
                y.set("trophy", o.trophyId()); y.set("commands", o.commands());
                y.set("status", o.status().name()); y.set("created", o.createdAt()); y.set("updated", o.updatedAt());
                ps.setString(1, o.id()); ps.setString(2, y.saveToString()); ps.setLong(3, o.updatedAt()); ps.addBatch();
            }
            ps.executeBatch();
        }
    }

    /**
     * Null or blank text gives an empty configuration. A parse error is swallowed and leaves
     * whatever was loaded, so the getters return their defaults instead of failing the load.
     */
    private static YamlConfiguration yaml(String text) {
        YamlConfiguration y = new YamlConfiguration();
        if (text == null || text.isBlank()) return y;
        try { y.loadFromString(text); } catch (Exception ignored) {}
        return y;
    }

    private static UUID parseUuid(String raw) {
        // Returns null for null, blank or malformed text instead of throwing.
        try { return raw == null || raw.isBlank() ? null : UUID.fromString(raw); } catch (Exception e) { return null; }
    }

    private static YamlConfiguration writeSeasonHistory(SeasonHistoryEntry h) {
        YamlConfiguration y = new YamlConfiguration();
        y.set("id", h.seasonId()); y.set("name", h.displayName());
        y.set("started", h.startedAt()); y.set("ended", h.endedAt());
        y.set("participants", h.participatingIslands()); y.set("total", h.totalPoints());
        int i = 0;
        // Winners are written under index keys winners.0, winners.1 and so on, in list order;
        // readSeasonHistory walks them back with getKeys(false).
        for (SeasonHistoryEntry.Winner w : h.winners()) {
            String b = "winners." + i++;
            y.set(b + ".position", w.position()); y.set(b + ".island", w.islandId().toString());
            y.set(b + ".name", w.islandName()); y.set(b + ".owner", w.ownerName()); y.set(b + ".points", w.points());
        }
        return y;
    }

    private static SeasonHistoryEntry readSeasonHistory(YamlConfiguration y) {
        List<SeasonHistoryEntry.Winner> w = new ArrayList<>();
        var s = y.getConfigurationSection("winners");
        if (s != null) for (String k : s.getKeys(false)) {
            UUID id = parseUuid(s.getString(k + ".island"));
            // A winner without a parseable island is dropped. Name and owner default to "Island"
            // and "Unknown".
            if (id != null) w.add(new SeasonHistoryEntry.Winner(s.getInt(k + ".position"), id,
                    s.getString(k + ".name", "Island"), s.getString(k + ".owner", "Unknown"), s.getLong(k + ".points")));
        }
        return new SeasonHistoryEntry(y.getString("id", "unknown"), y.getString("name", "Season"),
                y.getLong("started"), y.getLong("ended"), List.copyOf(w), y.getLong("participants"), y.getLong("total"));
    }

    private static YamlConfiguration writeGlobalHistory(GlobalEventHistoryEntry h) {
        YamlConfiguration y = new YamlConfiguration();
        y.set("id", h.eventId()); y.set("name", h.displayName());
        y.set("started", h.startedAt()); y.set("ended", h.endedAt());
        y.set("participants", h.participatingIslands()); y.set("total", h.totalContribution());
        int i = 0;
        for (GlobalEventHistoryEntry.Winner w : h.winners()) {
            String b = "winners." + i++;
            y.set(b + ".position", w.position()); y.set(b + ".island", w.islandId().toString());
            y.set(b + ".name", w.islandName()); y.set(b + ".owner", w.ownerName()); y.set(b + ".points", w.contribution());
        }
        return y;
    }

    private static GlobalEventHistoryEntry readGlobalHistory(YamlConfiguration y) {
        List<GlobalEventHistoryEntry.Winner> w = new ArrayList<>();
        var s = y.getConfigurationSection("winners");
        if (s != null) for (String k : s.getKeys(false)) {
            UUID id = parseUuid(s.getString(k + ".island"));
            // Same rule as season history: a winner without a valid island is dropped.
            if (id != null) w.add(new GlobalEventHistoryEntry.Winner(s.getInt(k + ".position"), id,
                    s.getString(k + ".name", "Island"), s.getString(k + ".owner", "Unknown"), s.getLong(k + ".points")));
        }
        // Unlike season history, the name defaults to "Event".
        return new GlobalEventHistoryEntry(y.getString("id", "unknown"), y.getString("name", "Event"),
                y.getLong("started"), y.getLong("ended"), List.copyOf(w), y.getLong("participants"), y.getLong("total"));
    }
}
