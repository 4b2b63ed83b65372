// Stand-in for the Paper API: a world rule with a typed value.
package org.bukkit;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class GameRule<T> {

    private static final Map<String, GameRule<?>> BY_NAME = new ConcurrentHashMap<>();

    public static final GameRule<Boolean> DO_MOB_SPAWNING = new GameRule<>("doMobSpawning", Boolean.class, true);
    public static final GameRule<Boolean> DO_DAYLIGHT_CYCLE = new GameRule<>("doDaylightCycle", Boolean.class, true);
    public static final GameRule<Boolean> DO_WEATHER_CYCLE = new GameRule<>("doWeatherCycle", Boolean.class, true);
    public static final GameRule<Boolean> KEEP_INVENTORY = new GameRule<>("keepInventory", Boolean.class, false);
    public static final GameRule<Boolean> DO_FIRE_TICK = new GameRule<>("doFireTick", Boolean.class, true);
    public static final GameRule<Boolean> MOB_GRIEFING = new GameRule<>("mobGriefing", Boolean.class, true);
    public static final GameRule<Integer> SPAWN_CHUNK_RADIUS = new GameRule<>("spawnChunkRadius", Integer.class, 2);
    public static final GameRule<Integer> RANDOM_TICK_SPEED = new GameRule<>("randomTickSpeed", Integer.class, 3);

    private final String name;
    private final Class<T> type;
    private final T defaultValue;

    private GameRule(String name, Class<T> type, T defaultValue) {
        this.name = name;
        this.type = type;
        this.defaultValue = defaultValue;
        BY_NAME.put(name, this);
    }

    public String getName() {
        return name;
    }

    public Class<T> getType() {
        return type;
    }

    /** The value a new world starts with (stand-in helper). */
    public T getDefaultValue() {
        return defaultValue;
    }

    public static GameRule<?> getByName(String name) {
        // Only the eight rules declared here can be found; a real rule name such as
        // naturalRegeneration gives null in this stub but a rule in Paper.
        return BY_NAME.get(name);
    }

    @Override
    public String toString() {
        return name;
    }
}
