/*
 * Exercises island travel: home, spawn, warps, visit points, visits between islands and unlocking
 * a dimension. Steps are driven by typed commands, menu clicks and a sign event fired by hand on
 * the shared server. Each test checks where the player ends up, the world border sent to them,
 * their last reply and the stored rows. where, teleport and worldOf read and move players through
 * server.call and server.run, the same entry points Islands uses for every read of server state.
 * Tests that change configuration keys remove them again in finally blocks, so other tests on the
 * shared server are not affected.
 */
package br.com.bravotia.p_ilhas.island;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import br.com.bravotia.p_ilhas.TestServer;
import br.com.bravotia.p_ilhas.event.NeighborVisitEvent;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.SignChangeEvent;
import org.junit.jupiter.api.Test;

/** Jobs 21-26: home, leaving to spawn, warps, visit points, visits, island dimensions. */
class TravelTest {

    /**
     * The shared server; islands made here remain visible to other tests, so each test uses its
     * own player names.
     */
    private final TestServer server = TestServer.shared();

    private Location where(String name) {
        return server.call(() -> server.player(name).getLocation());
    }

    private void teleport(String name, Location to) {
        server.run(() -> server.player(name).teleport(to));
    }

    private String worldOf(String name) {
        return where(name).getWorld().getName();
    }

    @Test
    void setHomeInsideTheIslandThenHomeTeleportsWithTheBorder() {
        Island island = Islands.create(server, "Homer1");
        // A point off the centre and one block up, inside the island's border.
        Location inside = island.getCenter().toLocation().add(5, 1, -4);
        teleport("Homer1", inside);
        server.command("Homer1", "/ilha sethome");
        assertEquals("[P_Ilhas] Casa da ilha definida.", Islands.last(server, "Homer1"));
        // Only the stored x is compared; the query returns text, which is parsed back to a double.
        assertEquals(inside.getX(), Double.parseDouble(Islands.query(server, "SELECT home_x FROM islands WHERE id = ?", island)));
        // 400 blocks east of the centre is outside this island's border, so the next sethome is
        // refused and the earlier home stays.
        teleport("Homer1", island.getCenter().toLocation().add(400, 0, 0));
        server.command("Homer1", "/ilha sethome");
        assertEquals("[P_Ilhas] Você está fora da borda da ilha.", Islands.last(server, "Homer1"));
        // The player's border is cleared first, so the size check below proves that /ilha home
        // sends a fresh border sized to the island.
        server.run(() -> server.player("Homer1").setWorldBorder(null));
        server.command("Homer1", "/ilha home");
        assertEquals(inside, where("Homer1"));
        assertEquals(island.getBorderSize(), server.call(() -> server.player("Homer1").getWorldBorder().getSize()), 0.001);
        // Back at the first world's spawn, so the menu button has to teleport the player again.
        teleport("Homer1", Bukkit.getWorlds().getFirst().getSpawnLocation());
        // With no arguments, /ilha opens the main menu, which has the Ir para casa item.
        server.command("Homer1", "/ilha");
        Islands.click(server, "Homer1", "Ir para casa");
        assertEquals(inside, where("Homer1"));
    }

    @Test
    void spawnAndLeaveVisitGoToTheFirstWorldWithoutBorder() {
        Islands.create(server, "Homer2");
        // Spawn means the spawn of the first loaded world, and the island border is removed from
        // the player.
        server.command("Homer2", "/ilha spawn");
        assertEquals(Bukkit.getWorlds().getFirst().getSpawnLocation(), where("Homer2"));
        assertNull(server.call(() -> server.player("Homer2").getWorldBorder()));
        server.command("Homer2", "/ilha home");
        // sairvisita also sends the player to that spawn and clears the border, even when leaving
        // their own island.
        server.command("Homer2", "/ilha sairvisita");
        assertEquals(Bukkit.getWorlds().getFirst().getSpawnLocation(), where("Homer2"));
        assertNull(server.call(() -> server.player("Homer2").getWorldBorder()));
    }

    @Test
    void setUseAndDeleteWarps() {
        Island island = Islands.create(server, "Warper1");
        Location farm = island.getCenter().toLocation().add(-3, 1, 2);
        teleport("Warper1", farm);
        // Warp names are stored lower-cased: Farm becomes farm in the reply and in warp_id, and
        // FARM below still finds it.
        server.command("Warper1", "/ilha setwarp Farm");
        assertEquals("[P_Ilhas] Warp farm criada.", Islands.last(server, "Warper1"));
        assertEquals("farm", Islands.query(server, "SELECT warp_id FROM island_warps WHERE island_id = ?", island));
        server.command("Warper1", "/ilha spawn");
        server.command("Warper1", "/ilha warp FARM");
        assertEquals(farm, where("Warper1"));
        server.command("Warper1", "/ilha spawn");
        server.command("Warper1", "/ilha warps");
        // The warps menu lists the warp by its stored name; clicking it teleports the player
        // there.
        Islands.click(server, "Warper1", "farm");
        assertEquals(farm, where("Warper1"));
        server.command("Warper1", "/ilha delwarp farm");
        assertEquals("[P_Ilhas] Warp farm deletada.", Islands.last(server, "Warper1"));
        // After the delete, the query finds no row and returns null.
        assertNull(Islands.query(server, "SELECT warp_id FROM island_warps WHERE island_id = ?", island));
        server.command("Warper1", "/ilha warp farm");
        assertEquals("[P_Ilhas] Warp não encontrada.", Islands.last(server, "Warper1"));
    }

    @Test
    void warpNameLocationAndLimitRules() {
        Island island = Islands.create(server, "Warper2");
        server.command("Warper2", "/ilha setwarp");
        assertEquals("[P_Ilhas] Uso: /ilha setwarp <nome>", Islands.last(server, "Warper2"));
        // A rejected name creates nothing; the final set of warps shows no trace of it.
        server.command("Warper2", "/ilha setwarp minha_casa_grande_demais");
        assertEquals("[P_Ilhas] Nome de warp inválido.", Islands.last(server, "Warper2"));
        // Three warps fill the limit under this configuration. A fourth name is refused, while
        // setting an existing name again is still allowed.
        for (String name : List.of("a", "b", "c")) {
            server.command("Warper2", "/ilha setwarp " + name);
        }
        server.command("Warper2", "/ilha setwarp d");
        assertEquals("[P_Ilhas] Limite de warps atingido.", Islands.last(server, "Warper2"));
        server.command("Warper2", "/ilha setwarp a");
        assertEquals("[P_Ilhas] Warp a criada.", Islands.last(server, "Warper2"));
        // Away from the island, deleting a warp still works but creating one does not, which
        // leaves b and c.
        server.command("Warper2", "/ilha spawn");
        server.command("Warper2", "/ilha delwarp a");
        server.command("Warper2", "/ilha setwarp e");
        assertEquals("[P_Ilhas] Você precisa estar na sua ilha.", Islands.last(server, "Warper2"));
        assertEquals(List.of("b", "c"), island.getWarps().keySet().stream().sorted().toList());
    }

    @Test
    void visitPointByCommandAndBySign() {
        Island island = Islands.create(server, "Host21");
        // The island is made private first, so the next step shows that setting a visit point also
        // opens the island to visits.
        server.run(() -> island.setPublicIsland(false));
        server.command("Host21", "/ilha setvisit");
        assertEquals("[P_Ilhas] Ponto de visita definido.", Islands.last(server, "Host21"));
        assertTrue(island.isPublicIsland());
        server.command("Host21", "/ilha delvisit");
        assertEquals("[P_Ilhas] Ponto de visita removido.", Islands.last(server, "Host21"));
        assertNull(island.getVisitWarp());

        // The sign goes one block above and two blocks off the centre on both axes. The change
        // event is built by hand with [Visita] on the first line and fired on the server.
        Block block = server.call(() -> island.getCenter().toLocation().add(2, 1, 2).getBlock());
        server.run(() -> block.setType(Material.OAK_SIGN));
        SignChangeEvent sign = new SignChangeEvent(block, server.player("Host21"), new String[] {"[Visita]", "", "", ""});
        server.run(() -> Bukkit.getPluginManager().callEvent(sign));
        // The listener replaces the first line with the coloured plug-in tag. The visit point is
        // placed at the block's centre: x and z plus 0.5, same y.
        assertEquals("§b[P_Ilhas]", sign.getLine(0));
        assertEquals(block.getLocation().clone().add(0.5, 0, 0.5), island.getVisitWarp().toLocation());
        // Breaking the sign through the console command removes the visit point and also disables
        // it.
        server.console("Host21 break " + block.getX() + " " + block.getY() + " " + block.getZ());
        assertNull(island.getVisitWarp());
        assertFalse(island.isVisitWarpEnabled());
    }

    @Test
    void visitAnotherIslandAtItsVisitPoint() {
        // Collects every NeighborVisitEvent fired, through a listener registered under the
        // plug-in.
        List<NeighborVisitEvent> visits = new ArrayList<>();
        server.run(() -> Bukkit.getPluginManager().registerEvents(new Listener() {
            @EventHandler
            public void on(NeighborVisitEvent event) {
                visits.add(event);
            }
        }, server.plugin()));
        Island island = Islands.create(server, "Host22");
        Player visitor = Islands.join(server, "Visitor1");
        server.command("Visitor1", "/ilha visitar");
        assertEquals("[P_Ilhas] Uso: /ilha visitar <jogador>", Islands.last(server, "Visitor1"));
        server.command("Visitor1", "/ilha visitar Host22");
        // Without a visit point, Host22's island is not open to visits.
        assertEquals("[P_Ilhas] Nenhuma ilha aberta a visitas.", Islands.last(server, "Visitor1"));
        server.command("Host22", "/ilha setvisit");
        // The lower-case name host22 still finds Host22, and the visitor lands exactly on the
        // visit point.
        server.command("Visitor1", "/ilha visitar host22");
        assertEquals(island.getVisitWarp().toLocation(), where("Visitor1"));
        // Exactly one event is fired, holding this visitor and this island by identity.
        assertTrue(visits.size() == 1 && visits.getFirst().getPlayer() == visitor && visits.getFirst().getIsland() == island);
        server.command("Visitor1", "/ilha sairvisita");
        server.command("Visitor1", "/ilha visitas");
        // The visits menu lists Host22's island; clicking it takes the visitor to the visit point
        // again.
        Islands.click(server, "Visitor1", "Host22");
        assertEquals(island.getVisitWarp().toLocation(), where("Visitor1"));
        // Once the island is private, visits are refused even though the visit point is still set.
        server.run(() -> island.setPublicIsland(false));
        server.command("Visitor1", "/ilha visitar Host22");
        assertEquals("[P_Ilhas] Esta ilha é privada.", Islands.last(server, "Visitor1"));
    }

    @Test
    void travelToNetherUnlocksPaysGeneratesAndTeleports() {
        Island island = Islands.create(server, "Diver1");
        // A 500 unlock cost is set for this test only; the finally block removes the key again.
        server.run(() -> server.plugin().getConfig().set("dimensions.nether.unlock_cost", 500.0D));
        try {
            server.command("Diver1", "/ilha nether");
            // The cost is shown with two decimals and a comma as the decimal separator.
            assertEquals("[P_Ilhas] Você precisa de 500,00 para desbloquear esta dimensão.", Islands.last(server, "Diver1"));
            // With 800 in the account the unlock can be paid. The await then waits until the
            // player is in the world the dimension service names for the nether.
            server.economy().setBalance(server.player("Diver1").getUniqueId(), 800);
            server.command("Diver1", "/ilha nether");
            assertTrue(Islands.await(server, () -> worldOf("Diver1").equals(server.plugin().getDimensionService().worldName(IslandDimension.NETHER)), 400));
        } finally {
            server.run(() -> server.plugin().getConfig().set("dimensions.nether.unlock_cost", null));
        }
        // 800 minus the 500 cost leaves 300.
        assertEquals(300, server.economy().getBalance(server.player("Diver1").getUniqueId()), 0.001);
        assertEquals("[P_Ilhas] Teleportando para Nether...", Islands.last(server, "Diver1"));
        assertTrue(island.isDimensionGenerated(IslandDimension.NETHER));
        // Generation is logged as a plugin_operations row. Its state may reach COMPLETED only
        // after the teleport, so it is awaited separately.
        assertTrue(Islands.await(server, () -> "COMPLETED".equals(Islands.query(server, "SELECT state FROM plugin_operations WHERE island_id = ? AND operation_type = 'GENERATE:NETHER'", island)), 100));
        assertEquals("1", Islands.query(server, "SELECT unlocked FROM island_dimensions WHERE island_id = ? AND dimension = 'NETHER'", island));
        // /ilha mundo takes the player back to the island home.
        server.command("Diver1", "/ilha mundo");
        assertEquals(island.getHome().toLocation(), where("Diver1"));
        server.command("Diver1", "/ilha dimensoes");
        // Travelling to the nether again from the dimensions menu charges nothing: the balance
        // stays at 300.
        Islands.click(server, "Diver1", "Nether");
        assertEquals(server.plugin().getDimensionService().worldName(IslandDimension.NETHER), worldOf("Diver1"));
        assertEquals(300, server.economy().getBalance(server.player("Diver1").getUniqueId()), 0.001);
    }
}
