/*
 * Describes one season reward for one ranked island: its id, source, season, position, scores,
 * trophy id and command list, plus a status and timestamps. The constructor replaces nulls with
 * defaults and clamps negative numbers. After construction, only `status` and `updatedAt` change,
 * through `setStatus`, which moves the timestamp forward only.
 */
package br.com.bravotia.p_ilhas.season;

import java.util.List;
import java.util.UUID;

/** Award request for one ranked island. */
public final class SeasonRewardOperation {

    private final String id;
    private final String source;
    private final UUID islandId;
    private final String seasonId;
    private final int position;
    private final long score;
    private final long seasonPoints;
    private final String trophyId;
    private final List<String> commands;
    private final long createdAt;
    private SeasonRewardStatus status;
    private long updatedAt;

    public SeasonRewardOperation(String id, String source, UUID islandId, String seasonId,
                                 int position, long score, long seasonPoints, String trophyId,
                                 List<String> commands, SeasonRewardStatus status,
                                 long createdAt, long updatedAt) {
        // Null text fields become empty strings, except `source`, which becomes "UNKNOWN".
        this.id = id == null ? "" : id;
        this.source = source == null ? "UNKNOWN" : source;
        this.islandId = islandId;
        this.seasonId = seasonId == null ? "" : seasonId;
        this.position = Math.max(0, position);
        this.score = Math.max(0, score);
        this.seasonPoints = Math.max(0, seasonPoints);
        this.trophyId = trophyId == null ? "" : trophyId;
        // `List.copyOf` makes an unmodifiable copy and throws NullPointerException if any command
        // is null.
        this.commands = commands == null ? List.of() : List.copyOf(commands);
        // A missing status starts the operation at PENDING.
        this.status = status == null ? SeasonRewardStatus.PENDING : status;
        this.createdAt = Math.max(0, createdAt);
        // `updatedAt` is never earlier than `createdAt`: a createdAt of 100 with an updatedAt of
        // 50 stores 100.
        this.updatedAt = Math.max(this.createdAt, updatedAt);
    }

    public String id() { return id; }
    public String source() { return source; }
    public UUID islandId() { return islandId; }
    public String seasonId() { return seasonId; }
    public int position() { return position; }
    public long score() { return score; }
    public long seasonPoints() { return seasonPoints; }
    public String trophyId() { return trophyId; }
    public List<String> commands() { return commands; }
    public SeasonRewardStatus status() { return status; }
    public long createdAt() { return createdAt; }
    public long updatedAt() { return updatedAt; }

    public void setStatus(SeasonRewardStatus status, long now) {
        // A null status keeps the current one but still advances `updatedAt`.
        this.status = status == null ? this.status : status;
        updatedAt = Math.max(updatedAt, now);
    }

    public boolean needsReview() {
        return status.needsReview();
    }
}
