/*
 * Drives island abilities and island clean-up on the test server. Each test creates its own island
 * through Isles and acts as the owner through console verbs, commands and fired events. It then
 * advances ticks and asserts on blocks, inventories and plugin services. The first test moves
 * through level-gated abilities in order, so each step depends on the state the previous one left:
 * the level is set before smelting, an axe is held before felling, and the feller is toggled off
 * last. The other two tests link a market chest and earn season points, then delete or reset the
 * island and check which of the two survives.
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
import org.bukkit.block.data.Ageable;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockDropItemEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/** Jobs 113 and 114: active abilities, and the clean-up after an island reset or delete. */
class AbilitiesCleanupTest {

    /**
     * Obtained through Isles.server(); each test uses a different owner name so their islands and
     * players do not collide.
     */
    private final TestServer s = Isles.server();


    /** A four-log oak with a leaf crown; returns the base log. */
    private Block tree(Island island, int dx, int dz) {
        // The base sits one block above the island centre's height at the given horizontal offset.
        // Logs fill heights 0 to 3 from it, and a 3x3 leaf layer sits at height 4, so the top log
        // (0,3,0) and a corner leaf (1,4,1) are the blocks the felling checks read.
        Block base = block(island, dx, 1, dz);
        s.run(() -> {
            for (int y = 0; y < 4; y++) base.getRelative(0, y, 0).setType(Material.OAK_LOG);
            for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++) base.getRelative(x, 4, z).setType(Material.OAK_LEAVES);
        });
        return base;
    }

    /**
     * Spawns a real item entity of the material at the block and fires a BlockDropItemEvent
     * carrying it in a mutable list, so listeners can remove it. An empty getItems() afterwards
     * means the drop was taken out of the world.
     */
    private BlockDropItemEvent drop(Player player, Block block, Material material) {
        Item item = s.call(() -> (Item) block.getWorld().dropItem(block.getLocation(), new ItemStack(material)));
        return fire(new BlockDropItemEvent(block, player, new ArrayList<>(List.of(item))));
    }

    /**
     * At the new island's starting level, raw ore drops go into the inventory unchanged; after
     * setlevel 5 the same drop arrives smelted. Ripe wheat is replanted using a seed from the
     * inventory. A held axe fells the whole tree, logs and leaves, until the owner toggles
     * tree_feller off.
     */
    @Test
    void job113_abilitiesUnlockWithIslandLevel_pickupSmeltReplantAndTreeFeller() {
        Island island = Isles.create("AcOwner1");
        Player owner = s.player("AcOwner1");
        Block ore = block(island, 0, 1, -10);
        BlockDropItemEvent low = drop(owner, ore, Material.RAW_IRON);
        assertTrue(low.getItems().isEmpty());
        assertTrue(s.call(() -> owner.getInventory().contains(Material.RAW_IRON)));

        // The same ore block is reused, since drop() fires the event without breaking the block.
        s.console("/ilhasadmin setlevel AcOwner1 5");
        BlockDropItemEvent high = drop(owner, ore, Material.RAW_IRON);
        assertTrue(high.getItems().isEmpty());
        assertTrue(s.call(() -> owner.getInventory().contains(Material.IRON_INGOT)));

        Block wheat = block(island, 2, 1, -10);
        s.run(() -> {
            wheat.setType(Material.WHEAT);
            Ageable crop = (Ageable) wheat.getBlockData();
            // The maximum age makes the crop ripe; the seed added next is what the later inventory
            // check expects to be used up.
            crop.setAge(crop.getMaximumAge());
            wheat.setBlockData(crop);
            owner.getInventory().addItem(new ItemStack(Material.WHEAT_SEEDS));
        });
        breakAt("AcOwner1", wheat);
        // The test waits one tick before reading the block, then expects wheat standing again.
        s.tick(1);
        assertEquals(Material.WHEAT, s.call(wheat::getType));
        assertFalse(s.call(() -> owner.getInventory().contains(Material.WHEAT_SEEDS)));

        s.run(() -> owner.getInventory().setItemInMainHand(new ItemStack(Material.IRON_AXE)));
        Block base = tree(island, 8, -8);
        breakAt("AcOwner1", base);
        // The checks run after five ticks, so felling that spreads over several ticks still
        // passes.
        s.tick(5);
        assertEquals(Material.AIR, s.call(() -> base.getRelative(0, 3, 0).getType()));
        assertEquals(Material.AIR, s.call(() -> base.getRelative(1, 4, 1).getType()));

        // With the ability toggled off, the same break leaves the second tree's top log in place.
        s.command("AcOwner1", "/ilha habilidades alternar tree_feller");
        Block other = tree(island, -8, -8);
        breakAt("AcOwner1", other);
        s.tick(5);
        assertEquals(Material.OAK_LOG, s.call(() -> other.getRelative(0, 3, 0).getType()));
    }

    @Test
    void job114_deleteClearsTheMarketChestLinkAndSeasonProgress() {
        Island island = Isles.create("AcOwner2");
        Player owner = s.player("AcOwner2");
        Block chest = block(island, 3, 1, -3);
        s.run(() -> chest.setType(Material.CHEST));
        // linkChest runs on the main thread, and the link is then polled for up to 200 ticks, so
        // the test allows it to be recorded later.
        s.run(() -> s.plugin().getMarketService().linkChest(owner, island, chest));
        assertTrue(s.tickUntil(() -> s.plugin().getMarketService().isLinkedBlock(chest), 200));
        // Breaking the linked chest is refused and the owner gets the market-link message.
        breakAt("AcOwner2", chest);
        assertEquals(Material.CHEST, s.call(chest::getType));
        assertTrue(said("AcOwner2", "vinculado ao mercado"));
        // Explosions are turned on first, so an empty block list shows the chest link spared the
        // chest, not the setting.
        Isles.setting("AcOwner2", "explosions", true);
        Entity tnt = s.call(() -> chest.getWorld().spawnEntity(chest.getLocation(), EntityType.TNT));
        assertTrue(fire(new EntityExplodeEvent(tnt, chest.getLocation(), new ArrayList<>(List.of(chest)))).blockList().isEmpty());

        Block dirt = block(island, 4, 1, -3);
        s.run(() -> dirt.setType(Material.DIRT));
        // Breaking directly set dirt earns season points, so the later zero shows the delete
        // cleared them.
        breakAt("AcOwner2", dirt);
        assertTrue(s.call(() -> s.plugin().getSeasonService().points(island)) > 0);
        s.command("AcOwner2", "/ilha deletar confirmar");
        // Deletion is polled for up to 2000 ticks, with the owner's messages as the failure text;
        // unlinking is then polled on its own.
        assertTrue(s.tickUntil(() -> !s.plugin().getIslandManager().hasIsland(owner.getUniqueId()), 2000), s.messages("AcOwner2").toString());
        assertTrue(s.tickUntil(() -> !s.plugin().getMarketService().isLinkedBlock(chest), 200));
        // The same Island object is still passed to the points lookup after deletion; 0 means its
        // progress was cleared.
        assertEquals(0L, s.call(() -> s.plugin().getSeasonService().points(island)));
    }

    /**
     * A reset also unlinks the chest but keeps the points earned before it.
     */
    @Test
    void job114_resetClearsTheChestLinkButKeepsSeasonPoints() {
        Island island = Isles.create("AcOwner3");
        Player owner = s.player("AcOwner3");
        Block chest = block(island, 3, 1, -3);
        s.run(() -> chest.setType(Material.CHEST));
        s.run(() -> s.plugin().getMarketService().linkChest(owner, island, chest));
        assertTrue(s.tickUntil(() -> s.plugin().getMarketService().isLinkedBlock(chest), 200));
        Block dirt = block(island, 4, 1, -3);
        s.run(() -> dirt.setType(Material.DIRT));
        breakAt("AcOwner3", dirt);
        long points = s.call(() -> s.plugin().getSeasonService().points(island));
        assertTrue(points > 0);
        s.command("AcOwner3", "/ilha resetar confirmar");
        // Polls up to 20000 ticks until exactly one reset is counted and the island reports ready
        // again.
        assertTrue(s.tickUntil(() -> s.call(() -> island.getResetsUsed()) == 1 && island.isReady(), 20000), s.messages("AcOwner3").toString());
        assertTrue(s.tickUntil(() -> !s.plugin().getMarketService().isLinkedBlock(chest), 200));
        assertEquals(points, s.call(() -> s.plugin().getSeasonService().points(island)));
    }
}
