// Stand-in for the Paper API: an armour stand: a living entity that shows equipment and can be made tiny or invisible.
package org.bukkit.entity;

import org.bukkit.Location;

public class ArmorStand extends LivingEntity {

    private boolean visible = true;
    private boolean small;
    private boolean marker;

    public ArmorStand(EntityType type, Location location) {
        super(type, location);
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isSmall() {
        return small;
    }

    public void setSmall(boolean small) {
        this.small = small;
    }

    public boolean isMarker() {
        return marker;
    }

    public void setMarker(boolean marker) {
        this.marker = marker;
    }

    /** A marker stand has no hitbox; a small one is half size. */
    @Override
    public double getHeight() {
        return marker ? 0.0D : small ? 0.9875D : 1.975D;
    }
}
