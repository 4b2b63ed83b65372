// Stand-in for the Paper API: something that carries a persistent data container.
package org.bukkit.persistence;

public interface PersistentDataHolder {

    PersistentDataContainer getPersistentDataContainer();
}
