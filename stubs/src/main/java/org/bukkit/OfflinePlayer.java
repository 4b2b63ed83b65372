// Stand-in for the Paper API: a player who may or may not be online, known by id (and name when known).
package org.bukkit;

import java.util.Objects;
import java.util.UUID;

import org.bukkit.entity.Player;

public interface OfflinePlayer {

    String getName();

    UUID getUniqueId();

    boolean isOp();

    void setOp(boolean op);

    boolean hasPlayedBefore();

    /** Online when the server has a player with this id online. */
    default boolean isOnline() {
        return getPlayer() != null;
    }

    /** The online player with this id, or null. */
    default Player getPlayer() {
        return Bukkit.getServer().getPlayer(getUniqueId());
    }

    /** A player known only by id and name (the name may be null), who has never joined this server. */
    static OfflinePlayer of(String name, UUID uniqueId) {
        return new Known(name, uniqueId, false);
    }

    /** The stored form of a player who is not online (played before: has joined this server). */
    final class Known implements OfflinePlayer {

        private final String name;
        private final UUID uniqueId;
        private final boolean playedBefore;
        private boolean op;

        Known(String name, UUID uniqueId, boolean playedBefore) {
            this.name = name;
            this.uniqueId = Objects.requireNonNull(uniqueId, "uniqueId");
            this.playedBefore = playedBefore;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public UUID getUniqueId() {
            return uniqueId;
        }

        @Override
        public boolean isOp() {
            return op;
        }

        @Override
        public void setOp(boolean op) {
            this.op = op;
        }

        @Override
        public boolean hasPlayedBefore() {
            return playedBefore;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof OfflinePlayer that && uniqueId.equals(that.getUniqueId());
        }

        @Override
        public int hashCode() {
            return uniqueId.hashCode();
        }

        @Override
        public String toString() {
            return "OfflinePlayer{name=" + name + ",uuid=" + uniqueId + "}";
        }
    }
}
