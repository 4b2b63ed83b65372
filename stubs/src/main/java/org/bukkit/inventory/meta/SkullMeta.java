// Stand-in for the Paper API: the meta of a player head: whose head it is.
package org.bukkit.inventory.meta;

import java.util.Objects;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.profile.PlayerProfile;

public class SkullMeta extends ItemMeta {

    private static final long serialVersionUID = 1L;

    private PlayerProfile ownerProfile;

    public boolean hasOwner() {
        return ownerProfile != null;
    }

    public OfflinePlayer getOwningPlayer() {
        // A profile with only a name gives null in this stub, whereas the server's skull meta then
        // looks the player up by name.
        return ownerProfile == null || ownerProfile.getUniqueId() == null ? null : Bukkit.getServer().getOfflinePlayer(ownerProfile.getUniqueId());
    }

    public boolean setOwningPlayer(OfflinePlayer owner) {
        this.ownerProfile = owner == null ? null : new PlayerProfile(owner.getUniqueId(), owner.getName());
        return true;
    }

    public PlayerProfile getOwnerProfile() {
        return ownerProfile == null ? null : ownerProfile.clone();
    }

    public void setOwnerProfile(PlayerProfile profile) {
        this.ownerProfile = profile == null ? null : profile.clone();
    }

    @Override
    public boolean isEmpty() {
        return super.isEmpty() && ownerProfile == null;
    }

    @Override
    public SkullMeta clone() {
        SkullMeta copy = (SkullMeta) super.clone();
        copy.ownerProfile = ownerProfile == null ? null : ownerProfile.clone();
        return copy;
    }

    @Override
    public boolean equals(Object other) {
        return super.equals(other) && Objects.equals(((SkullMeta) other).ownerProfile, ownerProfile);
    }

    @Override
    public int hashCode() {
        return super.hashCode() * 31 + Objects.hashCode(ownerProfile);
    }
}
