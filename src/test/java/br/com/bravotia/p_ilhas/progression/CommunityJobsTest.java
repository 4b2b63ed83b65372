/*
 * Drives reputation votes, the neighbours menu, beta feedback and the AFK status through player
 * commands and simulated menu clicks on the shared test server. Results are checked through the
 * messages sent, open window titles and slot texts, the reputation service's stats, and a row read
 * back from storage. Island owners come from Play.withIsland and players without islands from
 * visitor, which grants the anti-exploit bypass permission. Message checks use Play.said, which
 * renders a language key with the given placeholders and looks for it among the player's messages.
 */
package br.com.bravotia.p_ilhas.progression;

import static br.com.bravotia.p_ilhas.progression.Play.island;
import static br.com.bravotia.p_ilhas.progression.Play.said;
import static br.com.bravotia.p_ilhas.progression.Play.slot;
import static br.com.bravotia.p_ilhas.progression.Play.title;
import static br.com.bravotia.p_ilhas.progression.Play.withIsland;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.IntStream;

import br.com.bravotia.p_ilhas.TestServer;
import br.com.bravotia.p_ilhas.player.AfkService;
import br.com.bravotia.p_ilhas.reputation.ReputationStats;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/** Area F: reputation, neighbouring islands, beta feedback and the AFK status. */
class CommunityJobsTest {

    /**
     * Shared with the other test classes, so every player name here is unique.
     */
    private final TestServer server = TestServer.shared();

    /**
     * Joins a player without an island; the bypass permission is set directly on the returned
     * player.
     */
    private Player visitor(String name) {
        Player player = server.join(name);
        player.setPermission("pilhas.antiexploit.bypass", true);
        return player;
    }

    /**
     * Reads the per-category counts for the island the owner belongs to.
     */
    private ReputationStats stats(String owner, String category) {
        return server.call(() -> server.plugin().getReputationService().stats(island(server, owner), category));
    }

    @Test
    void visitorVotesOnTheIslandReputationFromItsMenu() {
        withIsland(server, "Rui");
        // Opens Rui's island to visits so that /ilha visitar succeeds.
        server.command("Rui", "/ilha setvisit");
        visitor("Sara");
        server.command("Sara", "/ilha visitar Rui");
        server.command("Sara", "/ilha reputacao");
        assertEquals("Reputação: Rui", title(server, "Sara"));
        // A right click on slot 11 is a positive vote for Construção, as the saved message and the
        // stats show.
        server.console("Sara click 11 right");
        assertTrue(server.tickUntil(() -> said(server, "Sara", "reputation.positive_saved", "category", "Construção", "island", "Rui"), 5_000));
        // 1 positive, 0 negative, 1 total in the construcao category.
        assertEquals(new ReputationStats(1, 0, 1), stats("Rui", "construcao"));
        assertTrue(slot(server, "Sara", 11).contains("Positivos: 1 Negativos: 0"), slot(server, "Sara", 11));

        // A second vote in the same category is refused as already voted.
        server.console("Sara click 11 right");
        assertTrue(said(server, "Sara", "reputation.already_voted"));
        // A plain click gets a message telling the player when they may vote again; only the last
        // message is checked.
        server.console("Sara click 11");
        assertTrue(server.messages("Sara").getLast().contains("para votar de novo"), server.messages("Sara").getLast());
        // Neither repeated click changed the stored counts.
        assertEquals(new ReputationStats(1, 0, 1), stats("Rui", "construcao"));
    }

    @Test
    void reputationIsNotVotedOnOwnIslandNorFromAfarAndUnknownOwnersAreNotFound() {
        withIsland(server, "Tito");
        server.command("Tito", "/ilha setvisit");
        server.command("Tito", "/ilha reputacao");
        // An owner cannot vote on their own island.
        server.console("Tito click 10 right");
        assertTrue(said(server, "Tito", "reputation.own_island"));

        visitor("Ugo");
        // Naming the owner opens the menu without visiting, but the vote is refused until the
        // player has visited.
        server.command("Ugo", "/ilha reputacao Tito");
        server.console("Ugo click 10 right");
        assertTrue(said(server, "Ugo", "reputation.visit_required"));
        assertEquals(0, stats("Tito", "beleza").total());
        server.command("Ugo", "/ilha reputacao Ninguem");
        assertTrue(said(server, "Ugo", "island.not_found"));
    }

    @Test
    void neighboursListIslandsOpenToVisitsWithTheirDirection() {
        // Vera opens her island to visits, Wado does not, and Xico is the player who looks.
        withIsland(server, "Vera");
        server.command("Vera", "/ilha setvisit");
        withIsland(server, "Wado");
        withIsland(server, "Xico");
        server.command("Xico", "/ilha vizinhas");
        assertEquals("Ilhas vizinhas", title(server, "Xico"));
        // Reads slots 10 to 43 of the neighbours window.
        List<String> items = IntStream.range(10, 44).mapToObj(i -> slot(server, "Xico", i)).toList();
        assertTrue(items.stream().anyMatch(item -> item.startsWith("Vera | Dono: Vera | Direção: ")), String.join("\n", items));
        // Wado is closed to visits and must not be listed.
        assertFalse(items.stream().anyMatch(item -> item.startsWith("Wado")), String.join("\n", items));
        // Converts the list index back to a window slot by adding the starting slot, 10.
        int vera = 10 + IntStream.range(0, items.size()).filter(i -> items.get(i).startsWith("Vera |")).findFirst().orElseThrow();
        // Clicking a neighbour opens that island's reputation menu.
        server.console("Xico click " + vera);
        assertEquals("Reputação: Vera", title(server, "Xico"));

        visitor("Yan");
        server.command("Yan", "/ilha vizinhas");
        assertTrue(said(server, "Yan", "neighbors.no_island"));
    }

    @Test
    void feedbackIsStoredWithItsCodeAndRefusedWhenShortOrTooSoon() {
        visitor("Zeca");
        server.command("Zeca", "/ilha reportar");
        // Without a message the command only replies with its usage.
        assertTrue(said(server, "Zeca", "general.use", "usage", "/ilha reportar <mensagem>"));
        server.command("Zeca", "/ilha reportar oi");
        assertTrue(said(server, "Zeca", "feedback.too_short"));
        server.command("Zeca", "/ilha reportar a ponte da ilha sumiu");
        String sent = server.messages("Zeca").getLast();
        // The code is the text after the last "§f" colour code; the + 2 skips those two
        // characters.
        String code = sent.substring(sent.lastIndexOf("§f") + 2);
        assertTrue(said(server, "Zeca", "feedback.sent", "id", code), sent);
        List<String> row = server.plugin().getStorageService().callHistoryConfirmed(() -> {
            try (Connection connection = server.plugin().getStorageService().openConnection();
                 PreparedStatement query = connection.prepareStatement("SELECT player_name, message, status FROM beta_feedback WHERE feedback_id LIKE ?")) {
                query.setString(1, code + "%");
                try (ResultSet result = query.executeQuery()) {
                    // With no row an empty list is returned, so the assertion below fails showing
                    // the difference.
                    return result.next() ? List.of(result.getString(1), result.getString(2), result.getString(3)) : List.of();
                }
            }
        });
        assertEquals(List.of("Zeca", "a ponte da ilha sumiu", "OPEN"), row);
        server.command("Zeca", "/ilha reportar outra coisa estranha");
        // A second report right after the first is refused by the cooldown.
        assertTrue(said(server, "Zeca", "feedback.cooldown"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void afkStatusIsTheOneBeforeTheCommandMarksThePlayerActive() throws ReflectiveOperationException {
        Player player = visitor("Alba");
        server.command("Alba", "/ilha afk");
        // A fresh player is reported as not AFK with 0 seconds idle.
        assertTrue(said(server, "Alba", "afk.status", "status", "false", "time", "0"));
        // Idle for 400 s, past the default threshold of 300 s.
        Field lastActivity = AfkService.class.getDeclaredField("lastActivityAt");
        lastActivity.setAccessible(true);
        ((Map<UUID, Long>) lastActivity.get(server.plugin().getAfkService())).put(player.getUniqueId(), System.currentTimeMillis() - 400_000L);
        server.command("Alba", "/ilha afk");
        // The status shown is AFK with 400 seconds, the idle state from before this command
        // counted as activity.
        assertTrue(said(server, "Alba", "afk.status", "status", "true", "time", "400"), server.messages("Alba").getLast());
    }
}
