package br.com.bravotia.p_ilhas.pet;

/** Pure geometry used for pet following. */
public final class PetFollowMath {

    private PetFollowMath() {
    }

    public record Offset(double x, double z) {
    }

    public record Step(double x, double y, double z) {
    }

    /**
     * Offset that places the follower behind the given direction, shifted sideways by sideOffset
     * (positive is to the right of the direction when viewed from above).
     */
    public static Offset desiredOffset(double directionX, double directionZ,
                                       double behindDistance, double sideOffset) {
        // A zero-length direction falls back to +X, so the result is always defined.
        double length = Math.sqrt((directionX * directionX) + (directionZ * directionZ));
        double unitX = length < 1.0E-9D ? 1.0D : directionX / length;
        double unitZ = length < 1.0E-9D ? 0.0D : directionZ / length;
        // A negative behind distance is clamped to 0. side is not clamped, so a negative value
        // shifts to the other side.
        double behind = Math.max(0.0D, behindDistance);
        double side = sideOffset;

        double rearX = -unitX * behind;
        double rearZ = -unitZ * behind;
        // (-z, x) is the direction rotated a quarter turn. Example: direction (1, 0), behind 2,
        // side 1 gives (-2, 1).
        double sideX = -unitZ * side;
        double sideZ = unitX * side;
        return new Offset(rearX + sideX, rearZ + sideZ);
    }

    /**
     * Same direction as desiredOffset, rescaled to the given horizontal distance; falls back to a pure
     * side offset when that direction is degenerate.
     */
    public static Offset shoulderOffset(double directionX, double directionZ,
                                        double behindDistance, double sideOffset,
                                        double horizontalDistance) {
        double distance = Math.max(0.0D, horizontalDistance);
        Offset raw = desiredOffset(directionX, directionZ, behindDistance, sideOffset);
        double length = Math.sqrt((raw.x() * raw.x()) + (raw.z() * raw.z()));
        // This happens only when behind and side are both 0; a unit side offset is then used
        // instead.
        if (length < 1.0E-9D) {
            raw = desiredOffset(directionX, directionZ, 0.0D, 1.0D);
            length = Math.sqrt((raw.x() * raw.x()) + (raw.z() * raw.z()));
        }
        // Example: direction (0, 1), behind 3, side 4 gives raw (-4, -3) of length 5. Scaled to
        // distance 10, this becomes (-8, -6).
        double scale = length < 1.0E-9D ? 0.0D : distance / length;
        return new Offset(raw.x() * scale, raw.z() * scale);
    }

    /**
     * Moves toward the target by a bounded, distance-aware amount. Small gaps settle gently, large
     * gaps catch up faster up to the maximum speed, and the vertical component is clamped separately.
     */
    public static Step smoothStep(double deltaX, double deltaY, double deltaZ,
                                  double minimumSpeed, double maximumSpeed,
                                  double catchupFactor, double maximumVerticalStep) {
        double distance = Math.sqrt((deltaX * deltaX) + (deltaY * deltaY) + (deltaZ * deltaZ));
        if (distance < 1.0E-9D) {
            return new Step(0.0D, 0.0D, 0.0D);
        }

        // max is raised to min when it is smaller. The speed grows with distance within [min,
        // max], and ratio never exceeds 1, so a step never overshoots. Example: distance 4, min
        // 0.1, max 1, factor 0.2 gives speed 0.9 and ratio 0.225.
        double min = Math.max(0.0D, minimumSpeed);
        double max = Math.max(min, maximumSpeed);
        double speed = Math.min(max, Math.max(min, min + (distance * Math.max(0.0D, catchupFactor))));
        double ratio = Math.min(1.0D, speed / distance);
        double y = deltaY * ratio;
        // The vertical limit is at least 0.01. Only y is clamped, so a clamped step's direction
        // can differ from the delta.
        double verticalLimit = Math.max(0.01D, maximumVerticalStep);
        y = Math.max(-verticalLimit, Math.min(verticalLimit, y));
        return new Step(deltaX * ratio, y, deltaZ * ratio);
    }

    public static double horizontalDistanceSquared(double firstX, double firstZ,
                                                   double secondX, double secondZ) {
        double dx = firstX - secondX;
        double dz = firstZ - secondZ;
        return (dx * dx) + (dz * dz);
    }
}
