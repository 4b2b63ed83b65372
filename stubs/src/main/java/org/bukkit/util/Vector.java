// Stand-in for the Paper API: a 3D vector (a direction or an offset).
package org.bukkit.util;

public class Vector implements Cloneable {

    private double x;
    private double y;
    private double z;

    public Vector() {
        this(0, 0, 0);
    }

    public Vector(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public Vector multiply(double factor) {
        x *= factor;
        y *= factor;
        z *= factor;
        return this;
    }

    public double length() {
        return Math.sqrt(x * x + y * y + z * z);
    }

    public Vector normalize() {
        double length = length();
        // Zero length leaves the vector unchanged here; Bukkit divides anyway, giving NaN.
        if (length > 0) {
            x /= length;
            y /= length;
            z /= length;
        }
        return this;
    }

    @Override
    public Vector clone() {
        return new Vector(x, y, z);
    }

    @Override
    public boolean equals(Object other) {
        // Exact match here; Bukkit allows a small epsilon.
        return other instanceof Vector that && x == that.x && y == that.y && z == that.z;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(x) * 31 * 31 + Double.hashCode(y) * 31 + Double.hashCode(z);
    }

    @Override
    public String toString() {
        return x + "," + y + "," + z;
    }
}
