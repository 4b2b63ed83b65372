/*
 * Generates completely empty chunks for island worlds. Every terrain stage is switched off, both
 * in the global and the per-chunk form, and each generation hook is left empty, so no blocks,
 * caves, decorations or structures are placed. Mob generation is the only vanilla stage left on.
 * No populators run afterwards.
 */
package br.com.bravotia.p_ilhas.generator;

import java.util.List;
import java.util.Random;

import org.bukkit.HeightMap;
import org.bukkit.World;
import org.bukkit.generator.BlockPopulator;
import org.bukkit.generator.ChunkGenerator;
import org.bukkit.generator.WorldInfo;

public class VoidWorldGenerator extends ChunkGenerator {

    @Override
    public ChunkData generateChunkData(World world, Random random, int x, int z, BiomeGrid biome) {
        // The legacy entry point returns a fresh ChunkData from createChunkData with no blocks
        // set, so it matches the empty result of the newer hooks.
        return createChunkData(world);
    }

    @Override
    public void generateNoise(WorldInfo worldInfo, Random random, int chunkX, int chunkZ, ChunkData chunkData) {
    }

    @Override
    public void generateSurface(WorldInfo worldInfo, Random random, int chunkX, int chunkZ, ChunkData chunkData) {
    }

    @Override
    public void generateBedrock(WorldInfo worldInfo, Random random, int chunkX, int chunkZ, ChunkData chunkData) {
    }

    @Override
    public void generateCaves(WorldInfo worldInfo, Random random, int chunkX, int chunkZ, ChunkData chunkData) {
    }

    @Override
    public int getBaseHeight(WorldInfo worldInfo, Random random, int x, int z, HeightMap heightMap) {
        // With no terrain, the base height is reported as the world's minimum height; in a world
        // whose minimum is -64 every column reports -64.
        return worldInfo.getMinHeight();
    }

    @Override
    public List<BlockPopulator> getDefaultPopulators(World world) {
        // An empty immutable list means nothing is added to chunks after generation.
        return List.of();
    }

    @Override
    public boolean shouldGenerateNoise() {
        // The global and per-chunk answers are kept identical so the result is the same whichever
        // form the server asks.
        return false;
    }

    @Override
    public boolean shouldGenerateNoise(WorldInfo worldInfo, Random random, int chunkX, int chunkZ) {
        return false;
    }

    @Override
    public boolean shouldGenerateSurface() {
        return false;
    }

    @Override
    public boolean shouldGenerateSurface(WorldInfo worldInfo, Random random, int chunkX, int chunkZ) {
        return false;
    }

    @Override
    public boolean shouldGenerateBedrock() {
        return false;
    }

    @Override
    public boolean shouldGenerateCaves() {
        return false;
    }

    @Override
    public boolean shouldGenerateCaves(WorldInfo worldInfo, Random random, int chunkX, int chunkZ) {
        return false;
    }

    @Override
    public boolean shouldGenerateDecorations() {
        return false;
    }

    @Override
    public boolean shouldGenerateDecorations(WorldInfo worldInfo, Random random, int chunkX, int chunkZ) {
        return false;
    }

    @Override
    public boolean shouldGenerateStructures() {
        return false;
    }

    @Override
    public boolean shouldGenerateStructures(WorldInfo worldInfo, Random random, int chunkX, int chunkZ) {
        return false;
    }

    @Override
    public boolean shouldGenerateMobs() {
        // Mobs stay enabled in both forms while every other stage is off, so mob generation still
        // applies to these empty chunks.
        return true;
    }

    @Override
    public boolean shouldGenerateMobs(WorldInfo worldInfo, Random random, int chunkX, int chunkZ) {
        return true;
    }
}
