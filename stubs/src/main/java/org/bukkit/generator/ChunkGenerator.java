// Stand-in for the Paper API: fills a world's chunks the first time they are touched.
package org.bukkit.generator;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.bukkit.HeightMap;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Biome;
import org.bukkit.block.data.BlockData;

public abstract class ChunkGenerator {

    /** The blocks of one chunk being generated; coordinates are relative to the chunk (0..15). */
    public interface ChunkData {

        int getMinHeight();

        int getMaxHeight();

        void setBlock(int x, int y, int z, Material material);

        void setBlock(int x, int y, int z, BlockData blockData);

        void setRegion(int xMin, int yMin, int zMin, int xMax, int yMax, int zMax, Material material);

        Material getType(int x, int y, int z);

        BlockData getBlockData(int x, int y, int z);
    }

    /** The biomes of one chunk being generated (old generation API). */
    public interface BiomeGrid {

        Biome getBiome(int x, int y, int z);

        void setBiome(int x, int y, int z, Biome biome);
    }

    /** Blocks kept while a chunk is generated, written into the world afterwards. */
    private static final class BufferedChunkData implements ChunkData {

        private final int minHeight;
        private final int maxHeight;
        private final java.util.Map<Long, BlockData> blocks = new java.util.HashMap<>();

        private BufferedChunkData(int minHeight, int maxHeight) {
            this.minHeight = minHeight;
            this.maxHeight = maxHeight;
        }

        private static long key(int x, int y, int z) {
            return ((long) y << 8) | ((x & 15) << 4) | (z & 15);
        }

        @Override
        public int getMinHeight() {
            return minHeight;
        }

        @Override
        public int getMaxHeight() {
            return maxHeight;
        }

        @Override
        public void setBlock(int x, int y, int z, Material material) {
            setBlock(x, y, z, BlockData.of(material));
        }

        @Override
        public void setBlock(int x, int y, int z, BlockData blockData) {
            if (x < 0 || x > 15 || z < 0 || z > 15 || y < minHeight || y >= maxHeight) {
                return;
            }
            if (blockData.getMaterial().isAir()) {
                blocks.remove(key(x, y, z));
            } else {
                blocks.put(key(x, y, z), blockData.clone());
            }
        }

        @Override
        public void setRegion(int xMin, int yMin, int zMin, int xMax, int yMax, int zMax, Material material) {
            for (int x = Math.max(0, xMin); x < Math.min(16, xMax); x++) {
                for (int y = Math.max(minHeight, yMin); y < Math.min(maxHeight, yMax); y++) {
                    for (int z = Math.max(0, zMin); z < Math.min(16, zMax); z++) {
                        setBlock(x, y, z, material);
                    }
                }
            }
        }

        @Override
        public Material getType(int x, int y, int z) {
            return getBlockData(x, y, z).getMaterial();
        }

        @Override
        public BlockData getBlockData(int x, int y, int z) {
            BlockData data = blocks.get(key(x, y, z));
            return data == null ? BlockData.of(Material.AIR) : data.clone();
        }

        private void writeTo(World world, int chunkX, int chunkZ) {
            for (var entry : blocks.entrySet()) {
                long key = entry.getKey();
                int y = (int) (key >> 8);
                int x = (int) ((key >> 4) & 15);
                int z = (int) (key & 15);
                world.getBlockAt((chunkX << 4) + x, y, (chunkZ << 4) + z).setBlockData(entry.getValue());
            }
        }
    }

    /** Blank chunk data for the world (old generation API). */
    protected final ChunkData createChunkData(World world) {
        return new BufferedChunkData(world.getMinHeight(), world.getMaxHeight());
    }

    /** Old generation API: a generator that still uses it overrides it; the stand-in world drives the new stages (see generate). */
    public ChunkData generateChunkData(World world, Random random, int x, int z, BiomeGrid biome) {
        throw new UnsupportedOperationException("Not implemented");
    }

    public void generateNoise(WorldInfo worldInfo, Random random, int chunkX, int chunkZ, ChunkData chunkData) {
    }

    public void generateSurface(WorldInfo worldInfo, Random random, int chunkX, int chunkZ, ChunkData chunkData) {
    }

    public void generateBedrock(WorldInfo worldInfo, Random random, int chunkX, int chunkZ, ChunkData chunkData) {
    }

    public void generateCaves(WorldInfo worldInfo, Random random, int chunkX, int chunkZ, ChunkData chunkData) {
    }

    public int getBaseHeight(WorldInfo worldInfo, Random random, int x, int z, HeightMap heightMap) {
        throw new UnsupportedOperationException("Not implemented");
    }

    public List<BlockPopulator> getDefaultPopulators(World world) {
        return new ArrayList<>();
    }

    public boolean shouldGenerateNoise() {
        return false;
    }

    public boolean shouldGenerateNoise(WorldInfo worldInfo, Random random, int chunkX, int chunkZ) {
        return shouldGenerateNoise();
    }

    public boolean shouldGenerateSurface() {
        return false;
    }

    public boolean shouldGenerateSurface(WorldInfo worldInfo, Random random, int chunkX, int chunkZ) {
        return shouldGenerateSurface();
    }

    public boolean shouldGenerateBedrock() {
        return false;
    }

    public boolean shouldGenerateCaves() {
        return false;
    }

    public boolean shouldGenerateCaves(WorldInfo worldInfo, Random random, int chunkX, int chunkZ) {
        return shouldGenerateCaves();
    }

    public boolean shouldGenerateDecorations() {
        return false;
    }

    public boolean shouldGenerateDecorations(WorldInfo worldInfo, Random random, int chunkX, int chunkZ) {
        return shouldGenerateDecorations();
    }

    public boolean shouldGenerateMobs() {
        return false;
    }

    public boolean shouldGenerateMobs(WorldInfo worldInfo, Random random, int chunkX, int chunkZ) {
        return shouldGenerateMobs();
    }

    public boolean shouldGenerateStructures() {
        return false;
    }

    public boolean shouldGenerateStructures(WorldInfo worldInfo, Random random, int chunkX, int chunkZ) {
        return shouldGenerateStructures();
    }

    /**
     * Stand-in driver: generates one chunk of the world. The stand-in server has no terrain of its
     * own, so only the generator's noise, surface, bedrock and cave stages place blocks, in that
     * order; then the populators get the chunk.
     */
    public final void generate(World world, int chunkX, int chunkZ) {
        Random random = new Random(world.getSeed() ^ ((long) chunkX * 341873128712L + (long) chunkZ * 132897987541L));
        // Only the four new-API stages run and generateChunkData is never called. A generator that
        // overrides only the old method therefore leaves the chunk empty here, whereas a real
        // server still builds chunks from that old method.
        BufferedChunkData data = new BufferedChunkData(world.getMinHeight(), world.getMaxHeight());
        generateNoise(world, random, chunkX, chunkZ, data);
        generateSurface(world, random, chunkX, chunkZ, data);
        generateBedrock(world, random, chunkX, chunkZ, data);
        generateCaves(world, random, chunkX, chunkZ, data);
        data.writeTo(world, chunkX, chunkZ);
        for (BlockPopulator populator : getDefaultPopulators(world)) {
            populator.populate(world, random, world.getChunkAt(chunkX, chunkZ));
        }
    }
}
