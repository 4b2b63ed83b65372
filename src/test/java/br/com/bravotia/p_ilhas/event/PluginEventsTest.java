/*
 * Registers a Bukkit listener, as another plugin would, and drives /ilha and /ilhasadmin commands
 * and menu clicks on the shared test server. Each test then checks which plugin events reached the
 * listener, with which player and island, and what state was already in place when each fired.
 * Each test registers its own Observer, so its lists hold only events fired after that point.
 * Creation, reset and delete finish later, so those tests tick until the event appears; visits,
 * invitation missions and refused votes are checked right after the command.
 */
package br.com.bravotia.p_ilhas.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import br.com.bravotia.p_ilhas.TestServer;
import br.com.bravotia.p_ilhas.island.Island;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.Test;

/** Jobs 129-132: another plug-in's listener hears island lifecycle, missions, visits and reputation votes. */
class PluginEventsTest {

    private final TestServer server = TestServer.shared();

    /** The listener another plug-in would register; it keeps what it heard and where the player stood. */
    public static final class Observer implements Listener {
        /**
         * Copy-on-write lists let the test thread read while handlers on the server thread append.
         */
        final List<IslandCreateEvent> created = new CopyOnWriteArrayList<>();
        final List<IslandResetEvent> resets = new CopyOnWriteArrayList<>();
        final List<IslandDeleteEvent> deleted = new CopyOnWriteArrayList<>();
        final List<MissionCompleteEvent> missions = new CopyOnWriteArrayList<>();
        /**
         * XP is read inside the handler, at the moment the event fires, so a value above the
         * starting XP shows the reward was applied first.
         */
        final List<Long> xpAtMission = new CopyOnWriteArrayList<>();
        final List<NeighborVisitEvent> visits = new CopyOnWriteArrayList<>();
        /**
         * Records whether the visitor was already inside the island when the event fired, which
         * shows the teleport came first.
         */
        final List<Boolean> visitorOnIsland = new CopyOnWriteArrayList<>();
        final List<ReputationVoteEvent> votes = new CopyOnWriteArrayList<>();

        @EventHandler
        public void onCreate(IslandCreateEvent event) {
            created.add(event);
        }

        @EventHandler
        public void onReset(IslandResetEvent event) {
            resets.add(event);
        }

        @EventHandler
        public void onDelete(IslandDeleteEvent event) {
            deleted.add(event);
        }

        @EventHandler
        public void onMission(MissionCompleteEvent event) {
            missions.add(event);
            xpAtMission.add(event.getIsland().getXp());
        }

        @EventHandler
        public void onVisit(NeighborVisitEvent event) {
            visits.add(event);
            visitorOnIsland.add(event.getIsland().contains(event.getPlayer().getLocation()));
        }

        @EventHandler
        public void onVote(ReputationVoteEvent event) {
            votes.add(event);
        }
    }

    @Test
    void islandCreateResetAndDeleteReachTheListener() {
        Observer observer = register();
        Player owner = join("EvLife");
        server.command("EvLife", "/ilha criar classic");
        // Creation runs over several ticks; on timeout, the player's chat is attached to the
        // failure.
        assertTrue(server.tickUntil(() -> !observer.created.isEmpty(), 400), server.messages("EvLife").toString());
        Island island = islandOf(owner);
        assertSame(owner, observer.created.getFirst().getPlayer());
        assertSame(island, observer.created.getFirst().getIsland());

        server.command("EvLife", "/ilha resetar confirmar");
        assertTrue(await(() -> !observer.resets.isEmpty()), server.messages("EvLife").toString());
        assertSame(owner, observer.resets.getFirst().getPlayer());
        // The reset event's island is matched by id rather than by instance; a reset by the owner
        // is flagged as not an admin reset.
        assertEquals(island.getId(), observer.resets.getFirst().getIsland().getId());
        assertFalse(observer.resets.getFirst().isAdminReset());

        Player admin = join("EvAdmin");
        server.run(() -> admin.setOp(true));
        // The op's /ilhasadmin resetar raises a second reset event that carries the admin as its
        // player and the admin flag set.
        server.command("EvAdmin", "/ilhasadmin resetar EvLife");
        assertTrue(await(() -> observer.resets.size() == 2), server.messages("EvAdmin").toString());
        assertTrue(observer.resets.get(1).isAdminReset());
        assertSame(admin, observer.resets.get(1).getPlayer());

        server.command("EvLife", "/ilha deletar confirmar");
        assertTrue(await(() -> !observer.deleted.isEmpty()), server.messages("EvLife").toString());
        assertEquals(island.getId(), observer.deleted.getFirst().getIsland().getId());
        // After the delete event, the manager no longer links the owner to any island.
        assertFalse(server.call(() -> server.plugin().getIslandManager().hasIsland(owner.getUniqueId())));
    }

    @Test
    void missionCompletionIsAnnouncedAfterTheRewards() {
        Observer observer = register();
        Island island = createIsland("EvMission");
        join("EvMission2");
        long xpBefore = island.getXp();
        // The invite completes a mission for the inviter within the command, since the event is
        // checked without any ticking.
        server.command("EvMission", "/ilha convidar EvMission2");
        assertTrue(observer.missions.stream().anyMatch(event -> event.getPlayer() == server.player("EvMission")), observer.missions.toString());
        MissionCompleteEvent event = observer.missions.getFirst();
        assertSame(island, event.getIsland());
        // By the time the event is heard, the mission service already reports the mission as
        // completed.
        assertTrue(server.plugin().getMissionService().isCompleted(event.getPlayer().getUniqueId(), island, event.getMission()));
        assertTrue(observer.xpAtMission.getFirst() > xpBefore);
    }

    @Test
    void visitFiresAfterTheTeleportOnlyWhenTheVisitHappens() {
        Observer observer = register();
        Island island = createIsland("EvHost");
        Player guest = join("EvGuest");
        server.command("EvGuest", "/ilha visitar EvHost");
        // Visiting an island with no visit warp, or a name with no island, fires no event.
        server.command("EvGuest", "/ilha visitar NinguemAqui");
        assertTrue(observer.visits.isEmpty());
        server.command("EvHost", "/ilha setvisit");
        server.command("EvGuest", "/ilha visitar EvHost");
        // Once the host sets a visit point, one visit fires, and the guest already stands on the
        // island at that moment.
        assertEquals(1, observer.visits.size());
        assertSame(guest, observer.visits.getFirst().getPlayer());
        assertSame(island, observer.visits.getFirst().getIsland());
        assertTrue(observer.visitorOnIsland.getFirst());
    }

    @Test
    void reputationVoteIsHeardAfterItIsStored() {
        Observer observer = register();
        Island island = createIsland("EvRated");
        join("EvVoter");
        // The owner cannot rate its own island.
        server.command("EvRated", "/ilha reputacao EvRated");
        // The owner's click on slot 10 is the refused self-rating, so no vote event follows it.
        server.console("EvRated click 10 right");
        // The voter is moved to the island centre at y 101 before opening the menu.
        server.console("EvVoter tp " + island.getWorldName() + " " + island.getCenter().x() + " 101 " + island.getCenter().z());
        server.command("EvVoter", "/ilha reputacao EvRated");
        // A left click on slot 11 is heard as a vote of -1 in the "construcao" category and is
        // stored as one negative.
        server.console("EvVoter click 11 left");
        assertTrue(server.tickUntil(() -> !observer.votes.isEmpty(), 200), server.messages("EvVoter").toString());
        ReputationVoteEvent vote = observer.votes.getFirst();
        assertSame(server.player("EvVoter"), vote.getVoter());
        assertSame(island, vote.getIsland());
        assertEquals("construcao", vote.getCategory());
        assertEquals(-1, vote.getValue());
        assertEquals(1, server.plugin().getReputationService().stats(island).negative());
        // The same vote again is refused and fires nothing.
        server.console("EvVoter click 11 left");
        server.tick(20);
        assertEquals(1, observer.votes.size());
    }

    /** Ticks while the reset or delete runs its work off the main thread; false after 30 s. */
    private boolean await(BooleanSupplier condition) {
        // Uses a wall-clock deadline of 30 s; each pass checks the condition on the server thread,
        // ticks 5 times and sleeps 20 ms.
        long deadline = System.currentTimeMillis() + 30_000L;
        while (!server.call(condition::getAsBoolean)) {
            if (System.currentTimeMillis() > deadline) {
                return false;
            }
            server.tick(5);
            try {
                Thread.sleep(20);
            } catch (InterruptedException exception) {
                // Keeps the interrupt flag set for the caller and reports a timeout.
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }

    private Observer register() {
        Observer observer = new Observer();
        server.run(() -> Bukkit.getPluginManager().registerEvents(observer, server.plugin()));
        return observer;
    }

    private Player join(String name) {
        Player player = server.join(name);
        // Every player joined here gets the anti-exploit bypass.
        server.run(() -> player.setPermission("pilhas.antiexploit.bypass", true));
        return player;
    }

    private Island islandOf(Player player) {
        // orElseThrow fails the test at once if the player has no island.
        return server.call(() -> server.plugin().getIslandManager().getIslandByPlayer(player.getUniqueId()).orElseThrow());
    }

    private Island createIsland(String name) {
        Player player = join(name);
        server.command(name, "/ilha criar classic");
        assertTrue(server.tickUntil(() -> server.plugin().getIslandManager().hasIsland(player.getUniqueId()), 400), server.messages(name).toString());
        return islandOf(player);
    }
}
