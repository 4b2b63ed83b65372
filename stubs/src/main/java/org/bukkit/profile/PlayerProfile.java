// Stand-in for the Paper API: a player's identity (id, name) and skin textures.
package org.bukkit.profile;

import java.io.Serializable;
import java.util.Objects;
import java.util.UUID;

public class PlayerProfile implements Cloneable, Serializable {

    private static final long serialVersionUID = 1L;

    private final UUID uniqueId;
    private final String name;
    private PlayerTextures textures = new PlayerTextures();

    public PlayerProfile(UUID uniqueId, String name) {
        if (uniqueId == null && (name == null || name.isBlank())) {
            throw new IllegalArgumentException("A profile needs an id or a name");
        }
        this.uniqueId = uniqueId;
        this.name = name;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public String getName() {
        return name;
    }

    /** A copy of the textures; change it and give it back with setTextures. */
    public PlayerTextures getTextures() {
        // Returns a copy, so edits take effect only through setTextures, while in Bukkit changes
        // to the returned textures apply to the profile.
        return textures.clone();
    }

    public void setTextures(PlayerTextures textures) {
        this.textures = textures == null ? new PlayerTextures() : textures.clone();
    }

    @Override
    public PlayerProfile clone() {
        try {
            PlayerProfile copy = (PlayerProfile) super.clone();
            copy.textures = textures.clone();
            return copy;
        } catch (CloneNotSupportedException exception) {
            throw new AssertionError(exception);
        }
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof PlayerProfile that && Objects.equals(uniqueId, that.uniqueId) && Objects.equals(name, that.name)
                && textures.equals(that.textures);
    }

    @Override
    public int hashCode() {
        return Objects.hash(uniqueId, name, textures);
    }
}
