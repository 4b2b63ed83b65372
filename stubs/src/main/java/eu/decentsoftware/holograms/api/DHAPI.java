// Stand-in for DecentHolograms' static API: creates, finds, moves, edits and removes holograms kept in memory.
package eu.decentsoftware.holograms.api;

import eu.decentsoftware.holograms.api.holograms.Hologram;
import org.bukkit.Location;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class DHAPI {

    private static final Map<String, Hologram> HOLOGRAMS = new ConcurrentHashMap<>();

    private DHAPI() {
    }

    /** The name must be free; saveToFile is accepted and ignored, since nothing is written to disk here. */
    public static Hologram createHologram(String name, Location location, boolean saveToFile, List<String> lines) {
        Hologram hologram = new Hologram(name, location, lines);
        if (HOLOGRAMS.putIfAbsent(name, hologram) != null) {
            throw new IllegalArgumentException("Hologram " + name + " already exists");
        }
        return hologram;
    }

    public static Hologram getHologram(String name) {
        return HOLOGRAMS.get(name);
    }

    public static void removeHologram(String name) {
        HOLOGRAMS.remove(name);
    }

    public static void moveHologram(Hologram hologram, Location location) {
        hologram.setLocation(location);
    }

    public static void setHologramLines(Hologram hologram, List<String> lines) {
        hologram.setLines(lines);
    }
}
