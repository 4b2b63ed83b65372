// Stand-in for the Paper API: what a data type may use to build nested containers.
package org.bukkit.persistence;

public interface PersistentDataAdapterContext {

    PersistentDataContainer newPersistentDataContainer();
}
