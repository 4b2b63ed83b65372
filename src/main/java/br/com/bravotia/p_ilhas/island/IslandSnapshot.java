/*
 * Gathers one island's full state into a single value: identity, owner, location, progression,
 * bank figures, reset and lock state, visiting options, island and per-player mission progress,
 * settings, warps, role overrides and dimensions. As a record with no compact constructor, it
 * keeps the collection references it receives. Whether those are copies depends on the code that
 * builds it.
 */
package br.com.bravotia.p_ilhas.island;

import br.com.bravotia.p_ilhas.util.LocationData;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public record IslandSnapshot(
        UUID id,
        UUID owner,
        String ownerName,
        String name,
        String worldName,
        LocationData center,
        LocationData home,
        int borderSize,
        int level,
        long xp,
        double bank,
        boolean publicIsland,
        String selectedBorder,
        String schematicId,
        long createdAt,
        long gridIndex,
        IslandStatus status,
        int resetsUsed,
        long lastResetAt,
        Integer resetLimitOverride,
        boolean locked,
        boolean visitWarpEnabled,
        LocationData visitWarp,
        LocationData visitSign,
        String welcomeMessage,
        String iconMaterial,
        long lastBankYieldAt,
        double totalBankYield,
        double totalBankTax,
        double lastBalanceSnapshot,
        long dirtyVersion,
        List<MemberSnapshot> members,
        Map<String, Integer> upgrades,
        Map<String, Long> missionProgress,
        Set<String> completedMissions,
        Map<UUID, Map<String, Long>> playerMissionProgress,
        Map<UUID, Set<String>> completedPlayerMissions,
        Map<String, Set<String>> missionUniquePositions,
        Map<UUID, Map<String, Set<String>>> playerMissionUniquePositions,
        Map<String, Boolean> settings,
        Map<String, LocationData> warps,
        Map<String, Boolean> rolePermissionOverrides,
        Map<IslandDimension, IslandDimensionData> dimensions
) {
    /**
     * One entry per member, with the role stored as an enum constant.
     */
    public record MemberSnapshot(UUID uuid, String name, IslandRole role) {}
}
