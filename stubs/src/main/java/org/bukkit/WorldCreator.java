// Stand-in for the Paper API: the settings of a world to create or load.
package org.bukkit;

import org.bukkit.generator.ChunkGenerator;

public class WorldCreator {

    private final String name;
    private World.Environment environment = World.Environment.NORMAL;
    private ChunkGenerator generator;
    /**
     * The seed starts at 0 in this stub, unlike Bukkit, where a new WorldCreator gets a random
     * seed.
     */
    private long seed;
    private boolean generateStructures = true;

    public WorldCreator(String name) {
        if (name == null || name.isBlank()) {
            throw new IllegalArgumentException("World name cannot be empty");
        }
        this.name = name;
    }

    public static WorldCreator name(String name) {
        return new WorldCreator(name);
    }

    public String name() {
        return name;
    }

    public WorldCreator environment(World.Environment environment) {
        this.environment = environment;
        return this;
    }

    public World.Environment environment() {
        return environment;
    }

    public WorldCreator generator(ChunkGenerator generator) {
        this.generator = generator;
        return this;
    }

    public ChunkGenerator generator() {
        return generator;
    }

    public WorldCreator seed(long seed) {
        this.seed = seed;
        return this;
    }

    public long seed() {
        return seed;
    }

    public WorldCreator generateStructures(boolean generate) {
        this.generateStructures = generate;
        return this;
    }

    public boolean generateStructures() {
        return generateStructures;
    }

    /** Creates the world, or returns the loaded one of that name, through the server. */
    public World createWorld() {
        return Bukkit.getServer().createWorld(this);
    }
}
