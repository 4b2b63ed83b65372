// Stand-in for the Paper API: the priority of a registered service provider, Highest wins.
package org.bukkit.plugin;

public enum ServicePriority {
    Lowest, Low, Normal, High, Highest
}
