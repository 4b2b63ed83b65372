/*
 * Exercises the player-side /ilha basics on the shared test server through the Islands helpers. It
 * covers the main menu and help, creating an island from the menu, refused creations, deletion
 * behind a confirmation, reset quota and cooldown, and the info text. Checks read open-inventory
 * titles, chat lines, island model fields and SQLite rows fetched with Islands.query. Each test
 * uses its own player names. Config changes for a test are undone in a finally block.
 */
package br.com.bravotia.p_ilhas.island;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import br.com.bravotia.p_ilhas.TestServer;
import br.com.bravotia.p_ilhas.event.IslandCreateEvent;
import org.bukkit.Bukkit;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.Test;

/** Jobs 10-14: the main menu and help, creating, deleting and resetting an island, its stats. */
class IslandBasicsTest {

    private final TestServer server = TestServer.shared();

    @Test
    void mainMenuOpensAndUnknownSubcommandShowsHelp() {
        Islands.join(server, "Menu1");
        server.command("Menu1", "/ilha");
        assertEquals("Menu da Ilha", title("Menu1"));
        // Counting messages first means only lines sent after this point are checked.
        int before = server.messages("Menu1").size();
        server.command("Menu1", "/ilha qualquer");
        // An unknown subcommand prints 14 help lines, the first naming /ilha; ajuda adds 14 more,
        // which makes 28 since the count was taken.
        assertEquals(14, server.messages("Menu1").size() - before);
        assertTrue(server.messages("Menu1").get(before).contains("/ilha"));
        server.command("Menu1", "/ilha ajuda");
        assertEquals(28, server.messages("Menu1").size() - before);
    }

    @Test
    void createIslandFromTheMenuPastesSavesAndTeleportsHome() {
        List<IslandCreateEvent> events = new ArrayList<>();
        // A bare listener collects creation events so the test can match the event's island and
        // player to the created ones.
        server.run(() -> Bukkit.getPluginManager().registerEvents(new Listener() {
            @EventHandler
            public void on(IslandCreateEvent event) {
                events.add(event);
            }
        }, server.plugin()));
        Player player = Islands.join(server, "Maker1");
        server.command("Maker1", "/ilha criar");
        assertEquals("Criar ilha", title("Maker1"));
        // Slot 10 of the creation menu picks a model; the island is then created over several
        // ticks.
        server.console("Maker1 click 10");
        assertTrue(Islands.await(server, () -> Islands.of(server, "Maker1") != null, 400));
        Island island = Islands.of(server, "Maker1");
        assertEquals(IslandStatus.READY, island.getStatus());
        assertTrue(server.call(() -> island.contains(player.getLocation())));
        // The owner's name is checked in the islands table, so creation also saved the row.
        assertEquals("Maker1", Islands.query(server, "SELECT owner_name FROM islands WHERE id = ?", island));
        assertTrue(events.stream().anyMatch(event -> event.getIsland() == island && event.getPlayer() == player));
        assertTrue(server.messages("Maker1").stream().anyMatch(message -> message.contains("Sua ilha foi criada")));
        // The first title shown to the player keeps its colour code, so it is compared with the
        // code included.
        assertEquals("§aBem-vindo à sua ilha!", player.getTitles().getFirst().title());
        assertTrue(player.getPlayedSounds().stream().anyMatch(played -> played.sound() == Sound.UI_TOAST_CHALLENGE_COMPLETE));
    }

    @Test
    void createIsRefusedForUnknownSchematicAndSecondIsland() {
        Islands.join(server, "Maker2");
        // An unknown model is refused without creating anything, and a player with an island
        // cannot create a second.
        server.command("Maker2", "/ilha criar castelo");
        assertEquals("[P_Ilhas] Modelo de ilha não encontrado.", Islands.last(server, "Maker2"));
        assertNull(Islands.of(server, "Maker2"));
        Islands.create(server, "Maker3");
        server.command("Maker3", "/ilha criar classic");
        assertEquals("[P_Ilhas] Você já tem uma ilha.", Islands.last(server, "Maker3"));
    }

    @Test
    void deleteIslandNeedsASecondCallThenRemovesIt() {
        Island island = Islands.create(server, "Deleter1");
        server.command("Deleter1", "/ilha deletar");
        // The first plain "deletar" only asks for confirmation and keeps the island.
        assertTrue(Islands.last(server, "Deleter1").contains("/ilha deletar confirmar"));
        assertNotNull(Islands.of(server, "Deleter1"));
        // A second plain "deletar" goes through and deletes the island.
        server.command("Deleter1", "/ilha deletar");
        assertTrue(Islands.await(server, () -> Islands.last(server, "Deleter1").contains("Sua ilha foi deletada"), 4000));
        assertNull(Islands.of(server, "Deleter1"));
        assertNull(server.plugin().getIslandManager().getIsland(island.getId()).orElse(null));
        // The island is gone from the player link, from the manager and from the islands table.
        assertNull(Islands.query(server, "SELECT id FROM islands WHERE id = ?", island));
    }

    @Test
    void deleteFromTheConfirmMenuOnlyByTheOwnerAndNotWrittenBackLater() {
        Island island = Islands.create(server, "Deleter2");
        Islands.join(server, "Deleter3");
        server.command("Deleter2", "/ilha convidar Deleter3");
        server.command("Deleter3", "/ilha aceitar");
        server.command("Deleter3", "/ilha deletar confirmar");
        // A member confirming a delete is refused, since only the owner may delete.
        assertEquals("[P_Ilhas] Somente o dono da ilha pode fazer isso.", Islands.last(server, "Deleter3"));
        server.command("Deleter2", "/ilha");
        // Slot 34 of the owner's main menu opens the confirmation menu, and slot 15 there confirms
        // the delete.
        server.console("Deleter2 click 34");
        assertEquals("Confirmar ação", title("Deleter2"));
        server.console("Deleter2 click 15");
        assertTrue(Islands.await(server, () -> Islands.of(server, "Deleter2") == null, 400));
        // The member is unlinked as well, and afterwards the member rows are gone from
        // island_members.
        assertNull(Islands.of(server, "Deleter3"));
        Islands.settle(server, 120); // the invite's mission save, due 100 ticks after it, must not write the island back
        assertNull(Islands.query(server, "SELECT id FROM islands WHERE id = ?", island));
        assertNull(Islands.query(server, "SELECT uuid FROM island_members WHERE island_id = ?", island));
    }

    @Test
    void resetIslandRecreatesItCountsTheResetAndThenCoolsDown() {
        Island island = Islands.create(server, "Resetter1");
        server.command("Resetter1", "/ilha setwarp casa");
        // A warp kept by the reset is stored again after the reset cleared the warp rows.
        server.run(() -> server.plugin().getConfigService().get("reset.yml").set("reset.full_reset.reset_warps", false));
        try {
            // The config change is undone in finally even if the reset wait fails.
            server.command("Resetter1", "/ilha resetar confirmar");
            assertTrue(Islands.await(server, () -> Islands.last(server, "Resetter1").contains("Sua ilha foi resetada"), 12000), server.messages("Resetter1").toString());
        } finally {
            server.run(() -> server.plugin().getConfigService().get("reset.yml").set("reset.full_reset.reset_warps", true));
        }
        // The reset message can come before the island is READY again, so the status is awaited
        // separately.
        assertTrue(Islands.await(server, () -> island.getStatus() == IslandStatus.READY, 200));
        assertEquals(1, island.getResetsUsed());
        assertEquals("1", Islands.query(server, "SELECT resets_used FROM island_reset_data WHERE island_id = ?", island));
        // With reset_warps false, the warp "casa" is back in island_warps after the reset.
        assertEquals("casa", Islands.query(server, "SELECT warp_id FROM island_warps WHERE island_id = ?", island));
        // A second reset right away hits the cooldown and leaves the count at 1.
        server.command("Resetter1", "/ilha resetar confirmar");
        assertEquals("[P_Ilhas] Aguarde antes de resetar a ilha de novo.", Islands.last(server, "Resetter1"));
        assertEquals(1, island.getResetsUsed());
    }

    @Test
    void resetIsRefusedOnceTheQuotaIsUsed() {
        Island island = Islands.create(server, "Resetter2");
        server.run(() -> server.player("Resetter2").setPermission("pilhas.antiexploit.bypass", true));
        // A named schematic must be an overworld one the owner may use, as at creation.
        server.command("Resetter2", "/ilha resetar confirmar nether");
        assertEquals("[P_Ilhas] Modelo de ilha não encontrado.", Islands.last(server, "Resetter2"));
        // Gives the classic model a permission node the player lacks and reloads the schematic
        // service so the change is seen; the finally block undoes it.
        server.run(() -> { server.plugin().getConfigService().get("schematics.yml").set("islands.classic.permission", "t23.vip"); server.plugin().getSchematicService().reload(); });
        try {
            server.command("Resetter2", "/ilha resetar confirmar classic");
            assertEquals("[P_Ilhas] Você não tem permissão para este modelo de ilha.", Islands.last(server, "Resetter2"));
        } finally {
            server.run(() -> { server.plugin().getConfigService().get("schematics.yml").set("islands.classic.permission", null); server.plugin().getSchematicService().reload(); });
        }
        // Three used resets fill the quota of 3 that info reports as "Resets: 0/3", so the reset
        // is refused and the island stays READY.
        server.run(() -> island.setResetsUsed(3));
        server.command("Resetter2", "/ilha resetar confirmar");
        assertEquals("[P_Ilhas] Você atingiu o limite de resets.", Islands.last(server, "Resetter2"));
        assertEquals(IslandStatus.READY, island.getStatus());
    }

    @Test
    void infoAndLevelShowTheIslandStats() {
        Islands.create(server, "Stats1");
        int before = server.messages("Stats1").size();
        server.command("Stats1", "/ilha info");
        // Only the lines sent by this command are kept, with each "§" colour code and the
        // character after it removed.
        List<String> lines = server.messages("Stats1").subList(before, server.messages("Stats1").size()).stream().map(line -> line.replaceAll("§.", "")).toList();
        // A new island shows level 1, border 50, an empty bank and limits of 3 resets, members and
        // warps.
        assertEquals(List.of("Ilha: Stats1", "Dono: Stats1", "Status: READY", "Nível: 1", "Borda: 50", "Banco: 0,00", "Resets: 0/3", "Membros: 1/3", "Warps: 0/3"), lines);
        server.command("Stats1", "/ilha nivel");
        assertEquals("[P_Ilhas] Nível da ilha: 1 (XP: 0)", Islands.last(server, "Stats1"));
        Islands.join(server, "Stats2");
        server.command("Stats2", "/ilha info");
        assertEquals("[P_Ilhas] Você não tem uma ilha. Use /ilha criar.", Islands.last(server, "Stats2"));
    }

    private String title(String name) {
        // Titles carry colour codes, which are stripped so they can be compared with plain text.
        return server.call(() -> server.player(name).getOpenInventory().getTitle()).replaceAll("§.", "");
    }
}
