// Stand-in for the Paper API: a square border around a center, for a world or for one player.
package org.bukkit;

public class WorldBorder {

    public static final double MAX_SIZE = 5.9999968E7D;

    private World world;
    private double centerX;
    private double centerZ;
    private double size = MAX_SIZE;
    private double targetSize = MAX_SIZE;
    private long transitionSeconds;
    private double damageAmount = 0.2D;
    private double damageBuffer = 5.0D;
    private int warningDistance = 5;
    private int warningTime = 15;

    /** A border not bound to a world: a per-player border. */
    public WorldBorder() {
    }

    /** The border of a world. */
    public WorldBorder(World world) {
        this.world = world;
    }

    public World getWorld() {
        return world;
    }

    public Location getCenter() {
        return new Location(world, centerX, 0, centerZ);
    }

    public void setCenter(double x, double z) {
        this.centerX = x;
        this.centerZ = z;
    }

    public void setCenter(Location location) {
        setCenter(location.getX(), location.getZ());
    }

    /** The size the border has reached or is moving to. */
    public double getSize() {
        return targetSize;
    }

    public void setSize(double newSize) {
        if (newSize < 1.0D || newSize > MAX_SIZE) {
            throw new IllegalArgumentException("Border size out of range: " + newSize);
        }
        this.size = newSize;
        this.targetSize = newSize;
        this.transitionSeconds = 0;
    }

    /** Starts moving the border from its current size to the new one over the given seconds. */
    public void setSize(double newSize, long seconds) {
        if (newSize < 1.0D || newSize > MAX_SIZE) {
            throw new IllegalArgumentException("Border size out of range: " + newSize);
        }
        if (seconds <= 0) {
            setSize(newSize);
            return;
        }
        this.targetSize = newSize;
        this.transitionSeconds = seconds;
    }

    /** The size the border starts from when it is moving (stand-in helper). */
    public double getStartSize() {
        return size;
    }

    /** Seconds the current size change takes, 0 when the border is still (stand-in helper). */
    public long getTransitionSeconds() {
        return transitionSeconds;
    }

    public double getDamageAmount() {
        return damageAmount;
    }

    public void setDamageAmount(double damageAmount) {
        this.damageAmount = damageAmount;
    }

    public double getDamageBuffer() {
        return damageBuffer;
    }

    public void setDamageBuffer(double damageBuffer) {
        this.damageBuffer = damageBuffer;
    }

    public int getWarningDistance() {
        return warningDistance;
    }

    public void setWarningDistance(int warningDistance) {
        this.warningDistance = warningDistance;
    }

    public int getWarningTime() {
        return warningTime;
    }

    public void setWarningTime(int warningTime) {
        this.warningTime = warningTime;
    }
}
