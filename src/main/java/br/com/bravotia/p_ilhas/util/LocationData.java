package br.com.bravotia.p_ilhas.util;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;

/**
 * Immutable copy of a location that keeps the world by name, so it outlives world unloads.
 */
public record LocationData(String world, double x, double y, double z, float yaw, float pitch) {

    public static LocationData from(Location location) {
        return new LocationData(location.getWorld().getName(), location.getX(), location.getY(), location.getZ(),
                location.getYaw(), location.getPitch());
    }

    /**
     * Null when the world is not loaded.
     */
    public Location toLocation() {
        World loaded = Bukkit.getWorld(world);
        if (loaded == null) return null;
        return new Location(loaded, x, y, z, yaw, pitch);
    }

    /**
     * World plus floored block coordinates, so a stored block position and a live block location
     * give the same key.
     */
    public String keyBlock() {
        return new BlockKey(world, (int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z)).toString();
    }
}
