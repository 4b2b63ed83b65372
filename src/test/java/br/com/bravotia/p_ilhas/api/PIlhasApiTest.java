/*
 * Exercises the plugin's public API from outside through a TestServer. It fetches the API from the
 * static accessor and from the Bukkit services manager, and reads islands as live objects, as
 * unmodifiable snapshots and as coded ApiResult values. It also sends a player home both directly
 * and through a future, and checks that an API instance taken before a restart reports itself not
 * ready. Work that touches the world or players is wrapped in server.call or server.run. Each test
 * invents its own player names, so islands made by one test never answer another's lookups.
 */
package br.com.bravotia.p_ilhas.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import br.com.bravotia.p_ilhas.TestServer;
import br.com.bravotia.p_ilhas.island.Island;
import br.com.bravotia.p_ilhas.util.LocationData;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/** Jobs 115, 116 and 119: another plug-in obtains the API, reads islands and sends a player home. */
class PIlhasApiTest {

    /**
     * The same accessor AdminSteps uses; islands created here stay in the server for later tests,
     * which is why every test picks distinct player names.
     */
    private final TestServer server = TestServer.shared();

    @Test
    void anotherPluginObtainsTheApiAndChecksItsFeatures() {
        PIlhasAPI api = server.call(() -> PIlhasAPI.get().orElseThrow());
        // assertSame, not assertEquals: the static accessor and the services-manager registration
        // must hand out the very same object.
        assertSame(api, server.call(() -> Bukkit.getServicesManager().load(PIlhasAPI.class)));
        assertEquals("2.0.0", api.getApiVersion());
        assertEquals(server.plugin().getDescription().getVersion(), api.getPluginVersion());
        assertTrue(api.isReady());
        // Exactly nine capabilities are advertised; hasCapability answers false both for an
        // unlisted name and for null instead of throwing.
        assertEquals(9, api.getCapabilities().size());
        assertTrue(api.hasCapability("islands.teleport-home"));
        assertFalse(api.hasCapability("islands.delete"));
        assertFalse(api.hasCapability(null));
        // Seeds one entry in the cache service so the size check after invalidateCaches proves the
        // whole cache was emptied, not only a part of it.
        server.run(() -> server.plugin().getCacheService().get("api-test", "key", () -> "value"));
        api.invalidateCaches();
        assertEquals(0, server.plugin().getCacheService().size());
    }

    @Test
    void readsIslandsAsLiveObjectsSnapshotsAndResults() {
        Player owner = createIsland("ApiReader");
        Player stranger = server.join("ApiStranger");
        PIlhasAPI api = server.plugin().getAPI();
        // Only this lookup goes through server.call; getIsland, hasIsland, getReputation and the
        // snapshot and result calls below are made straight from the test thread.
        Island island = server.call(() -> api.getIslandByPlayer(owner.getUniqueId()).orElseThrow());
        assertTrue(api.getIslands().contains(island));
        // getIsland returns the live Island itself, the same instance getIslandByPlayer gave, not
        // a copy.
        assertSame(island, api.getIsland(island.getId()).orElseThrow());
        assertTrue(api.hasIsland(owner.getUniqueId()));
        assertFalse(api.hasIsland(stranger.getUniqueId()));
        assertSame(island, server.call(() -> api.getIslandAt(island.getCenter().toLocation()).orElseThrow()));
        // A point a million blocks out on x and z in the same world belongs to no island, so
        // getIslandAt yields an empty Optional rather than the nearest island.
        assertTrue(server.call(() -> api.getIslandAt(new Location(island.getCenter().toLocation().getWorld(), 1_000_000, 100, 1_000_000)).isEmpty()));
        assertEquals(0, api.getReputation(island.getId()).total());

        IslandSnapshot snapshot = api.getIslandSnapshot(island.getId()).orElseThrow();
        assertEquals("ApiReader", snapshot.ownerName());
        assertEquals(owner.getUniqueId(), snapshot.ownerId());
        assertEquals("READY", snapshot.status());
        assertTrue(snapshot.members().contains(owner.getUniqueId()));
        // The member set of a snapshot is unmodifiable; adding to it throws
        // UnsupportedOperationException.
        assertThrows(UnsupportedOperationException.class, () -> snapshot.members().add(UUID.randomUUID()));
        assertTrue(api.getIslandSnapshots().stream().anyMatch(each -> each.id().equals(island.getId())));
        assertEquals(island.getId(), api.getIslandSnapshotByPlayer(owner.getUniqueId()).orElseThrow().id());

        ApiResult<IslandSnapshot> found = api.getIslandResult(island.getId());
        assertTrue(found.success());
        assertEquals("ISLAND_FOUND", found.code());
        assertEquals("ISLAND_NOT_FOUND", api.getIslandResult(UUID.randomUUID()).code());
        // A null island id is answered with ISLAND_NOT_FOUND, whereas a null player below is
        // answered with PLAYER_REQUIRED, so callers must not expect one code for every null.
        assertEquals("ISLAND_NOT_FOUND", api.getIslandResult(null).code());
        assertEquals("ISLAND_FOUND", api.getIslandByPlayerResult(owner.getUniqueId()).code());
        assertEquals("ISLAND_NOT_FOUND", api.getIslandByPlayerResult(stranger.getUniqueId()).code());
        assertEquals("PLAYER_REQUIRED", api.getIslandByPlayerResult(null).code());
    }

    @Test
    void teleportHomeMovesThePlayerAndReportsTheResult() {
        Player owner = createIsland("ApiTraveller");
        PIlhasAPI api = server.plugin().getAPI();
        Island island = server.call(() -> api.getIslandByPlayer(owner.getUniqueId()).orElseThrow());
        Location spawn = server.call(() -> Bukkit.getWorlds().getFirst().getSpawnLocation());

        server.run(() -> owner.teleport(spawn));
        // Run on the server thread, teleportHome moves the player at once, so the contains check
        // can follow without ticking.
        server.run(() -> api.teleportHome(owner));
        assertTrue(server.call(() -> island.contains(owner.getLocation())));

        server.run(() -> owner.teleport(spawn));
        // From another thread the teleport waits for the next tick.
        CompletableFuture<ApiResult<Location>> result = api.teleportHomeResult(owner);
        // Holds only because the test thread is not the server thread; the single tick on the next
        // line is what completes the future.
        assertFalse(result.isDone());
        server.tick(1);
        assertEquals("TELEPORTED_HOME", result.join().code());
        // The result's value is the destination, whose x matches the island's stored home.
        assertEquals(island.getHome().x(), result.join().value().getX());
        assertTrue(server.call(() -> island.contains(owner.getLocation())));

        Player homeless = server.join("ApiHomeless");
        // join is called inside server.call, so these futures must already be complete when
        // returned; a result that waited for a tick would block the server thread here.
        assertEquals("ISLAND_NOT_FOUND", server.call(() -> api.teleportHomeResult(homeless).join().code()));
        assertEquals("PLAYER_REQUIRED", server.call(() -> api.teleportHomeResult(null).join().code()));
        LocationData home = island.getHome();
        // Replaces the home with one in a world the test expects to yield HOME_UNAVAILABLE; the
        // finally block restores the original home, so later tests still find a usable island.
        server.run(() -> island.setHome(new LocationData("mundo_descarregado", home.x(), home.y(), home.z(), 0, 0)));
        try {
            assertEquals("HOME_UNAVAILABLE", server.call(() -> api.teleportHomeResult(owner).join().code()));
        } finally {
            server.run(() -> island.setHome(home));
        }
    }

    @Test
    void apiOfADisabledPluginAnswersNotReady() {
        Player owner = createIsland("ApiLate");
        PIlhasAPI old = server.plugin().getAPI();
        // The old API object is kept across the restart; afterwards its isReady is false and its
        // calls return API_NOT_READY or PLUGIN_DISABLED codes instead of failing.
        TestServer again = server.restart();
        assertFalse(old.isReady());
        assertEquals("API_NOT_READY", old.getIslandByPlayerResult(owner.getUniqueId()).code());
        assertEquals("PLUGIN_DISABLED", again.call(() -> old.teleportHomeResult(owner).join().code()));
        // The accessor now hands out a new, ready instance, and it still finds the owner's island
        // created before the restart.
        PIlhasAPI current = again.call(() -> PIlhasAPI.get().orElseThrow());
        assertTrue(current.isReady());
        assertEquals("ISLAND_FOUND", current.getIslandByPlayerResult(owner.getUniqueId()).code());
    }

    private Player createIsland(String name) {
        Player player = server.join(name);
        // The bypass permission keeps the action-guard cooldowns from refusing the create command.
        server.run(() -> player.setPermission("pilhas.antiexploit.bypass", true));
        server.command(name, "/ilha criar classic");
        // Island creation finishes over later ticks, so this polls for up to 400 ticks and reports
        // the player's messages if no island appears.
        assertTrue(server.tickUntil(() -> server.plugin().getIslandManager().hasIsland(player.getUniqueId()), 400), server.messages(name).toString());
        return player;
    }
}
