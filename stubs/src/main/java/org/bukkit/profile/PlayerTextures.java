// Stand-in for the Paper API: the skin a player profile points at.
package org.bukkit.profile;

import java.io.Serializable;
import java.net.URL;
import java.util.Objects;

public class PlayerTextures implements Cloneable, Serializable {

    private static final long serialVersionUID = 1L;

    private URL skin;

    public URL getSkin() {
        return skin;
    }

    public void setSkin(URL skin) {
        this.skin = skin;
    }

    @Override
    public PlayerTextures clone() {
        try {
            return (PlayerTextures) super.clone();
        } catch (CloneNotSupportedException exception) {
            throw new AssertionError(exception);
        }
    }

    /** Compared by the URL text (URL.equals would resolve host names). */
    @Override
    public boolean equals(Object other) {
        return other instanceof PlayerTextures that && Objects.equals(String.valueOf(skin), String.valueOf(that.skin));
    }

    @Override
    public int hashCode() {
        return String.valueOf(skin).hashCode();
    }
}
