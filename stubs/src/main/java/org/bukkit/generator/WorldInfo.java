// Stand-in for the Paper API: what a chunk generator may know about the world it fills.
package org.bukkit.generator;

import java.util.UUID;

import org.bukkit.World;

public interface WorldInfo {

    String getName();

    UUID getUID();

    World.Environment getEnvironment();

    long getSeed();

    int getMinHeight();

    int getMaxHeight();
}
