/*
 * Checks the plug-in's shutdown path and its repeating timers. It advances the shared server in
 * ticks, then reads the database, the plug-in's services and the performance metrics file. MINUTE
 * is 1200 ticks, at 20 ticks a second. Islands.settle(server, 5 * MINUTE) therefore runs five
 * minutes of server time and then gives pending writes a fifth of a second. Each test changes
 * island state through server.run, lets the timer under test fire, and compares the stored or
 * computed result.
 */
package br.com.bravotia.p_ilhas.lifecycle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import br.com.bravotia.p_ilhas.TestServer;
import br.com.bravotia.p_ilhas.api.PIlhasAPI;
import br.com.bravotia.p_ilhas.island.Island;
import br.com.bravotia.p_ilhas.island.Islands;
import br.com.bravotia.p_ilhas.market.MarketOrder;
import br.com.bravotia.p_ilhas.market.MarketOrderStatus;
import br.com.bravotia.p_ilhas.market.MarketService;
import br.com.bravotia.p_ilhas.mission.Mission;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Chest;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/** Jobs 2-9: shutting down, and the timers the plug-in runs (autosave, rankings, bank yield, play time, borders, market, metrics). */
class ScheduledTasksTest {

    /**
     * Twenty ticks a second times sixty seconds.
     */
    private static final int MINUTE = 1200;

    private final TestServer server = TestServer.shared();

    /**
     * The column name is placed into the SQL text, so callers pass a fixed column name, never a
     * value.
     */
    private String islandColumn(Island island, String column) {
        return Islands.query(server, "SELECT " + column + " FROM islands WHERE id = ?", island);
    }

    @Test
    void shutdownUnregistersTheApiFlushesIslandsAndWritesMetrics() throws IOException {
        Island island = Islands.create(server, "Sleeper1");
        server.run(() -> island.setName("Ilha do Sono"));
        assertNotNull(server.server().getServicesManager().load(PIlhasAPI.class));
        // The metrics file is deleted first, so finding it afterwards proves that shutdown wrote
        // it.
        Files.deleteIfExists(snapshot());
        // After the restart, the API is no longer registered. The new instance then loads the
        // renamed island, which shows the name was written at shutdown without waiting for
        // autosave.
        TestServer restarted = server.restart();
        assertNull(server.server().getServicesManager().load(PIlhasAPI.class));
        assertTrue(Files.readString(snapshot()).contains("generated_at:"));
        assertEquals("Ilha do Sono", restarted.call(() -> restarted.plugin().getIslandManager().getIsland(island.getId()).orElseThrow().getName()));
    }

    @Test
    void autosaveWritesDirtyIslandsOnItsTimer() {
        Island island = Islands.create(server, "Saver1");
        server.run(() -> island.setName("Ilha Salva"));
        // Five ticks is too soon for autosave, so the row still holds the creation name Saver1.
        Islands.settle(server, 5);
        assertEquals("Saver1", islandColumn(island, "name"));
        // Within five minutes the autosave timer has written the changed name.
        Islands.settle(server, 5 * MINUTE);
        assertEquals("Ilha Salva", islandColumn(island, "name"));
    }

    @Test
    void rankingsAreRebuiltOnTheirTimer() {
        Island island = Islands.create(server, "Ranker1");
        // Level 9000 puts the island in the LEVEL ranking. The finally block sets the level back
        // to 1 and runs another five minutes, so the cache is rebuilt with the lowered level.
        server.run(() -> island.setLevel(9000));
        try {
            Islands.settle(server, 5 * MINUTE);
            // The cached value is stored as a real number and read back as 9000.0.
            assertEquals("9000.0", Islands.query(server, "SELECT value FROM top_cache WHERE type = 'LEVEL' AND island_id = ?", island));
        } finally {
            server.run(() -> island.setLevel(1));
            server.tick(5 * MINUTE);
        }
    }

    @Test
    void bankYieldPaysInterestMinusTaxToEligibleIslands() {
        Island rich = Islands.create(server, "Banker1");
        Island poor = Islands.create(server, "Banker2");
        // Both islands are dated twenty minutes old, so only the balance decides which one is
        // paid.
        long twentyMinutesAgo = System.currentTimeMillis() - 20 * 60_000L;
        server.run(() -> {
            rich.setBank(100_000);
            rich.setCreatedAt(twentyMinutesAgo);
            poor.setBank(500);
            poor.setCreatedAt(twentyMinutesAgo);
        });
        // An hour of ticks runs the yield cycle.
        Islands.settle(server, 60 * MINUTE);
        // 0.08% a day over 24 cycles of an hour: 3.33 gross, 15% tax, 2.83 net.
        assertEquals(100_002.8333, rich.getBank(), 0.001);
        assertEquals("YIELD", Islands.query(server, "SELECT type FROM island_bank_transactions WHERE island_id = ?", rich));
        // The island holding 500 earns nothing and gets no transaction row, unlike the one holding
        // 100000.
        assertEquals(500, poor.getBank(), 0.001);
        assertNull(Islands.query(server, "SELECT type FROM island_bank_transactions WHERE island_id = ?", poor));
    }

    @Test
    void playTimeCountsForMembersStandingOnTheirIsland() {
        Island home = Islands.create(server, "Player1");
        Island away = Islands.create(server, "Player2");
        // Player2 goes to spawn, so only Player1 is standing on its own island.
        server.command("Player2", "/ilha spawn");
        server.run(() -> {
            // The play-time mission comes after these in its category.
            home.getCompletedMissions().addAll(List.of("invite_member", "member_join", "visit_player"));
            away.getCompletedMissions().addAll(List.of("invite_member", "member_join", "visit_player"));
        });
        Mission playtime = server.plugin().getMissionService().get("playtime");
        assertEquals("Jogue por 1800 segundo(s)", server.plugin().getMissionService().objectiveText(playtime));
        // One minute of ticks counts as 60 seconds for the member standing on the island, and 0
        // for the one at spawn.
        server.tick(MINUTE);
        assertEquals(60, server.call(() -> server.plugin().getMissionService().progressOf(server.player("Player1"), home, playtime)));
        assertEquals(0, server.call(() -> server.plugin().getMissionService().progressOf(server.player("Player2"), away, playtime)));
    }

    @Test
    void borderValidationAppliesAndClearsBordersByLocation() {
        Island island = Islands.create(server, "Walker1");
        Location spawn = Bukkit.getWorlds().getFirst().getSpawnLocation();
        // The player is placed with setLocation, not a command. 200 ticks then run before each
        // check, so the periodic border validation clears or applies the border.
        server.run(() -> server.player("Walker1").setLocation(spawn));
        server.tick(200);
        assertNull(server.call(() -> server.player("Walker1").getWorldBorder()));
        server.run(() -> server.player("Walker1").setLocation(island.getHome().toLocation()));
        server.tick(200);
        assertEquals(island.getBorderSize(), server.call(() -> server.player("Walker1").getWorldBorder().getSize()), 0.001);
    }

    /** An island whose starter chest (two blocks off the centre) is linked to the market by its owner. */
    private Island trader(String name) {
        Island island = Islands.create(server, name);
        // Places the owner one block up and two blocks off the centre in x and z, with pitch 90
        // (looking straight down) over the starter chest. /ilha mercado bau then links that chest.
        server.run(() -> server.player(name).teleport(new Location(server.server().getWorld(island.getWorldName()),
                island.getCenter().x() + 2, island.getCenter().y() + 1, island.getCenter().z() + 2, 0f, 90f)));
        server.command(name, "/ilha mercado bau");
        assertTrue(Islands.await(server, () -> Islands.last(server, name).equals("[P_Ilhas] Baú vinculado ao mercado."), 100));
        return island;
    }

    private Inventory chest(Island island) {
        // The chest sits two blocks off the centre in x and z at centre height, directly below
        // where trader placed the owner.
        return server.call(() -> ((Chest) island.getCenter().toLocation().add(2, 0, 2).getBlock().getState()).getInventory());
    }

    @Test
    void marketCycleCollectsPaysAndDeliversAcceptedOrders() {
        Island buyer = trader("Trader1");
        Island seller = trader("Trader2");
        UUID buyerId = server.player("Trader1").getUniqueId();
        // 250 is enough for an order of 5 emeralds at 100.
        server.economy().setBalance(buyerId, 250);
        server.command("Trader1", "/ilha mercado criar EMERALD 5 100");
        assertTrue(Islands.await(server, () -> Islands.last(server, "Trader1").contains("criado"), 100));
        MarketService market = server.plugin().getMarketService();
        // The order is picked out of the open orders by buyer, because other tests on the shared
        // server may have opened orders too.
        long order = market.openOrders().stream().filter(open -> open.buyerId().equals(buyerId)).findFirst().orElseThrow().id();
        server.command("Trader2", "/ilha mercado aceitar " + order);
        // Accepting opens a window whose Aceitar pedido item completes the acceptance; the await
        // then waits for the ACTIVE status.
        Islands.click(server, "Trader2", "Aceitar pedido");
        assertTrue(Islands.await(server, () -> market.order(order).map(MarketOrder::status).orElse(null) == MarketOrderStatus.ACTIVE, 100));
        // Five emeralds in the seller's linked chest let the market cycle collect them. The order
        // is no longer found once it is finished, within 600 ticks.
        server.run(() -> chest(seller).addItem(new ItemStack(Material.EMERALD, 5)));
        assertTrue(Islands.await(server, () -> market.order(order).isEmpty(), 600));
        // The buyer paid 100 out of 250 and the seller received 100, and the buyer's linked chest
        // now holds the emeralds.
        assertEquals(150, server.economy().getBalance(buyerId), 0.001);
        assertEquals(100, server.economy().getBalance(server.player("Trader2").getUniqueId()), 0.001);
        assertTrue(server.call(() -> chest(buyer).contains(Material.EMERALD, 5)));
    }

    @Test
    void metricsSnapshotIsRewrittenWithTheCycleTimers() throws IOException {
        // The first five minutes make sure a snapshot exists. The next five must change it, and it
        // must list the autosave and border-validation timers.
        Islands.settle(server, 5 * MINUTE);
        String before = Files.readString(snapshot());
        Islands.settle(server, 5 * MINUTE);
        String after = Files.readString(snapshot());
        assertNotEquals(before, after);
        assertTrue(after.contains("autosave:") && after.contains("border-validation:"), after);
    }

    private Path snapshot() {
        // Resolved from the shared server's data folder, the same folder whose database.db
        // Islands.query reads.
        return TestServer.shared().dataFolder().resolve("reports").resolve("performance").resolve("performance-latest.yml");
    }
}
