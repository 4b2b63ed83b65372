/*
 * Checks that %pilhas_...% placeholders expand to the expected text for players on a shared test
 * server. Each test sets up state through player and console commands, then expands placeholder
 * strings with PlaceholderAPI. The join and createIsland helpers give each player the anti-exploit
 * bypass permission and wait until the island manager reports the new island. The papi helper runs
 * every expansion through server.call, the same way other plugin state is read here. Ranking tests
 * reset the levels they raise because every test runs against the same server.
 */
package br.com.bravotia.p_ilhas.placeholder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.bravotia.p_ilhas.TestServer;
import br.com.bravotia.p_ilhas.island.Island;
import me.clip.placeholderapi.PlaceholderAPI;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/** Jobs 120-123: %pilhas_...% placeholders resolved through PlaceholderAPI for a player. */
class PlaceholdersTest {

    /**
     * One server for every test in the class, so names are unique per test and rankings, seasons
     * and caches carry over between tests.
     */
    private final TestServer server = TestServer.shared();

    @Test
    void islandCorePlaceholdersDescribeThePlayersIsland() {
        Island island = createIsland("PapiCore");
        join("PapiCore2");
        server.command("PapiCore", "/ilha convidar PapiCore2");
        server.command("PapiCore2", "/ilha aceitar");
        // The wallet gets 5000 and 1234.5 of it goes to the bank, which the bank placeholder shows
        // as "1.234,50": dot for thousands, comma for decimals.
        server.economy().setBalance(server.player("PapiCore").getUniqueId(), 5000);
        server.command("PapiCore", "/ilha depositar 1234.5");
        server.command("PapiCore", "/ilha setwarp mina");
        // Traced: has_island true, name and owner PapiCore, 2 members (the owner plus the accepted
        // invite), bank 1.234,50, status READY, not locked, 1 warp from setwarp, nether not
        // unlocked.
        assertEquals("true|PapiCore|PapiCore|2|1.234,50|READY|false|1|false",
                papi("PapiCore", "%pilhas_has_island%|%pilhas_island_name%|%pilhas_island_owner%|%pilhas_island_members%|%pilhas_island_bank%"
                        + "|%pilhas_island_status%|%pilhas_island_locked%|%pilhas_warps%|%pilhas_nether_unlocked%"));
        // A member reads the same island; the world is the one the player stands in.
        assertEquals("PapiCore|" + server.call(() -> server.player("PapiCore2").getWorld().getName()) + "|OVERWORLD",
                papi("PapiCore2", "%pilhas_island_owner%|%pilhas_world%|%pilhas_dimension%"));
        // The console's papi verb goes through the same expansion.
        server.console("papi PapiCore ilha=%pilhas_island_name% nivel=%pilhas_island_level%");
        // The console output holds other lines too, so only containment is checked, and the
        // expected level is read from the island rather than fixed.
        assertTrue(server.output().contains("ilha=PapiCore nivel=" + island.getLevel()), String.join("\n", server.output()));
    }

    @Test
    void playerWithoutIslandAndUnknownPlaceholders() {
        join("PapiNone");
        // A player without an island gets "false" for has_island and "" for the island-based
        // names, hence "false||".
        assertEquals("false||", papi("PapiNone", "%pilhas_has_island%|%pilhas_island_name%|%pilhas_warps%"));
        // The odd names are resolved for a player who has an island, so the empty results come
        // from the names themselves and not from a missing island.
        createIsland("PapiOdd");
        // Unknown names are left for PlaceholderAPI to keep; malformed ranking positions give "".
        assertEquals("%pilhas_nao_existe%||", papi("PapiOdd", "%pilhas_nao_existe%|%pilhas_top_level_x_name%|%pilhas_reputation_category_beleza%"));
    }

    @Test
    void rankingPlaceholdersFollowTheTopAfterARefresh() {
        createIsland("PapiRich");
        server.economy().setBalance(server.player("PapiRich").getUniqueId(), 900_000);
        // 800000 in the bank shows later as "800.000,00" in the top_bank value.
        server.command("PapiRich", "/ilha depositar 800000");
        // Many level-1 islands share the shared server: a high level keeps this one in the cached top.
        server.console("/ilhasadmin setlevel PapiRich 80000");
        // Rebuilds the cached top, so the rank placeholders see the new bank and level.
        server.console("/ilhasadmin top");
        String rank = papi("PapiRich", "%pilhas_island_rank_bank%");
        // The position is read and not assumed, because other islands on the shared server may
        // hold more money; positions start at 1.
        assertTrue(Integer.parseInt(rank) >= 1, rank);
        assertEquals("PapiRich|PapiRich|800.000,00", papi("PapiRich",
                "%pilhas_top_bank_" + rank + "_name%|%pilhas_top_bank_" + rank + "_owner%|%pilhas_top_bank_" + rank + "_value%"));
        String level = papi("PapiRich", "%pilhas_island_rank_level%");
        assertEquals("PapiRich", papi("PapiRich", "%pilhas_top_level_" + level + "_name%"));
        // Scores are plain digits with no thousands separators, unlike bank values.
        String score = papi("PapiRich", "%pilhas_island_score_overworld%|%pilhas_island_score_total%");
        assertTrue(score.matches("\\d+\\|\\d+"), score);
        assertFalse(papi("PapiRich", "%pilhas_top_blocks_overworld_1_name%").isEmpty());
        // Puts the level back and rebuilds the top, so other tests reading the rankings are not
        // crowded out by this island.
        server.console("/ilhasadmin setlevel PapiRich 1");
        server.console("/ilhasadmin top");
    }

    @Test
    void seasonPlaceholdersAnswerWithAndWithoutIsland() {
        join("PapiSeasonless");
        String season = papi("PapiSeasonless", "%pilhas_season_name%|%pilhas_season_id%|%pilhas_global_event_name%");
        // Compared with the season service's own values, so the test does not depend on which
        // season is configured.
        assertEquals(server.plugin().getSeasonService().seasonName() + "|" + server.plugin().getSeasonService().seasonId()
                + "|" + server.plugin().getSeasonService().globalEventName(), season);
        // Season points are empty for a player without an island, while the season name and id
        // still resolve.
        assertEquals("", papi("PapiSeasonless", "%pilhas_season_points%"));
        createIsland("PapiSeason");
        // A new island starts with 0 points and 0 trophies.
        assertEquals("0|0", papi("PapiSeason", "%pilhas_season_points%|%pilhas_season_trophies%"));
        server.console("/ilhasadmin temporada pontos PapiSeason add 77");
        // The ranking is cached for a few seconds; the island shows up in it once it is rebuilt.
        String position = papi("PapiSeason", "%pilhas_season_position%");
        // Polls while the position is still "0" (not yet in the cached ranking), at most 60 times
        // 250 ms, about 15 seconds.
        for (int wait = 0; position.equals("0") && wait < 60; wait++) {
            sleep(250);
            position = papi("PapiSeason", "%pilhas_season_position%");
        }
        // The entry at that position, its points and the island's own points must all show the 77
        // added by the console.
        assertEquals("PapiSeason|77|77", papi("PapiSeason",
                "%pilhas_season_top_" + position + "_name%|%pilhas_season_top_" + position + "_points%|%pilhas_season_points%"));
        assertEquals("", papi("PapiSeason", "%pilhas_season_top_abc%"));
    }

    @Test
    void marketReputationAndNeighbourPlaceholders() {
        Island island = createIsland("PapiRated");
        Player voter = join("PapiVoter");
        server.economy().setBalance(voter.getUniqueId(), 321);
        // The voter has no market activity: reputation 0, debt 0,00, completed sales and active
        // orders 0, and an effective balance equal to the 321 wallet.
        assertEquals("0|0,00|321,00|0|0", papi("PapiVoter",
                "%pilhas_market_reputation%|%pilhas_market_debt%|%pilhas_market_effective_balance%|%pilhas_market_completed_sales%|%pilhas_market_active_orders%"));
        // The voter visits the island and rates Beleza up (right click) in the reputation menu.
        server.console("PapiVoter tp " + island.getWorldName() + " " + island.getCenter().x() + " 101 " + island.getCenter().z());
        server.command("PapiVoter", "/ilha reputacao PapiRated");
        server.console("PapiVoter click 10 right");
        // Waits up to 200 ticks for the stored total to reach 1 before the placeholders are read.
        assertTrue(server.tickUntil(() -> server.plugin().getReputationService().stats(island).total() == 1, 200), server.messages("PapiVoter").toString());
        // Traced: 1 positive, 0 negative, 1 total, approval 100.0 (1 of 1 as a percentage), Beleza
        // positive 1, Construção total 0.
        assertEquals("1|0|1|100.0|1|0", papi("PapiRated", "%pilhas_reputation_positive%|%pilhas_reputation_negative%|%pilhas_reputation_total%"
                + "|%pilhas_reputation_approval%|%pilhas_reputation_category_beleza_positive%|%pilhas_reputation_category_construcao_total%"));
        // The label is compared with the language entry, so the test follows the language file's
        // wording.
        assertEquals(server.plugin().getLanguageService().get("reputation.labels.excellent"), papi("PapiRated", "%pilhas_reputation_label%"));
        String neighbours = papi("PapiRated", "%pilhas_neighbors_count%");
        // The neighbour count must match what the neighbour service counts for the island.
        assertEquals(String.valueOf(server.call(() -> server.plugin().getNeighborService().countNeighbors(island))), neighbours);
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException exception) {
            // Restores the interrupt flag so the caller can still see the interruption.
            Thread.currentThread().interrupt();
        }
    }

    private String papi(String name, String text) {
        Player player = server.player(name);
        return server.call(() -> PlaceholderAPI.setPlaceholders(player, text));
    }

    private Player join(String name) {
        Player player = server.join(name);
        // The permission is set through server.run, on the same path the other server actions use.
        server.run(() -> player.setPermission("pilhas.antiexploit.bypass", true));
        return player;
    }

    private Island createIsland(String name) {
        Player player = join(name);
        server.command(name, "/ilha criar classic");
        // Waits up to 400 ticks for the island manager to know the island; on timeout the player's
        // messages are shown.
        assertTrue(server.tickUntil(() -> server.plugin().getIslandManager().hasIsland(player.getUniqueId()), 400), server.messages(name).toString());
        return server.call(() -> server.plugin().getIslandManager().getIslandByPlayer(player.getUniqueId()).orElseThrow());
    }
}
