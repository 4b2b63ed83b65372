// Stand-in for the Paper API: a world's difficulty.
package org.bukkit;

public enum Difficulty {
    PEACEFUL, EASY, NORMAL, HARD
}
