// Stand-in for a DecentHolograms hologram: name, location, lines and the players it is hidden from, in memory.
package eu.decentsoftware.holograms.api.holograms;

import org.bukkit.Location;
import org.bukkit.entity.Player;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Hologram {

    private final String name;
    private volatile Location location;
    private final List<String> lines = new CopyOnWriteArrayList<>();
    private final Set<UUID> hiddenPlayers = ConcurrentHashMap.newKeySet();
    private volatile boolean defaultVisibleState = true;

    public Hologram(String name, Location location, List<String> lines) {
        this.name = name;
        this.location = location.clone();
        this.lines.addAll(lines);
    }

    public String getName() {
        return name;
    }

    public Location getLocation() {
        return location.clone();
    }

    public void setLocation(Location location) {
        this.location = location.clone();
    }

    public List<String> getLines() {
        return List.copyOf(lines);
    }

    public void setLines(List<String> lines) {
        this.lines.clear();
        this.lines.addAll(lines);
    }

    /**
     * Only records the player's id for isVisible; nothing is sent to that player, unlike
     * DecentHolograms, which also hides the shown hologram from them.
     */
    public void setHidePlayer(Player player) {
        hiddenPlayers.add(player.getUniqueId());
    }

    public void removeHidePlayer(Player player) {
        hiddenPlayers.remove(player.getUniqueId());
    }

    public boolean isVisible(Player player) {
        return defaultVisibleState && !hiddenPlayers.contains(player.getUniqueId());
    }

    public void setDefaultVisibleState(boolean visible) {
        this.defaultVisibleState = visible;
    }
}
