// Stand-in for the Paper API: the weather a player sees.
package org.bukkit;

public enum WeatherType {
    CLEAR, DOWNFALL
}
