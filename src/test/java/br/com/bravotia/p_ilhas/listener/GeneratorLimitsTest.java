/*
 * Checks world rules tied to an island: formed cobblestone is rerolled from the generator table,
 * the island's End dragon breaks nothing and dies into a portal, and spawner and hopper limits
 * count and refuse placements. Form events are built from a copy of a block's state with a new
 * type and fired through Isles.fire; assertions read the state the listeners left in the event.
 * Placements and breaks go through console verbs, and counts come from the island limit service.
 * The hopper-limit toggle is restored in a finally block so code run afterwards sees the limit
 * enabled.
 */
package br.com.bravotia.p_ilhas.listener;

import static br.com.bravotia.p_ilhas.listener.Isles.*;
import static org.junit.jupiter.api.Assertions.*;

import br.com.bravotia.p_ilhas.TestServer;
import br.com.bravotia.p_ilhas.island.Island;
import br.com.bravotia.p_ilhas.util.BlockKey;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.EnderDragon;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockFormEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.world.PortalCreateEvent;
import org.junit.jupiter.api.Test;

/** Jobs 105-107: the ore generator, the island End dragon, hopper and spawner limits. */
class GeneratorLimitsTest {

    private final TestServer s = Isles.server();

    /**
     * Retypes only a copy of the block's state, so the world block stays unchanged and the event's
     * new state shows what a listener turned it into.
     */
    private BlockFormEvent form(Block block, Material material) {
        BlockState state = s.call(block::getState);
        state.setType(material);
        return fire(new BlockFormEvent(block, state));
    }

    @Test
    void job105_formedCobblestoneIsRerolledFromTheGeneratorTable() {
        Island island = Isles.create("GlOwner1");
        Block spot = block(island, 4, 0, 4);
        // A form at the centre's height may stay cobblestone or become coal ore, and the spot is
        // then recorded as a generated block.
        BlockFormEvent formed = form(spot, Material.COBBLESTONE);
        assertTrue(Set.of(Material.COBBLESTONE, Material.COAL_ORE).contains(formed.getNewState().getType()));
        assertTrue(s.call(() -> s.plugin().getIslandManager().isGenerated(BlockKey.of(spot.getLocation()))));
        // The test treats 100 blocks from the centre as off the island, where cobblestone is left
        // alone. Ice formed on the island is also left alone, so only cobblestone is rerolled.
        Block outside = block(island, 100, 0, 0);
        assertEquals(Material.COBBLESTONE, form(outside, Material.COBBLESTONE).getNewState().getType());
        assertEquals(Material.ICE, form(block(island, 5, 0, 4), Material.ICE).getNewState().getType());
    }

    @Test
    void job106_theEndIslandGetsATaggedDragonThatBreaksNothingAndLeavesAPortal() {
        Island island = Isles.create("GlOwner2");
        Player owner = s.player("GlOwner2");
        // A console verb for the player, like place and break, giving enough money for the End
        // command.
        s.console("GlOwner2 money 1000000");
        s.command("GlOwner2", "/ilha end");
        // Polls up to 400 ticks for the owner to reach an End world, then up to 1200 more for a
        // dragon to appear there.
        assertTrue(s.tickUntil(() -> owner.getWorld().getEnvironment() == World.Environment.THE_END, 400), s.messages("GlOwner2").toString());
        World end = s.call(owner::getWorld);
        assertTrue(s.tickUntil(() -> !end.getEntitiesByClass(EnderDragon.class).isEmpty(), 1200));
        EnderDragon dragon = s.call(() -> end.getEntitiesByClass(EnderDragon.class).iterator().next());
        assertTrue(island.contains(dragon.getLocation()));

        // The block under the owner's feet in that End world.
        Block ground = end.getBlockAt(owner.getLocation().getBlockX(), owner.getLocation().getBlockY() - 1, owner.getLocation().getBlockZ());
        // A dragon blast over that block leaves the block list empty, and an END_PLATFORM portal
        // creation is cancelled.
        EntityExplodeEvent blast = fire(new EntityExplodeEvent(dragon, dragon.getLocation(), new ArrayList<>(List.of(ground))));
        assertTrue(blast.blockList().isEmpty());
        assertTrue(fire(new PortalCreateEvent(new ArrayList<>(), end, PortalCreateEvent.CreateReason.END_PLATFORM)).isCancelled());

        // The lethal hit itself is cancelled. Two ticks later the dragon is no longer valid,
        // experience orbs lie in the End and an end portal is found below the owner.
        EntityDamageEvent lethal = fire(new EntityDamageEvent(dragon, EntityDamageEvent.DamageCause.ENTITY_ATTACK, 100000));
        assertTrue(lethal.isCancelled());
        s.tick(2);
        assertFalse(s.call(() -> dragon.isValid()));
        assertFalse(s.call(() -> end.getEntitiesByClass(ExperienceOrb.class).isEmpty()));
        assertTrue(s.call(() -> portalBelow(owner.getLocation().getBlock())));
    }

    /**
     * Scans 50 layers downward from the given block, heights 0 to -49, each a 7x7 square centred
     * on it (2450 blocks in all), and returns true at the first END_PORTAL. Callers run it inside
     * s.call.
     */
    private static boolean portalBelow(Block feet) {
        for (int dy = 0; dy < 50; dy++) for (int dx = -3; dx <= 3; dx++) for (int dz = -3; dz <= 3; dz++) {
            if (feet.getRelative(dx, -dy, dz).getType() == Material.END_PORTAL) return true;
        }
        return false;
    }

    /**
     * Offsets -5 to 4 put ten spawners in a row, and the count reads 10. The eleventh, at 6, is
     * left as air with the limit message. Breaking the first lowers the count to 9, so the same
     * eleventh placement then succeeds.
     */
    @Test
    void job107_spawnerLimitRefusesTheEleventhAndBreakingFreesASlot() {
        Island island = Isles.create("GlOwner3");
        for (int i = 0; i < 10; i++) place("GlOwner3", block(island, i - 5, 1, 8), Material.SPAWNER);
        assertEquals(10, s.call(() -> s.plugin().getIslandLimitService().spawnerCount(island)));
        Block eleventh = block(island, 6, 1, 8);
        place("GlOwner3", eleventh, Material.SPAWNER);
        assertEquals(Material.AIR, s.call(eleventh::getType));
        assertTrue(said("GlOwner3", "Limite de spawners da ilha atingido."));
        Block first = block(island, -5, 1, 8);
        s.console("GlOwner3 break " + first.getX() + " " + first.getY() + " " + first.getZ());
        assertEquals(9, s.call(() -> s.plugin().getIslandLimitService().spawnerCount(island)));
        place("GlOwner3", eleventh, Material.SPAWNER);
        assertEquals(Material.SPAWNER, s.call(eleventh::getType));
    }

    /**
     * The owner's hopper counts. The visitor's hopper is not counted and the visitor's break
     * leaves the owner's hopper. A creeper blast, fired without enabling explosions, leaves the
     * hopper standing, and the count stays 1, so a spared block is not subtracted.
     */
    @Test
    void job107_countsSkipRefusedPlacementsAndHoppersSparedByExplosions() {
        Island island = Isles.create("GlOwner5");
        Block hopper = block(island, 1, 1, 9);
        place("GlOwner5", hopper, Material.HOPPER);
        visit("GlVisit5", island);
        place("GlVisit5", block(island, 2, 1, 9), Material.HOPPER);
        breakAt("GlVisit5", hopper);
        Entity creeper = s.call(() -> hopper.getWorld().spawnEntity(hopper.getLocation(), EntityType.CREEPER));
        fire(new EntityExplodeEvent(creeper, hopper.getLocation(), new ArrayList<>(List.of(hopper))));
        assertEquals(Material.HOPPER, s.call(hopper::getType));
        assertEquals(1, s.call(() -> s.plugin().getIslandLimitService().hopperCount(island)));
    }

    @Test
    void job107_placementsAreCountedWhileTheLimitIsOff() {
        Island island = Isles.create("GlOwner6");
        // The limit is switched off in limits.yml for this one placement; the finally block turns
        // it back on even if the placement throws.
        s.run(() -> s.plugin().getConfigService().get("limits.yml").set("limits.hoppers.enabled", false));
        try {
            place("GlOwner6", block(island, 1, 1, 9), Material.HOPPER);
        } finally {
            s.run(() -> s.plugin().getConfigService().get("limits.yml").set("limits.hoppers.enabled", true));
        }
        // The placement is still counted while the limit is off.
        assertEquals(1, s.call(() -> s.plugin().getIslandLimitService().hopperCount(island)));
    }

    @Test
    void job107_placementsWaitWhileTheIslandIsRecounted() {
        Island island = Isles.create("GlOwner4");
        // A fresh admin recount marks the island as recounting, and placements are refused with a
        // message until it is cancelled. After cancelling, the same placement counts one hopper.
        s.console("/ilhasadmin recount GlOwner4");
        assertTrue(s.call(() -> s.plugin().getIslandLimitService().isRecounting(island)));
        Block hopper = block(island, 1, 1, 9);
        place("GlOwner4", hopper, Material.HOPPER);
        assertEquals(Material.AIR, s.call(hopper::getType));
        assertTrue(said("GlOwner4", "Os limites da ilha estão sendo recontados."));
        s.console("/ilhasadmin recount cancel GlOwner4");
        place("GlOwner4", hopper, Material.HOPPER);
        assertEquals(1, s.call(() -> s.plugin().getIslandLimitService().hopperCount(island)));
    }

}
