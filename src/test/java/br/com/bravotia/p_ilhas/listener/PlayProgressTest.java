/*
 * Checks what ordinary play earns an island: mission progress, block score, season points,
 * invasion-mob rules and island XP. Helpers read each value on the main thread through s.call from
 * the mission, block-score and season services or the island itself. Tests compare those values
 * before and after placing, breaking and fired events. Natural blocks are set straight into the
 * world with setType, while placed ones go through the console place verb, and the tests depend on
 * that difference. Several tests sleep between actions so each action lands outside the minimum
 * action interval.
 */
package br.com.bravotia.p_ilhas.listener;

import static br.com.bravotia.p_ilhas.listener.Isles.*;
import static org.junit.jupiter.api.Assertions.*;

import br.com.bravotia.p_ilhas.TestServer;
import br.com.bravotia.p_ilhas.island.Island;
import br.com.bravotia.p_ilhas.island.IslandDimension;
import br.com.bravotia.p_ilhas.mission.Mission;
import java.util.ArrayList;
import java.util.List;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockFormEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.EntityTargetLivingEntityEvent;
import org.bukkit.event.entity.EntityTeleportEvent;
import org.bukkit.event.player.PlayerFishEvent;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/** Jobs 108-112: mission progress, block scores, season points, invasion mobs and island XP from play. */
class PlayProgressTest {

    private final TestServer s = Isles.server();

    /**
     * Looks the mission up by id and reads this player's progress on it for the island.
     */
    private long progress(String name, Island island, String mission) {
        return s.call(() -> {
            Mission m = s.plugin().getMissionService().get(mission);
            return s.plugin().getMissionService().progressOf(s.player(name), island, m);
        });
    }

    /**
     * Only the overworld score is read.
     */
    private long score(Island island) {
        return s.call(() -> s.plugin().getBlockScoreService().score(island, IslandDimension.OVERWORLD));
    }

    private long points(Island island) {
        return s.call(() -> s.plugin().getSeasonService().points(island));
    }

    /**
     * Sleeps 200 ms of wall-clock time, not server ticks, so actions are spaced in real time;
     * assertDoesNotThrow absorbs the checked InterruptedException.
     */
    private static void pause() {
        assertDoesNotThrow(() -> Thread.sleep(200));
    }

    @Test
    void job108_naturalLogsCompleteTheLumberjackMissionButPlacedOnesDoNot() {
        Island island = Isles.create("PpOwner1");
        // A log the player placed and then broke adds nothing to start_logs. Five logs set
        // directly count as natural, bring progress to 5 and trigger the completion message.
        Block placedLog = block(island, 0, 1, 10);
        place("PpOwner1", placedLog, Material.OAK_LOG);
        breakAt("PpOwner1", placedLog);
        assertEquals(0, progress("PpOwner1", island, "start_logs"));
        for (int i = 0; i < 5; i++) {
            Block log = block(island, i, 1, 11);
            s.run(() -> log.setType(Material.OAK_LOG));
            breakAt("PpOwner1", log);
        }
        assertEquals(5, progress("PpOwner1", island, "start_logs"));
        assertTrue(said("PpOwner1", "Missão concluída"));
        // Cobblestone set directly does not count for generator_start. After a BlockFormEvent on
        // that spot, breaking cobblestone there counts 1.
        Block cobble = block(island, 0, 1, 12);
        s.run(() -> cobble.setType(Material.COBBLESTONE));
        breakAt("PpOwner1", cobble);
        assertEquals(0, progress("PpOwner1", island, "generator_start"));
        BlockState formed = s.call(cobble::getState);
        formed.setType(Material.COBBLESTONE);
        fire(new BlockFormEvent(cobble, formed));
        // Firing the form event does not apply its new state to the world, so the block is set
        // again before breaking.
        s.run(() -> cobble.setType(Material.COBBLESTONE));
        breakAt("PpOwner1", cobble);
        assertEquals(1, progress("PpOwner1", island, "generator_start"));
    }

    @Test
    void job109_blockScoresFollowPlacingBreakingAndExplosions() {
        Island island = Isles.create("PpOwner2");
        // The owner's diamond block adds 50 to the overworld score, the visitor's placement leaves
        // it unchanged, and the blast removes the 50 again.
        long before = score(island);
        Block diamond = block(island, 1, 1, 13);
        place("PpOwner2", diamond, Material.DIAMOND_BLOCK);
        assertEquals(before + 50, score(island));
        visit("PpVisit2", island);
        place("PpVisit2", block(island, 2, 1, 13), Material.DIAMOND_BLOCK);
        assertEquals(before + 50, score(island));
        Entity tnt = s.call(() -> diamond.getWorld().spawnEntity(diamond.getLocation(), EntityType.TNT));
        // Explosions are enabled so the blast may break the block, and the score can drop back.
        setting("PpOwner2", "explosions", true);
        fire(new EntityExplodeEvent(tnt, diamond.getLocation(), new ArrayList<>(List.of(diamond))));
        assertEquals(before, score(island));
    }

    @Test
    void job110_seasonPointsOnlyForPacedNaturalBreaksOnTheOwnIsland() {
        // The test requires an active season before measuring points.
        Island island = Isles.create("PpOwner3");
        assertTrue(s.call(() -> s.plugin().getSeasonService().activeSeason().isPresent()));
        long start = points(island);
        Block a = block(island, 0, 1, 14);
        Block b = block(island, 1, 1, 14);
        s.run(() -> { a.setType(Material.DIRT); b.setType(Material.DIRT); });
        Player owner = s.player("PpOwner3");
        // Two breaks in one tick: the second falls inside the minimum action interval.
        s.run(() -> List.of(a, b).forEach(block -> Bukkit.getPluginManager().callEvent(new BlockBreakEvent(block, owner))));
        // Each counted break of natural dirt is worth 1 point here.
        assertEquals(start + 1, points(island));
        pause();
        Block placed = block(island, 2, 1, 14);
        // The placed dirt is broken only after a pause, so only its having been placed keeps it
        // from scoring.
        place("PpOwner3", placed, Material.DIRT);
        pause();
        breakAt("PpOwner3", placed);
        assertEquals(start + 1, points(island));
        pause();
        // A catch in creative mode earns nothing. Back in survival the same catch adds 4, taking
        // the total from start + 1 to start + 5.
        s.run(() -> owner.setGameMode(GameMode.CREATIVE));
        fire(new PlayerFishEvent(owner, null, PlayerFishEvent.State.CAUGHT_FISH));
        s.run(() -> owner.setGameMode(GameMode.SURVIVAL));
        assertEquals(start + 1, points(island));
        fire(new PlayerFishEvent(owner, null, PlayerFishEvent.State.CAUGHT_FISH));
        assertEquals(start + 5, points(island));
    }

    @Test
    void job111_invasionMobsStayOnTheirIslandAndFightOnlyItsMembers() {
        Island island = Isles.create("PpOwner4");
        Player owner = s.player("PpOwner4");
        // Starts the horda_zumbi invasion and polls up to 10000 ticks for an entity in the
        // island's world that the season service tags as an invasion mob.
        s.command("PpOwner4", "/ilha invasao iniciar horda_zumbi");
        assertTrue(s.tickUntil(() -> island.getCenter().toLocation().getWorld().getEntities().stream()
                .anyMatch(e -> s.plugin().getSeasonService().isInvasionEntity(e)), 10000), s.messages("PpOwner4").toString());
        LivingEntity mob = s.call(() -> (LivingEntity) island.getCenter().toLocation().getWorld().getEntities().stream()
                .filter(e -> s.plugin().getSeasonService().isInvasionEntity(e)).findFirst().orElseThrow());
        // The visitor is not a member, so targeting and hits in either direction are cancelled for
        // them. With the owner they go through, and the bite keeps its full 4 damage.
        Player visitor = visit("PpVisit4", island);
        assertTrue(fire(new EntityTargetLivingEntityEvent(mob, visitor)).isCancelled());
        assertFalse(fire(new EntityTargetLivingEntityEvent(mob, owner)).isCancelled());
        assertTrue(hit(mob, visitor).isCancelled());
        EntityDamageByEntityEvent bite = hit(mob, owner);
        assertFalse(bite.isCancelled());
        assertEquals(4.0, bite.getDamage(), 1e-9);
        assertTrue(hit(visitor, mob).isCancelled());
        assertFalse(hit(owner, mob).isCancelled());
        // A teleport to 200 blocks out is cancelled and one near the centre is allowed, so the mob
        // stays on its island.
        assertTrue(fire(new EntityTeleportEvent(mob, mob.getLocation(), at(island, 200, 2, 0))).isCancelled());
        assertFalse(fire(new EntityTeleportEvent(mob, mob.getLocation(), at(island, 2, 2, 2))).isCancelled());
        EntityExplodeEvent blast = fire(new EntityExplodeEvent(mob, mob.getLocation(), new ArrayList<>(List.of(block(island, 0, 0, 0)))));
        assertTrue(blast.blockList().isEmpty());
        // With the owner set as killer, the death's drops and XP are cleared and the invasion's
        // kill count reaches 1.
        s.run(() -> mob.setKiller(owner));
        EntityDeathEvent death = fire(new EntityDeathEvent(mob, new ArrayList<>(List.of(new ItemStack(Material.ROTTEN_FLESH))), 5));
        assertTrue(death.getDrops().isEmpty());
        assertEquals(0, death.getDroppedExp());
        assertEquals(1L, s.call(() -> s.plugin().getSeasonService().invasion(island.getId()).orElseThrow().kills()));
    }

    @Test
    void job112_everyTenthCatchOfTheDayGivesIslandXp() {
        Island island = Isles.create("PpOwner5");
        Player owner = s.player("PpOwner5");
        long xp = s.call(island::getXp);
        // Pauses space the catches in real time so each one counts.
        for (int i = 0; i < 9; i++) {
            fire(new PlayerFishEvent(owner, null, PlayerFishEvent.State.CAUGHT_FISH));
            pause();
        }
        assertEquals(xp, s.call(island::getXp));
        // A FISHING state is not a catch and adds nothing.
        fire(new PlayerFishEvent(owner, null, PlayerFishEvent.State.FISHING));
        assertEquals(xp, s.call(island::getXp));
        fire(new PlayerFishEvent(owner, null, PlayerFishEvent.State.CAUGHT_FISH));
        // FISH goal 10; the fisher mission completes too: reward 75 + MISSION_COMPLETE goal 25.
        assertEquals(xp + 10 + 75 + 25, s.call(island::getXp));
    }
}
