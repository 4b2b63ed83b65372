/*
 * Drives the island protection listener through block actions and Bukkit events, and checks that
 * island members may build while visitors, off-border actions and world effects are refused or
 * limited by the island's settings. Each test creates a fresh island for its own owner name, so
 * settings changed with setting affect only that island. Each event is sent through fire, and the
 * test then reads back whether it was cancelled or altered. Block state is read back through
 * s.call.
 */
package br.com.bravotia.p_ilhas.listener;

import static br.com.bravotia.p_ilhas.listener.Isles.*;
import static org.junit.jupiter.api.Assertions.*;

import br.com.bravotia.p_ilhas.TestServer;
import br.com.bravotia.p_ilhas.island.Island;
import java.util.ArrayList;
import java.util.List;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.block.BlockIgniteEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockRedstoneEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/** Jobs 97-100 and 102: what the protection listener lets players and the world do on an island. */
class ProtectionRulesTest {

    /**
     * A single server is shared by every test; the distinct player names (PrOwner1 to PrOwner6,
     * PrVisit1 to PrVisit5) keep islands and players from colliding.
     */
    private final TestServer s = Isles.server();



    @Test
    void job97_membersBuildAndBreakButVisitorsAreRefused() {
        Island island = Isles.create("PrOwner1");
        Block spot = block(island, 2, 1, 2);
        place("PrOwner1", spot, Material.OAK_PLANKS);
        assertEquals(Material.OAK_PLANKS, s.call(spot::getType));
        // The visitor's break and place are checked together afterwards: the planks must survive
        // and the visitor's target must stay air.
        Player visitor = visit("PrVisit1", island);
        breakAt("PrVisit1", spot);
        place("PrVisit1", block(island, 3, 1, 3), Material.STONE);
        assertEquals(Material.OAK_PLANKS, s.call(spot::getType));
        assertEquals(Material.AIR, s.call(() -> block(island, 3, 1, 3).getType()));
        assertTrue(said("PrVisit1", "Esta ilha é protegida."));
        // Emptying a bucket is a separate event path, so it is fired directly and checked for
        // cancellation rather than for a block change.
        PlayerBucketEmptyEvent bucket = fire(new PlayerBucketEmptyEvent(visitor, spot, BlockFace.UP, Material.WATER_BUCKET, new ItemStack(Material.WATER_BUCKET)));
        assertTrue(bucket.isCancelled());
        // The owner can still break the same block after the visitor's attempts, so the refusal
        // depends on the player rather than locking the block.
        breakAt("PrOwner1", spot);
        assertEquals(Material.AIR, s.call(spot::getType));
    }

    @Test
    void job97_offIslandInTheIslandWorldNeedsTheBorderBypass() {
        Island island = Isles.create("PrOwner2");
        // At 200 blocks east the spot is in the island world but past the border; the fluid test
        // below already treats x 25 as outside.
        Block outside = block(island, 200, 1, 0);
        place("PrOwner2", outside, Material.STONE);
        assertEquals(Material.AIR, s.call(outside::getType));
        assertTrue(said("PrOwner2", "fora da borda"));
        // This second player joins with the flag set and is moved next to the spot, and the same
        // placement then succeeds; the test name attributes this to the border bypass.
        s.join("PrAdmin2", true);
        s.run(() -> s.player("PrAdmin2").teleport(Isles.at(island, 200, 2, 0)));
        place("PrAdmin2", outside, Material.STONE);
        assertEquals(Material.STONE, s.call(outside::getType));
    }

    @Test
    void job98_visitorsUseOnlyTheBlocksTheirSettingsAllow() {
        Island island = Isles.create("PrOwner3");
        Player visitor = visit("PrVisit3", island);
        Block chest = block(island, 4, 1, 0);
        Block door = block(island, 5, 1, 0);
        Block stone = block(island, 6, 1, 0);
        // All three types are set in one s.run before any click, so each click meets the intended
        // block.
        s.run(() -> { chest.setType(Material.CHEST); door.setType(Material.OAK_DOOR); stone.setType(Material.STONE); });
        assertTrue(click(visitor, chest).isCancelled());
        // A plain stone block is not a guarded interaction, so a visitor's right click on it
        // passes even with default settings.
        assertFalse(click(visitor, stone).isCancelled());
        assertFalse(click(s.player("PrOwner3"), chest).isCancelled());
        // Enabling container_access frees the chest, but the door is still refused afterwards, so
        // doors are not covered by this setting.
        setting("PrOwner3", "container_access", true);
        assertFalse(click(visitor, chest).isCancelled());
        assertTrue(click(visitor, door).isCancelled());
        assertTrue(said("PrVisit3", "Esta ilha é protegida."));
    }

    private PlayerInteractEvent click(Player player, Block block) {
        // A right click with no item in the main hand, the shape used for every click in these
        // tests.
        return fire(new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK, null, block, EquipmentSlot.HAND));
    }

    @Test
    void job99_visitorCommandsDropsAndPearlsAreBlocked() {
        Island island = Isles.create("PrOwner4");
        Player visitor = visit("PrVisit4", island);
        // The command filter only touches visitors: /spawn is refused for the visitor, /ilha home
        // passes, and the owner may still use /spawn.
        PlayerCommandPreprocessEvent blocked = fire(new PlayerCommandPreprocessEvent(visitor, "/spawn"));
        PlayerCommandPreprocessEvent allowed = fire(new PlayerCommandPreprocessEvent(visitor, "/ilha home"));
        PlayerCommandPreprocessEvent byOwner = fire(new PlayerCommandPreprocessEvent(s.player("PrOwner4"), "/spawn"));
        assertTrue(blocked.isCancelled());
        assertFalse(allowed.isCancelled());
        assertFalse(byOwner.isCancelled());
        assertTrue(said("PrVisit4", "Visitantes não podem usar este comando aqui."));
        // PlayerDropItemEvent needs an existing Item entity, so one is spawned first and reused
        // for both drop checks.
        Entity drop = s.call(() -> visitor.getWorld().dropItem(visitor.getLocation(), new ItemStack(Material.DIRT)));
        assertTrue(fire(new PlayerDropItemEvent(visitor, (org.bukkit.entity.Item) drop)).isCancelled());
        setting("PrOwner4", "visitor_drop", true);
        assertFalse(fire(new PlayerDropItemEvent(visitor, (org.bukkit.entity.Item) drop)).isCancelled());
        // Ender pearls stay refused even after visitor_drop is enabled; the shooter is set so the
        // launch can be tied to the visitor.
        Projectile pearl = (Projectile) s.call(() -> visitor.getWorld().spawnEntity(visitor.getLocation(), EntityType.ENDER_PEARL));
        pearl.setShooter(visitor);
        assertTrue(fire(new ProjectileLaunchEvent(pearl)).isCancelled());
    }

    @Test
    void job100_pvpFollowsTheSettingAndMobsNeedMobDamage() {
        Island island = Isles.create("PrOwner5");
        Player visitor = visit("PrVisit5", island);
        Player owner = s.player("PrOwner5");
        LivingEntity cow = (LivingEntity) s.call(() -> owner.getWorld().spawnEntity(Isles.at(island, 1, 2, 1), EntityType.COW));
        // With pvp at its default the visitor can hit neither the owner nor the cow, while the
        // owner may hit the cow.
        assertTrue(hit(visitor, owner).isCancelled());
        assertTrue(hit(visitor, cow).isCancelled());
        assertFalse(hit(owner, cow).isCancelled());
        // An arrow shot by the visitor counts as the visitor's damage, so it is cancelled like a
        // direct hit.
        Projectile arrow = (Projectile) s.call(() -> owner.getWorld().spawnEntity(visitor.getLocation(), EntityType.ARROW));
        arrow.setShooter(visitor);
        assertTrue(hit(arrow, cow).isCancelled());
        // Only pvp is enabled here, so the visitor may now hit the owner.
        setting("PrOwner5", "pvp", true);
        assertFalse(hit(visitor, owner).isCancelled());
    }


    @Test
    void job102_explosionsFluidsPistonsSpawnsFireAndRedstoneFollowTheFlags() {
        Island island = Isles.create("PrOwner6");
        Block inside = block(island, 1, 0, 1);
        Block outside = block(island, 300, 0, 0);
        s.run(() -> { inside.setType(Material.STONE); outside.setType(Material.STONE); });
        Entity tnt = s.call(() -> inside.getWorld().spawnEntity(inside.getLocation(), EntityType.TNT));
        // blockList is built as a mutable ArrayList because the check expects protected blocks to
        // be removed from it, which List.of would not allow; only the outside block survives.
        EntityExplodeEvent boom = fire(new EntityExplodeEvent(tnt, inside.getLocation(), new ArrayList<>(List.of(inside, outside))));
        assertEquals(List.of(outside), boom.blockList());

        // x 24 sits on the edge: flow to 25 crosses the border and is cancelled, while flow inward
        // to 23 stays on the island and is allowed.
        Block edge = block(island, 24, 0, 0);
        s.run(() -> edge.setType(Material.WATER));
        assertTrue(fire(new BlockFromToEvent(edge, block(island, 25, 0, 0))).isCancelled());
        assertFalse(fire(new BlockFromToEvent(edge, block(island, 23, 0, 0))).isCancelled());
        Block piston = block(island, 22, 0, 0);
        // A piston at 22 pushing the edge block east would carry it over the border, so it is
        // cancelled; pushing 23 west keeps everything inside.
        assertTrue(fire(new BlockPistonExtendEvent(piston, List.of(edge), BlockFace.EAST)).isCancelled());
        assertFalse(fire(new BlockPistonExtendEvent(piston, List.of(block(island, 23, 0, 0)), BlockFace.WEST)).isCancelled());

        assertTrue(fire(new BlockIgniteEvent(inside)).isCancelled());
        // With monster_spawn off, only the natural zombie spawn is cancelled; the CUSTOM zombie
        // spawn and the natural cow spawn still pass.
        setting("PrOwner6", "monster_spawn", false);
        setting("PrOwner6", "redstone", false);
        LivingEntity zombie = (LivingEntity) s.call(() -> inside.getWorld().spawnEntity(Isles.at(island, 2, 2, 2), EntityType.ZOMBIE));
        LivingEntity cow = (LivingEntity) s.call(() -> inside.getWorld().spawnEntity(Isles.at(island, 2, 2, 2), EntityType.COW));
        assertTrue(fire(new CreatureSpawnEvent(zombie, CreatureSpawnEvent.SpawnReason.NATURAL)).isCancelled());
        assertFalse(fire(new CreatureSpawnEvent(zombie, CreatureSpawnEvent.SpawnReason.CUSTOM)).isCancelled());
        assertFalse(fire(new CreatureSpawnEvent(cow, CreatureSpawnEvent.SpawnReason.NATURAL)).isCancelled());
        // With redstone off the new current inside the island is forced to 0 instead of
        // cancelling, while the block outside keeps its 15.
        assertEquals(0, fire(new BlockRedstoneEvent(inside, 0, 15)).getNewCurrent());
        assertEquals(15, fire(new BlockRedstoneEvent(outside, 0, 15)).getNewCurrent());
    }
}
