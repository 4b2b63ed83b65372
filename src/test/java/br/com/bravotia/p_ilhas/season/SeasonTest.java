/*
 * Drives the season, ranking, global event, trophy and invasion features end to end through player
 * and console commands on a test server, then checks chat replies, menu text and SeasonService
 * state. Each test gets a fresh IslandPlay from the before-each method. That method also shortens
 * wave and ranking timings in seasons.yml and ends any global event still running, so a test does
 * not see another test's event. Helpers read the live invasion from the service, kill its mobs
 * through a death event, and poll with timeouts until the wave, status or cached ranking position
 * settles. Tests that change ranking rewards restore them in finally blocks.
 */
package br.com.bravotia.p_ilhas.season;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import br.com.bravotia.p_ilhas.TestServer;
import br.com.bravotia.p_ilhas.island.Island;
import br.com.bravotia.p_ilhas.market.IslandPlay;
import org.bukkit.Bukkit;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.entity.EntityDeathEvent;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SeasonTest {

    /**
     * Reassigned in the restart test, so helpers reach the service through it on every call rather
     * than holding the service.
     */
    private IslandPlay play;

    /**
     * Waves follow one second apart and the ranking is cached one second (the least the config
     * allows), so tests run quickly; no global event is left running by another test.
     */
    @BeforeEach
    void shortWaveDelay() {
        play = new IslandPlay();
        // The config edits and the reload run through server.run, so they take effect before the
        // test sends any command. The set values only take effect through the reload() that
        // follows them.
        play.server.run(() -> {
            play.server.plugin().getConfigService().get("seasons.yml").set("invasions.wave_delay_seconds", 1);
            play.server.plugin().getConfigService().get("seasons.yml").set("system.ranking_cache_seconds", 1);
            seasons().reload();
            // Ending a leftover event here with the console as sender lets later tests expect
            // "Evento global iniciado." instead of "Já existe um evento global ativo.".
            if (seasons().activeGlobalEvent().isPresent()) {
                seasons().endGlobalEvent(Bukkit.getConsoleSender(), "teste");
            }
        });
    }

    /**
     * Looked up through play each time, because play is replaced after a restart.
     */
    private SeasonService seasons() {
        return play.server.plugin().getSeasonService();
    }

    /**
     * Returns null instead of an empty Optional, so await predicates and assertEquals(null, ...)
     * can test for absence directly.
     */
    private InvasionRuntime invasion(Island island) {
        return seasons().invasion(island.getId()).orElse(null);
    }

    private void awaitInvasion(Island island, InvasionStatus status, int wave) {
        // Polls with a limit of 3000 until the invasion exists with both the wanted status and
        // wave. The invasion is looked up again for each part, so a runtime that appears or goes
        // away between checks only fails that one check.
        play.assertTrue(() -> invasion(island) != null && invasion(island).status() == status && invasion(island).wave() == wave, 3000);
    }

    /** Kills every live invasion mob as the given player would (death event, then the body goes). */
    private void killWave(Island island, String killer) {
        play.server.run(() -> {
            // Iterates over a copy of aliveEntities, so the loop is unaffected if handling a death
            // event changes that collection.
            for (UUID id : new ArrayList<>(invasion(island).aliveEntities())) {
                LivingEntity mob = (LivingEntity) Bukkit.getEntity(id);
                // The killer matters: in invasionStartRulesAndInvalidKills a killer who is not the
                // owner makes the wave restart.
                mob.setKiller(play.server.player(killer));
                mob.setHealth(0);
                // The death event is fired by hand with no drops and 0 experience so the plug-in's
                // listener sees the kill, and remove() then takes the body away.
                Bukkit.getPluginManager().callEvent(new EntityDeathEvent(mob, new ArrayList<>(), 0));
                mob.remove();
            }
        });
    }

    /** Waits for the cached ranking to put the island at that position. */
    private void awaitPosition(String owner, int position) {
        // Allows up to 15000 because the position comes from a ranking cached for
        // ranking_cache_seconds.
        play.assertTrue(() -> seasons().position(play.islandOf(owner)) == position, 15000);
    }

    private String messages(String name) {
        // Joins all chat the player received and strips colour codes, so tests can match plain
        // text with contains.
        return org.bukkit.Server.stripColors(String.join("\n", play.server.messages(name)));
    }

    @Test
    void job49_seasonMenuAndStatusShowTheIslandsPoints() {
        // Sets the points to 7 from the console, then checks the season menu title and points
        // line, and the same points in the status reply. It ends by clicking slot 22 of the season
        // menu, which must open the invasions menu within 20.
        play.island("Se49");
        play.expectConsole("/ilhasadmin temporada pontos Se49 set 7", "Pontos da temporada agora: 7");
        play.server.command("Se49", "/ilha temporada");
        assertTrue(play.menu("Se49").startsWith("Temporada\n"), play.menu("Se49"));
        assertTrue(play.menu("Se49").contains("Seus pontos: 7"), play.menu("Se49"));
        play.expect("Se49", "/ilha temporada status", "Seus pontos: 7");
        // The expected position comes from the service rather than a fixed number, because other
        // tests' islands share the ranking.
        assertTrue(messages("Se49").contains("Posição: " + seasons().position(play.islandOf("Se49"))));
        play.server.command("Se49", "/ilha temporada");
        play.click("Se49", 22);
        play.assertTrue(() -> play.menu("Se49").startsWith("Invasões"), 20);
    }

    @Test
    void job50_rankingMenuOrdersIslandsByPoints() {
        play.island("Se50a");
        play.island("Se50b");
        // The two islands are one point apart, so Se50b must list first as #1 and Se50a right
        // after it as #2.
        play.expectConsole("/ilhasadmin temporada pontos Se50a set 9000000", "agora: 9000000");
        play.expectConsole("/ilhasadmin temporada pontos Se50b set 9000001", "agora: 9000001");
        // Waits for the cache to reflect the new points before the top menu is read.
        awaitPosition("Se50b", 1);
        play.server.command("Se50a", "/ilha temporada top");
        String menu = play.menu("Se50a");
        assertTrue(menu.startsWith("Ranking da temporada\nSe50b | Posição: #1 | Dono: Se50b | Pontos: 9000001\nSe50a | Posição: #2"), menu);
    }

    @Test
    void job51_globalEventsMenuMarksTheActiveEvent() {
        play.island("Se51");
        play.server.command("Se51", "/ilha eventos");
        // Before it starts, the mining race is listed with type BLOCK_BREAK, a 30m duration, a
        // 1.00x multiplier and Status: Disponível. Once started, the events menu shows it as
        // ATIVO.
        assertTrue(play.menu("Se51").contains("Corrida de Mineração | Tipo: BLOCK_BREAK | Duração: 30m | Multiplicador: 1.00x | Status: Disponível"));
        play.expectConsole("/ilhasadmin evento iniciar corrida_mineracao", "Evento global iniciado.");
        play.server.command("Se51", "/ilha temporada eventos");
        assertTrue(play.menu("Se51").contains("Status: ATIVO"), play.menu("Se51"));
        play.expectConsole("/ilhasadmin evento encerrar", "Evento global encerrado.");
    }

    @Test
    void job52_trophiesAndSeasonHistoryMenus() {
        Island island = play.island("Se52");
        // An admin completion followed by collecting the reward gives the island the "defensor"
        // trophy, and it is the island's first trophy.
        play.expect("Se52", "/ilha invasao iniciar horda_zumbi", "A invasão Horda Zumbi começou!");
        play.expectConsole("/ilhasadmin invasao concluir Se52", "Invasão concluída pelo administrador.");
        play.expect("Se52", "/ilha invasao coletar", "Recompensa da invasão Horda Zumbi coletada.");
        assertEquals("defensor", seasons().trophies(island.getId()).getFirst().id());
        play.server.command("Se52", "/ilha trofeus");
        // The trophy line carries the current season id and INVASION as its origin.
        assertTrue(play.menu("Se52").startsWith("Troféus\nDefensor da Ilha | Temporada: " + seasons().seasonId() + " | Origem: INVASION"), play.menu("Se52"));
        // Starting and ending a global event records it, so the history menu must then contain
        // "Corrida de Mineração | Evento global".
        play.expectConsole("/ilhasadmin evento iniciar corrida_mineracao", "Evento global iniciado.");
        play.expectConsole("/ilhasadmin evento encerrar", "Evento global encerrado.");
        play.server.command("Se52", "/ilha historico");
        assertTrue(play.menu("Se52").startsWith("Histórico de temporadas"), play.menu("Se52"));
        assertTrue(play.menu("Se52").contains("Corrida de Mineração | Evento global"), play.menu("Se52"));
    }

    @Test
    void job53_invasionWavesAreFoughtAndTheRewardClaimed() {
        Island island = play.island("Se53");
        // Points are recorded before the fight so the reward can be checked as a difference.
        long before = seasons().points(island);
        play.server.command("Se53", "/ilha invasao");
        // Slot 10 of the invasion menu starts the Horda Zumbi invasion.
        play.expectClick("Se53", 10, "A invasão Horda Zumbi começou!");
        awaitInvasion(island, InvasionStatus.ACTIVE, 1);
        // Wave 1 has 3 live enemies and wave 2 has 6, so two killWave calls make 3 + 6 = 9 kills.
        play.expect("Se53", "/ilha invasao status", "Inimigos vivos: 3");
        killWave(island, "Se53");
        awaitInvasion(island, InvasionStatus.ACTIVE, 2);
        assertEquals(6, invasion(island).aliveEntities().size());
        killWave(island, "Se53");
        // After the last wave the status is READY and the wave stays at 2. Cancelling is then
        // refused until the reward is collected.
        awaitInvasion(island, InvasionStatus.READY, 2);
        play.expect("Se53", "/ilha invasao status", "Abates: 9");
        play.expect("Se53", "/ilha invasao cancelar", "A invasão já terminou; colete a recompensa.");
        play.server.command("Se53", "/ilha invasao");
        // Slot 48 collects the reward, and collecting removes the invasion runtime.
        play.expectClick("Se53", 48, "Recompensa da invasão Horda Zumbi coletada.");
        assertEquals(null, invasion(island));
        // The reward is 250 plus 5 per kill: 250 + 9 * 5 = 295 points more than before.
        assertEquals(before + 250 + 9 * 5, seasons().points(island));
        // A new start right after collecting is held back by a cooldown that reads 59m.
        play.expect("Se53", "/ilha invasao iniciar horda_zumbi", "Aguarde 59m");
    }

    @Test
    void invasionStartRulesAndInvalidKills() {
        Island island = play.island("SeInv");
        // SeInvX has no island, so its status reply is "Ilha não encontrada.". Later it acts as a
        // killer who is not the owner.
        play.server.join("SeInvX");
        play.expect("SeInvX", "/ilha invasao status", "Ilha não encontrada.");
        play.expect("SeInv", "/ilha invasao iniciar", "Uso: /ilha invasao iniciar <id>");
        play.expect("SeInv", "/ilha invasao iniciar dragao", "Invasão dragao não encontrada.");
        play.expect("SeInv", "/ilha invasao cancelar", "Nenhuma invasão ativa.");
        play.expect("SeInv", "/ilha invasao coletar", "Nenhuma recompensa de invasão para coletar.");
        // At the island world's spawn the owner is refused with "Entre na sua ilha", while after
        // lookAtChest the same command starts the invasion.
        play.server.run(() -> play.server.player("SeInv").teleport(play.server.server().getWorld(island.getWorldName()).getSpawnLocation()));
        play.expect("SeInv", "/ilha invasao iniciar horda_zumbi", "Entre na sua ilha para iniciar a invasão.");
        play.lookAtChest("SeInv", 1);
        play.expect("SeInv", "/ilha invasao iniciar horda_zumbi", "começou!");
        play.expect("SeInv", "/ilha invasao iniciar horda_zumbi", "Já existe uma invasão nesta ilha.");
        awaitInvasion(island, InvasionStatus.ACTIVE, 1);
        // Kills credited to SeInvX are rejected: the wave drops back to 0 and the status returns
        // to PREPARING so the wave is repeated.
        killWave(island, "SeInvX");
        play.assertTrue(() -> messages("SeInv").contains("Abate inválido detectado; a onda será repetida."), 20);
        assertEquals(0, invasion(island).wave());
        assertEquals(InvasionStatus.PREPARING, invasion(island).status());
        // An owner's cancel during preparation removes the runtime entirely.
        play.expect("SeInv", "/ilha invasao cancelar", "Invasão cancelada.");
        assertEquals(null, invasion(island));
    }

    @Test
    void job54_engineStartsTheNextSeasonAndStateSurvivesRestart() {
        Island island = play.island("Se54");
        // Floors the island centre to block coordinates. Breaking the block at y 99 there adds
        // exactly one season point.
        int x = (int) Math.floor(island.getCenter().x());
        int z = (int) Math.floor(island.getCenter().z());
        long before = seasons().points(island);
        play.server.console("Se54 break " + x + " 99 " + z);
        assertEquals(before + 1, seasons().points(island));
        // The restarted server is kept so it can be ticked later, and play is rebuilt so seasons()
        // and islandOf read from the restarted plug-in.
        TestServer restarted = play.server.restart();
        play = new IslandPlay();
        play.server.join("Se54");
        // The point is still there after the restart, so it was stored.
        assertEquals(before + 1, seasons().points(play.islandOf("Se54")));
        String season = seasons().seasonId();
        play.expectConsole("/ilhasadmin temporada encerrar", "Temporada encerrada.");
        // Right after encerrar, the season id is the literal "none" until the engine starts
        // another season.
        assertEquals("none", seasons().seasonId());
        // Twenty ticks let the engine start a season by itself. The new season must differ from
        // the ended one, be announced as "Temporada 1", and reset the island to 0 points.
        restarted.tick(20);
        assertTrue(!seasons().seasonId().equals("none") && !seasons().seasonId().equals(season), seasons().seasonId());
        assertTrue(messages("Se54").contains("A temporada Temporada 1 começou!"));
        assertEquals(0, seasons().points(play.islandOf("Se54")));
    }

    @Test
    void job55_adminAdjustsPointsRanksEndsAndStartsSeasons() {
        Island island = play.island("Se55");
        // "set" replaces and "add" adds, so 50000000 + 5 = 50000005. A missing amount prints the
        // usage text, and an unknown owner is refused.
        play.expectConsole("/ilhasadmin temporada pontos Se55 set 50000000", "agora: 50000000");
        play.expectConsole("/ilhasadmin temporada pontos Se55 add 5", "agora: 50000005");
        play.expectConsole("/ilhasadmin temporada pontos Se55 add", "Uso: /ilhasadmin temporada pontos <dono> <add|set> <pontos>");
        play.expectConsole("/ilhasadmin temporada pontos Ninguem55 add 5", "Ilha não encontrada.");
        awaitPosition("Se55", 1);
        play.expectConsole("/ilhasadmin temporada ranking", "#1 Se55 (Se55) - 50000005 pontos");
        // Gives rank 1 the "campeao" trophy, so ending the season awards it to Se55.
        play.server.run(() -> {
            play.server.plugin().getConfigService().get("seasons.yml").set("season.ranking.rewards.1.trophy", "campeao");
            seasons().reload();
        });
        try {
            // Ended and started again before a tick, so the next season is not the auto-started one.
            play.expectConsole("/ilhasadmin temporada encerrar", "Temporada encerrada.");
            play.expectConsole("/ilhasadmin temporada iniciar verao 10 Temporada de Verao", "Temporada iniciada.");
        } finally {
            // The rewards are cleared in finally, so a failed expectation does not leave them
            // configured for other tests.
            play.server.run(() -> {
                play.server.plugin().getConfigService().get("seasons.yml").set("season.ranking.rewards", null);
                seasons().reload();
            });
        }
        // Ending paid the trophy and wrote a history entry whose first winner is Se55. The manual
        // start then set the new season's name.
        assertEquals("campeao", seasons().trophies(island.getId()).getFirst().id());
        assertEquals("Se55", seasons().history().getFirst().winners().getFirst().ownerName());
        assertEquals("Temporada de Verao", seasons().seasonName());
        // A 10-day season started moments ago has 9d 23h left.
        assertTrue(seasons().seasonRemaining().startsWith("9d 23h"), seasons().seasonRemaining());
        // A season cannot be started while another is active.
        play.expectConsole("/ilhasadmin temporada iniciar outono", "A temporada Temporada de Verao já está ativa.");
        play.expectConsole("/ilhasadmin temporada encerrar", "Temporada encerrada.");
        // Ticks after ending the season so the engine can start the next one by itself, as job54
        // shows.
        play.server.tick(20);
    }

    @Test
    void job56_adminReviewsAFailedRewardPayout() {
        play.island("Se56");
        play.expectConsole("/ilhasadmin temporada pontos Se56 set 60000000", "agora: 60000000");
        play.server.run(() -> {
            // Rank 1 gets a command that does not exist, so paying it fails and the end message
            // reports rewards to review.
            play.server.plugin().getConfigService().get("seasons.yml").set("season.ranking.rewards.1.commands", List.of("comando_inexistente {player}"));
            seasons().reload();
        });
        try {
            play.expectConsole("/ilhasadmin temporada encerrar", "Temporada encerrada; há recompensas para revisar.");
        } finally {
            play.server.run(() -> {
                play.server.plugin().getConfigService().get("seasons.yml").set("season.ranking.rewards", null);
                seasons().reload();
            });
        }
        // The operation created by this end is taken as the last one needing review.
        SeasonRewardOperation operation = seasons().rewardOperationsNeedingReview().getLast();
        assertEquals(SeasonRewardStatus.REVIEW_REQUIRED_COMMANDS, operation.status());
        // The listing line gives the id, the SEASON kind, the owner, the status and the command
        // count.
        play.expectConsole("/ilhasadmin temporada premiacoes", "- " + operation.id() + " SEASON | Se56 | REVIEW_REQUIRED_COMMANDS | 1 comandos");
        play.expectConsole("/ilhasadmin temporada premiacao " + operation.id() + " talvez", "Ação inválida. Use concluir ou repetir.");
        play.expectConsole("/ilhasadmin temporada premiacao " + operation.id(), "Uso: /ilhasadmin temporada premiacao <id> <concluir|repetir>");
        // "concluir" turns the same operation object to COMPLETED. A second "concluir" no longer
        // finds the operation.
        play.expectConsole("/ilhasadmin temporada premiacao " + operation.id() + " concluir", "Recompensa marcada como concluída.");
        assertEquals(SeasonRewardStatus.COMPLETED, operation.status());
        play.expectConsole("/ilhasadmin temporada premiacao " + operation.id() + " concluir", "Recompensa " + operation.id() + " não encontrada.");
        // Lets the engine start the next season after the end above.
        play.server.tick(20);
    }

    @Test
    void job57_adminStartsListsAndEndsGlobalEvents() {
        Island island = play.island("Se57");
        play.expectConsole("/ilhasadmin evento listar", "- corrida_mineracao (BLOCK_BREAK): Corrida de Mineração");
        play.expectConsole("/ilhasadmin evento iniciar", "Uso: /ilhasadmin evento iniciar <id>");
        play.expectConsole("/ilhasadmin evento iniciar pescaria", "Evento pescaria não encontrado.");
        play.expectConsole("/ilhasadmin evento iniciar corrida_mineracao", "Evento global iniciado.");
        // Players are told the event began and its 30m duration.
        assertTrue(messages("Se57").contains("O evento Corrida de Mineração começou! Duração: 30m"));
        play.expectConsole("/ilhasadmin evento iniciar corrida_mineracao", "Já existe um evento global ativo.");
        play.expectConsole("/ilhasadmin evento", "Evento: Corrida de Mineração");
        // Breaking the block one east of the centre at y 99 adds 1 to the island's contribution to
        // the running event.
        play.server.console("Se57 break " + ((int) Math.floor(island.getCenter().x()) + 1) + " 99 " + (int) Math.floor(island.getCenter().z()));
        assertEquals(1, seasons().globalContribution(island));
        play.expectConsole("/ilhasadmin evento encerrar", "Evento global encerrado.");
        // Ending the event records Se57 as the first winner in the global history. Ending again is
        // then refused.
        assertEquals("Se57", seasons().globalHistory().getFirst().winners().getFirst().ownerName());
        play.expectConsole("/ilhasadmin evento encerrar", "Nenhum evento global ativo.");
    }

    @Test
    void job58_adminInspectsCompletesAndCancelsAnIslandsInvasion() {
        Island island = play.island("Se58");
        play.expectConsole("/ilhasadmin invasao status", "Uso: /ilhasadmin invasao <status|cancelar|concluir> <dono>");
        play.expectConsole("/ilhasadmin invasao status Ninguem58", "Ilha não encontrada.");
        play.expectConsole("/ilhasadmin invasao status Se58", "Nenhuma invasão ativa.");
        play.expect("Se58", "/ilha invasao iniciar horda_zumbi", "começou!");
        play.expectConsole("/ilhasadmin invasao status Se58", "Invasão: Horda Zumbi");
        // Admin completion moves the invasion straight to READY, and the status shows it. Admin
        // cancel removes it even while it is READY.
        play.expectConsole("/ilhasadmin invasao concluir Se58", "Invasão concluída pelo administrador.");
        assertEquals(InvasionStatus.READY, invasion(island).status());
        play.expectConsole("/ilhasadmin invasao status Se58", "Estado: READY");
        play.expectConsole("/ilhasadmin invasao cancelar Se58", "Invasão cancelada.");
        assertEquals(null, invasion(island));
        play.server.join("Se58x");
        // A player without admin permission is refused.
        play.expect("Se58x", "/ilhasadmin invasao status Se58", "Você não tem permissão.");
    }
}
