// Stand-in for the Paper API: the meta of an item that wears out, with the damage taken so far.
package org.bukkit.inventory.meta;

public class Damageable extends ItemMeta {

    private static final long serialVersionUID = 1L;

    private int damage;

    public boolean hasDamage() {
        return damage > 0;
    }

    public int getDamage() {
        return damage;
    }

    public void setDamage(int damage) {
        this.damage = Math.max(0, damage);
    }

    @Override
    public boolean isEmpty() {
        return super.isEmpty() && damage == 0;
    }

    @Override
    public boolean equals(Object other) {
        return super.equals(other) && ((Damageable) other).damage == damage;
    }

    @Override
    public int hashCode() {
        return super.hashCode() * 31 + damage;
    }
}
