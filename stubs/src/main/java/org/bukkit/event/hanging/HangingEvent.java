// Stand-in for the Paper API: base of the events about a hanging entity (painting, item frame).
package org.bukkit.event.hanging;

import org.bukkit.entity.Entity;
import org.bukkit.event.Event;

public abstract class HangingEvent extends Event {

    protected Entity hanging;

    protected HangingEvent(Entity painting) {
        this.hanging = painting;
    }

    public Entity getEntity() {
        return hanging;
    }
}
