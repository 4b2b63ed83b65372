package br.com.bravotia.p_ilhas.island;

import java.util.UUID;

/**
 * Mutable so a role change can be made in place and rolled back when the save fails. Equality is
 * identity, which is what members.remove(id, member) relies on.
 */
public class IslandMember {
    private final UUID uuid;
    private final String name;
    private IslandRole role;

    /**
     * A null name (a row saved without one) becomes the UUID text, as IslandManager does for
     * players without a name.
     */
    public IslandMember(UUID uuid, String name, IslandRole role) {
        this.uuid = uuid;
        this.name = name == null ? uuid.toString() : name;
        this.role = role;
    }

    public UUID getUuid() { return uuid; }
    public String getName() { return name; }
    public IslandRole getRole() { return role; }
    public void setRole(IslandRole role) { this.role = role; }
}
