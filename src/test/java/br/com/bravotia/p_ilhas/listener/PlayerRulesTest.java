/*
 * Checks how an island treats players. Private islands turn back strangers, and chorus-fruit
 * teleports and arrivals on a busy island are handled. Flight, player time, weather and border are
 * applied on entry and removed on exit, and coops end when the owner quits. Deaths can keep the
 * inventory and respawn on the island, and formed obsidian can be scooped back into lava.
 * Teleports run on the main thread through s.run or s.call, move and interact events are fired
 * through Isles.fire, and results are read from event flags, player state, messages and services.
 * The busy-island test restores READY in a finally block.
 */
package br.com.bravotia.p_ilhas.listener;

import static br.com.bravotia.p_ilhas.listener.Isles.*;
import static org.junit.jupiter.api.Assertions.*;

import br.com.bravotia.p_ilhas.TestServer;
import br.com.bravotia.p_ilhas.island.Island;
import br.com.bravotia.p_ilhas.island.IslandStatus;
import java.util.ArrayList;
import java.util.List;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.WeatherType;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockFormEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/** Jobs 101, 103, 104 and the obsidian scoop of 105: entry, per-player island state, deaths. */
class PlayerRulesTest {

    private final TestServer s = Isles.server();

    /**
     * The first loaded world; its spawn serves as a location away from the island.
     */
    private World lobby() {
        return s.server().getWorlds().get(0);
    }

    /**
     * Fires a move event without moving the player; callers read whether it was cancelled.
     */
    private PlayerMoveEvent move(Player player, Location from, Location to) {
        return fire(new PlayerMoveEvent(player, from, to));
    }

    @Test
    void job101_privateIslandsTurnBackMovesAndTeleportsOfStrangers() {
        Island island = Isles.create("PlOwner1");
        setting("PlOwner1", "visitors", false);
        Player stranger = s.join("PlStrange1");
        // 40 blocks out serves as outside the island and 20 as inside. The inward walk is
        // cancelled and leaves the stranger at the same block X, and a direct teleport returns
        // false with the private-island message.
        Location outside = at(island, 40, 2, 0);
        s.run(() -> stranger.teleport(outside));
        PlayerMoveEvent walk = move(stranger, outside, at(island, 20, 2, 0));
        assertTrue(walk.isCancelled());
        assertEquals(outside.getBlockX(), s.call(() -> stranger.getLocation().getBlockX()));
        assertFalse(s.call(() -> stranger.teleport(at(island, 1, 2, 1))));
        assertTrue(said("PlStrange1", "Esta ilha é privada."));
        // Once made a coop, the stranger's same walk passes. A player joined through join(name,
        // true) can still teleport in.
        s.command("PlOwner1", "/ilha coop PlStrange1");
        assertFalse(move(stranger, outside, at(island, 20, 2, 0)).isCancelled());
        Player admin = s.join("PlAdmin1", true);
        assertTrue(s.call(() -> admin.teleport(at(island, 1, 2, 1))));
    }

    @Test
    void job101_chorusFruitAndBusyIslandArrivals() {
        Island island = Isles.create("PlOwner2");
        Player owner = s.player("PlOwner2");
        // A chorus-fruit teleport within the island is cancelled.
        PlayerTeleportEvent chorus = fire(new PlayerTeleportEvent(owner, at(island, 0, 2, 0), at(island, 3, 2, 3), PlayerTeleportEvent.TeleportCause.CHORUS_FRUIT));
        assertTrue(chorus.isCancelled());
        s.run(() -> owner.teleport(lobby().getSpawnLocation()));
        // With the island marked RESETTING, a teleport there produces the busy message after two
        // ticks, and no last island is recorded.
        s.run(() -> island.setStatus(IslandStatus.RESETTING));
        try {
            s.run(() -> owner.teleport(at(island, 0, 2, 0)));
            s.tick(2);
            assertTrue(said("PlOwner2", "A ilha está ocupada."));
            assertNull(s.call(() -> s.plugin().getIslandEnterExitService().getLastIsland(owner)));
        } finally {
            s.run(() -> island.setStatus(IslandStatus.READY));
        }
    }

    @Test
    void job103_islandStateFollowsThePlayerAndQuitEndsTheirCoops() {
        Island island = Isles.create("PlOwner3");
        Player owner = s.player("PlOwner3");
        // With these three settings on, entering sets the last island id, flight, player time
        // 6000, clear weather and an active border. Leaving clears flight and the last island id.
        setting("PlOwner3", "fly_on_island", true);
        setting("PlOwner3", "always_day", true);
        setting("PlOwner3", "clear_weather", true);
        // Leaving first and waiting a tick makes the next teleport a fresh entry.
        s.run(() -> owner.teleport(lobby().getSpawnLocation()));
        s.tick(1);
        s.run(() -> owner.teleport(at(island, 0, 2, 0)));
        s.tick(1);
        assertEquals(island.getId(), s.call(() -> s.plugin().getIslandEnterExitService().getLastIslandId(owner)));
        assertTrue(s.call(owner::getAllowFlight));
        assertEquals(6000L, s.call(owner::getPlayerTime));
        assertEquals(WeatherType.CLEAR, s.call(owner::getPlayerWeather));
        assertTrue(s.call(() -> s.plugin().getBorderService().hasActiveBorder(owner)));
        s.run(() -> owner.teleport(lobby().getSpawnLocation()));
        s.tick(1);
        assertFalse(s.call(owner::getAllowFlight));
        assertNull(s.call(() -> s.plugin().getIslandEnterExitService().getLastIslandId(owner)));

        // The owner is back on the island before making the coop. Quitting ends the coop and
        // clears the last island id, and after rejoining the id is restored within three ticks.
        s.run(() -> owner.teleport(at(island, 0, 2, 0)));
        s.join("PlCoop3");
        s.command("PlOwner3", "/ilha coop PlCoop3");
        assertTrue(s.call(() -> s.plugin().getCoopService().isCoop(island, s.player("PlCoop3").getUniqueId())));
        s.quit("PlOwner3");
        assertFalse(s.call(() -> s.plugin().getCoopService().isCoop(island, s.player("PlCoop3").getUniqueId())));
        assertNull(s.call(() -> s.plugin().getIslandEnterExitService().getLastIslandId(owner)));
        s.join("PlOwner3");
        s.tick(3);
        assertEquals(island.getId(), s.call(() -> s.plugin().getIslandEnterExitService().getLastIslandId(s.player("PlOwner3"))));
    }

    @Test
    void job104_deathsOnFlaggedIslandsKeepTheInventoryAndRespawnAtHome() {
        Island island = Isles.create("PlOwner4");
        Player owner = s.player("PlOwner4");
        s.run(() -> owner.teleport(at(island, 5, 2, 5)));
        // Without the setting, the death keeps its one dirt drop. With keep_inventory_on_island
        // the inventory is kept and the drops are emptied.
        PlayerDeathEvent plain = fire(new PlayerDeathEvent(owner, new ArrayList<>(List.of(new ItemStack(Material.DIRT))), 0));
        assertFalse(plain.getKeepInventory());
        assertEquals(1, plain.getDrops().size());
        setting("PlOwner4", "keep_inventory_on_island", true);
        PlayerDeathEvent kept = fire(new PlayerDeathEvent(owner, new ArrayList<>(List.of(new ItemStack(Material.DIRT))), 0));
        assertTrue(kept.getKeepInventory());
        assertTrue(kept.getDrops().isEmpty());
        // The respawn is moved from the lobby spawn onto the island. A tick later the owner stands
        // on the island and has been sent the return message.
        PlayerRespawnEvent respawn = fire(new PlayerRespawnEvent(owner, lobby().getSpawnLocation()));
        assertTrue(island.contains(respawn.getRespawnLocation()));
        s.tick(1);
        assertTrue(said("PlOwner4", "Você caiu no vazio e voltou para a ilha."));
        assertTrue(island.contains(s.call(owner::getLocation)));
    }

    @Test
    void job105_formedObsidianIsScoopedIntoALavaBucketByMembersOnly() {
        Island island = Isles.create("PlOwner5");
        Player owner = s.player("PlOwner5");
        // Both blocks sit at the centre's height. One is obsidian set directly; the other passes
        // an uncancelled form event and is then set in the world, since firing the event does not
        // place it.
        Block formed = block(island, 2, 0, 6);
        Block placed = block(island, 3, 0, 6);
        s.run(() -> placed.setType(Material.OBSIDIAN));
        BlockState obsidian = s.call(formed::getState);
        obsidian.setType(Material.OBSIDIAN);
        assertFalse(fire(new BlockFormEvent(formed, obsidian)).isCancelled());
        s.run(() -> formed.setType(Material.OBSIDIAN));

        Player visitor = visit("PlVisit5", island);
        // A visitor's scoop, and the owner's scoop of directly set obsidian, are not cancelled and
        // leave the block. The owner's scoop of formed obsidian is cancelled, turns the block to
        // air and gives a lava bucket.
        assertFalse(scoop(visitor, formed).isCancelled());
        assertFalse(scoop(owner, placed).isCancelled());
        assertEquals(Material.OBSIDIAN, s.call(placed::getType));

        assertTrue(scoop(owner, formed).isCancelled());
        assertEquals(Material.AIR, s.call(formed::getType));
        assertEquals(Material.LAVA_BUCKET, s.call(() -> owner.getInventory().getItemInMainHand().getType()));
        assertTrue(said("PlOwner5", "Obsidiana recuperada"));
    }

    /**
     * Puts an empty bucket in the main hand and fires a right-click on the block with that bucket
     * from the main hand.
     */
    private PlayerInteractEvent scoop(Player player, Block block) {
        s.run(() -> player.getInventory().setItemInMainHand(new ItemStack(Material.BUCKET)));
        return fire(new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK, new ItemStack(Material.BUCKET), block, EquipmentSlot.HAND));
    }
}
