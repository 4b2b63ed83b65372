/*
 * Drives the /ilhasadmin command on the shared test server, as console or as joined players, and
 * checks both the reply text and the state left behind. Most tests create an island for a named
 * owner and run admin subcommands against it. They then read the result back from the island
 * model, the SQLite database, chunk persistent data or world blocks. Slow work such as biome
 * painting, dimension generation, reputation votes and terrain migration is waited on by ticking
 * the server until a condition holds. Tests that change config restore it in a finally block, so
 * later tests on the same server start from the defaults.
 */
package br.com.bravotia.p_ilhas.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import br.com.bravotia.p_ilhas.island.Island;
import br.com.bravotia.p_ilhas.island.IslandDimension;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Biome;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;

/** /ilhasadmin help, reload, spawn, teleport, inspection, bank, visit, warps, biome, dimensions, reputation, rankings, diagnostics and terrain migration. */
class AdminToolsCommandTest extends AdminSteps {

    /** The bank ledger of an island, newest last, as "TYPE amount balance_after". */
    private List<String> ledger(Island island) {
        // Opens its own JDBC connection to the plugin's SQLite file in the data folder and orders
        // rows by id, so the list keeps insertion order.
        List<String> rows = new ArrayList<>();
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + server.dataFolder().resolve("database.db"));
             PreparedStatement statement = connection.prepareStatement("SELECT type, amount, balance_after FROM island_bank_transactions WHERE island_id=? ORDER BY id")) {
            statement.setString(1, island.getId().toString());
            try (ResultSet result = statement.executeQuery()) {
                while (result.next()) {
                    // getDouble makes amounts print in Java form, so an add of 100 to an empty
                    // bank reads "ADMIN_ADD 100.0 100.0".
                    rows.add(result.getString(1) + " " + result.getDouble(2) + " " + result.getDouble(3));
                }
            }
        } catch (SQLException exception) {
            // The checked SQLException is wrapped so that test methods calling this need no throws
            // clause.
            throw new IllegalStateException(exception);
        }
        return rows;
    }

    @Test
    void helpIsShownOnlyToSendersWithAnAdminNode() {
        // Console sees the full help, bank usage included, while a player without any admin node
        // gets only the refusal.
        assertTrue(console("/ilhasadmin").contains("/ilhasadmin banco <jogador> <add|remove|set|historico> [valor]"));
        join("AtPlain", false);
        assertEquals("[P_Ilhas] Você não tem permissão.", typed("AtPlain", "/ilhasadmin"));
        Player helper = join("AtInfoOnly", false);
        server.run(() -> helper.setPermission("pilhas.admin.info", true));
        // With only pilhas.admin.info the player sees help, yet "voar" is refused; from console
        // the same words bring back the help text.
        assertTrue(typed("AtInfoOnly", "/ilhasadmin").contains("/ilhasadmin menu <jogador>"));
        assertEquals("[P_Ilhas] Você não tem permissão.", typed("AtInfoOnly", "/ilhasadmin voar"));
        assertTrue(console("/ilhasadmin voar").contains("/ilhasadmin diagnostico | metricas | operacoes | feedback"));
    }

    @Test
    void reloadKeepsTheIslandsLoaded() {
        island("AtReload");
        // The island count is read before the reload, so a reload that dropped or duplicated
        // islands would change it.
        int islands = server.call(() -> server.plugin().getIslandManager().getIslands().size());
        assertTrue(console("/ilhasadmin reload").contains("[P_Ilhas] Configuração recarregada."));
        assertEquals(islands, server.call(() -> server.plugin().getIslandManager().getIslands().size()));
        assertTrue(console("/ilhasadmin info AtReload").contains("Dono: AtReload"));
    }

    @Test
    void resetSpawnIsSavedOnlyOutsideTheIslands() {
        Island island = island("AtSpawnOwner");
        Player admin = join("AtSpawnAdmin", true);
        try {
            // Standing at an island home, the position is refused as a reset spawn; a spot in
            // "world" at x 40.5 is accepted and stored exactly.
            server.run(() -> admin.teleport(island.getHome().toLocation()));
            assertTrue(typed("AtSpawnAdmin", "/ilhasadmin setresetspawn").contains("O spawn de reset configurado é inválido."));
            World world = server.call(() -> server.server().getWorld("world"));
            server.run(() -> admin.teleport(new Location(world, 40.5, 70, -12.5)));
            assertTrue(typed("AtSpawnAdmin", "/ilhasadmin setresetspawn").contains("Spawn de reset definido na sua posição."));
            Location spawn = server.call(() -> server.plugin().getIslandManager().getConfiguredResetSpawn());
            assertEquals("world", spawn.getWorld().getName());
            assertEquals(40.5, spawn.getX());
            assertTrue(console("/ilhasadmin setresetspawn").contains("Somente jogadores podem usar isto."));
        } finally {
            // Clears reset.safe_spawn and saves, so no configured reset spawn leaks into later
            // tests on the shared server.
            server.run(() -> {
                server.plugin().getConfig().set("reset.safe_spawn", null);
                server.plugin().saveConfig();
            });
        }
    }

    @Test
    void teleportTakesTheAdminToTheIslandHome() {
        Island island = island("AtTpOwner");
        Player admin = join("AtTpAdmin", true);
        typed("AtTpAdmin", "/ilhasadmin tp AtTpOwner");
        // tp moves the admin inside the island bounds; console gets the usage line and an unknown
        // owner gets "not found".
        assertTrue(server.call(() -> island.contains(admin.getLocation())));
        assertTrue(console("/ilhasadmin tp AtTpOwner").contains("Uso: /ilhasadmin tp <jogador>"));
        assertTrue(typed("AtTpAdmin", "/ilhasadmin tp AtTpNobody").contains("Ilha não encontrada."));
    }

    @Test
    void infoDebugAndAfkDescribeIslandAndPlayer() {
        island("AtInfo");
        // The level is set first so info can be checked for "Nível: 4"; debug is compared with the
        // manager's own island count.
        console("/ilhasadmin setlevel AtInfo 4");
        String info = console("/ilhasadmin info AtInfo");
        assertTrue(info.contains("Dono: AtInfo") && info.contains("Nível: 4") && info.contains("Status: READY"), info);
        int loaded = server.call(() -> server.plugin().getIslandManager().getIslands().size());
        assertTrue(console("/ilhasadmin debug").contains("Ilhas carregadas: " + loaded));
        assertTrue(console("/ilhasadmin afk AtInfo").contains("AFK: false"));
        assertTrue(console("/ilhasadmin afk AtNotOnline").contains("Jogador offline ou não encontrado."));
        assertTrue(console("/ilhasadmin info").contains("Uso: /ilhasadmin info <jogador>"));
    }

    @Test
    void bankIsAdjustedWithLedgerRowsAndHistory() {
        Island island = island("AtBank");
        // Add 100 gives 100; remove 150 then takes only the 100 available, so the ledger row
        // records 100 with a balance of 0.
        console("/ilhasadmin banco AtBank add 100");
        console("/ilhasadmin banco AtBank remove 150");
        assertTrue(console("/ilhasadmin banco AtBank set 42.5").contains("Alteração salva."));
        assertEquals(42.5, read("AtBank", Island::getBank));
        assertEquals(List.of("ADMIN_ADD 100.0 100.0", "ADMIN_REMOVE 100.0 0.0", "ADMIN_SET 42.5 42.5"), ledger(island));
        // History prints amounts with a decimal comma and two places, so 42.5 shows as "42,50".
        assertTrue(console("/ilhasadmin banco AtBank historico").contains("- ADMIN_SET | 42,50 | saldo: 42,50"));
        // Setting 0 and the unknown action "dobrar" are both refused, and the ledger stays at
        // three rows, so neither wrote a row.
        assertTrue(console("/ilhasadmin banco AtBank set 0").contains("Valor inválido."));
        assertTrue(console("/ilhasadmin banco AtBank dobrar 5").contains("Uso: /ilhasadmin banco <jogador> <add|remove|set|historico> [valor]"));
        assertEquals(3, ledger(island).size());
    }

    @Test
    void visitPointIsSetAtTheHomeAndCleared() {
        island("AtVisit");
        // Visitors are turned off first, so the check shows setvisit itself makes the island
        // public and enables a warp placed at the home.
        console("/ilhasadmin setting AtVisit visitors false");
        assertTrue(console("/ilhasadmin setvisit AtVisit").contains("Warp de visita definida."));
        assertTrue(check("AtVisit", island -> island.isVisitWarpEnabled() && island.isPublicIsland()
                && island.getVisitWarp().equals(island.getHome())));
        assertTrue(console("/ilhasadmin delvisit AtVisit").contains("Warp de visita removida."));
        assertFalse(check("AtVisit", Island::isVisitWarpEnabled));
    }

    @Test
    void warpsAreListedAndDeleted() {
        island("AtWarps");
        // The owner sets "casa" through /ilha; deleting "CASA" removes it, so the admin delwarp
        // matches names without regard to case.
        server.command("AtWarps", "/ilha setwarp casa");
        assertTrue(console("/ilhasadmin warps AtWarps").contains("- casa ("));
        assertTrue(console("/ilhasadmin delwarp AtWarps moinho").contains("Warp não encontrada."));
        console("/ilhasadmin delwarp AtWarps CASA");
        assertTrue(check("AtWarps", island -> island.getWarps().isEmpty()));
    }

    /** Waits for the biome task of the island to paint its last chunk, the far corner, with that biome, and to end the tick after. */
    private void awaitPainted(Island island, String biome) {
        // The biome task stamps each painted chunk's persistent data under this key with "<island
        // id>:OVERWORLD:<biome>".
        NamespacedKey painted = new NamespacedKey(server.plugin(), "biome_applied");
        // Shifting right by 4 turns a block coordinate into a chunk one, as a floor division:
        // block 175 is chunk 10 and block -1 is chunk -1.
        assertTrue(server.tickUntil(() -> (island.getId() + ":OVERWORLD:" + biome).equals(island.getCenter().toLocation().getWorld()
                .getChunkAt(island.maxBlockX() >> 4, island.maxBlockZ() >> 4).getPersistentDataContainer().get(painted, PersistentDataType.STRING)), 2000));
        // Five extra ticks let the task finish the work after that last chunk before the test
        // reads biomes.
        server.tick(5);
    }

    @Test
    void biomeIsSavedAndPaintedOnTheIsland() {
        Island island = island("AtBiome");
        // The new island is first painted plains, so a later desert stamp can only come from the
        // command.
        awaitPainted(island, "plains");
        console("/ilhasadmin biome AtBiome OVERWORLD desert");
        assertEquals("desert", read("AtBiome", current -> current.getBiomeId(IslandDimension.OVERWORLD)));
        awaitPainted(island, "desert");
        Location center = server.call(() -> island.getCenter().toLocation());
        assertEquals(Biome.DESERT, server.call(() -> center.getWorld().getBiome(center)));
        // The stored biome is changed in the model without painting; applybiome must then repaint
        // from that stored value.
        server.run(() -> island.setDimensionData(island.getDimensionData(IslandDimension.OVERWORLD).withBiome("jungle")));
        console("/ilhasadmin applybiome AtBiome overworld");
        awaitPainted(island, "jungle");
        assertEquals(Biome.JUNGLE, server.call(() -> center.getWorld().getBiome(center)));
        // When both the owner and the dimension are bad, the dimension error is the one reported.
        assertTrue(console("/ilhasadmin biome AtNobody MARS desert").contains("Dimensão inválida ou indisponível."));
        assertTrue(console("/ilhasadmin biome AtBiome OVERWORLD lua").contains("Bioma inválido."));
    }

    @Test
    void dimensionsAreUnlockedGeneratedVisitedAndReset() {
        island("AtDims");
        Player admin = join("AtDimsAdmin", true);
        console("/ilhasadmin unlockdimension AtDims nether");
        assertTrue(check("AtDims", island -> island.isDimensionUnlocked(IslandDimension.NETHER)));
        // Generation does not finish within the command, so the test ticks until the island marks
        // the nether as generated.
        typed("AtDimsAdmin", "/ilhasadmin generatedimension AtDims nether");
        assertTrue(server.tickUntil(() -> check("AtDims", island -> island.isDimensionGenerated(IslandDimension.NETHER)), 2000));
        typed("AtDimsAdmin", "/ilhasadmin tpdimen AtDims nether");
        // tpdimen puts the admin in the plugin's nether world, named P_Ilhas_nether.
        assertEquals("P_Ilhas_nether", server.call(() -> admin.getWorld().getName()));
        typed("AtDimsAdmin", "/ilhasadmin tpdimen AtDims overworld");
        // The admin is back in the overworld before the reset, and the test waits for the save
        // message before checking that the nether is no longer generated.
        assertTrue(consoleAwait("/ilhasadmin resetdimension AtDims nether", "[P_Ilhas] Alteração salva.", 6000));
        assertFalse(check("AtDims", island -> island.isDimensionGenerated(IslandDimension.NETHER)));
        console("/ilhasadmin lockdimension AtDims nether");
        assertFalse(check("AtDims", island -> island.isDimensionUnlocked(IslandDimension.NETHER)));
        // The overworld cannot be locked, and generatedimension from console answers only with its
        // usage.
        assertTrue(console("/ilhasadmin lockdimension AtDims overworld").contains("Dimensão inválida ou indisponível."));
        assertTrue(console("/ilhasadmin generatedimension AtDims nether").contains("Uso: /ilhasadmin generatedimension <player> <nether|end>"));
    }

    @Test
    void reputationIsShownAndClearedOnlyWhenConfirmed() {
        Island island = island("AtRep");
        Player voter = join("AtRepVoter", false);
        server.run(() -> {
            // The voter gets the reputation bypass before voting; the vote is counted later, so
            // the test ticks until the stats show one positive.
            voter.setPermission("pilhas.reputation.bypass", true);
            server.plugin().getReputationService().vote(voter, island, "beleza", 1);
        });
        assertTrue(server.tickUntil(() -> server.plugin().getReputationService().stats(island).positive() == 1, 200));
        assertTrue(console("/ilhasadmin reputacao AtRep").contains("Positivos: 1"));
        // "limpar" alone only asks for confirmation and leaves the vote; only "limpar confirmar"
        // clears it.
        assertTrue(console("/ilhasadmin reputacao AtRep limpar").contains("Use /ilhasadmin reputacao AtRep limpar confirmar para apagar os votos."));
        assertEquals(1, server.call(() -> server.plugin().getReputationService().stats(island).positive()));
        assertTrue(consoleAwait("/ilhasadmin reputacao AtRep limpar confirmar", "[P_Ilhas] Votos de reputação apagados.", 200));
        assertEquals(0, server.call(() -> server.plugin().getReputationService().stats(island).positive()));
        assertTrue(console("/ilhasadmin reputacao AtRep abrir").contains("Uso: /ilhasadmin reputacao <jogador> abrir"));
    }

    @Test
    void rankingsAndRecountsAreRefreshedOnRequest() {
        Island island = island("AtTop");
        // A level of 9999 puts the island above the others, so after the ranking refresh it is
        // first in levelTop.
        console("/ilhasadmin setlevel AtTop 9999");
        assertTrue(console("/ilhasadmin top").contains("Alteração salva."));
        assertEquals(island.getId(), server.call(() -> server.plugin().getTopService().levelTop().get(0).islandId()));
        assertTrue(console("/ilhasadmin recount AtTop").contains("Recontagem paginada adicionada à fila."));
        // A queued recount shows as active until it is cancelled; after that, status reports it as
        // inactive.
        assertFalse(console("/ilhasadmin recount status AtTop").contains("inativa"));
        assertTrue(console("/ilhasadmin recount cancel AtTop").contains("Recontagem cancelada."));
        assertTrue(console("/ilhasadmin recount status AtTop").contains("Recontagem: inativa"));
        assertTrue(console("/ilhasadmin recount status").contains("Uso: /ilhasadmin recount status <jogador|ilha>"));
        // The level is lowered and the ranking refreshed again, so this island does not stay first
        // for later tests.
        console("/ilhasadmin setlevel AtTop 1");
        console("/ilhasadmin top");
    }

    @Test
    void diagnosticsReportStorageOperationsAndWriteASnapshot() throws IOException {
        island("AtDiag");
        String report = console("/ilhasadmin diagnostico");
        // The diagnostics report names SQLite storage and Vault, and it also writes a snapshot
        // file under reports/performance.
        assertTrue(report.contains("Banco: OK (SQLITE, schema ") && report.contains("Vault: true"), report);
        Path reports = server.dataFolder().resolve("reports").resolve("performance");
        // Files.list is closed by try-with-resources, since its stream holds an open directory
        // handle.
        try (Stream<Path> files = Files.list(reports)) {
            assertTrue(files.findAny().isPresent());
        }
        assertTrue(console("/ilhasadmin metricas").contains("Métricas do P_Ilhas"));
        // The operations log lists the island creation done at the start of the test as a
        // completed CREATE.
        assertTrue(console("/ilhasadmin operacoes").contains("CREATE / DONE [COMPLETED]"));
        assertTrue(console("/ilhasadmin feedback").contains("Feedbacks beta abertos: "));
    }

    @Test
    void legacyTerrainChunkIsWipedOnlyWhenEnabled() {
        World world = server.call(() -> server.server().getWorld("ilhas"));
        // Block 160005, 160007 falls in chunk 10000, 10000, since 160005 >> 4 is 10000; that is
        // the chunk the migration is asked to wipe.
        Location stone = new Location(world, 160_005, 70, 160_007);
        server.run(() -> stone.getBlock().setType(Material.STONE));
        // With the migration flag off, the command is refused before any world or chunk check.
        assertTrue(console("/ilhasadmin migrarterreno ilhas 10000 10000").contains("A migração está desativada"));
        server.run(() -> server.plugin().getConfig().set("performance.legacy-terrain-migration.enabled", true));
        try {
            assertTrue(console("/ilhasadmin migrarterreno lua 1 1").contains("Mundo não encontrado."));
            assertTrue(console("/ilhasadmin migrarterreno ilhas x 1").contains("Uso: /ilhasadmin migrarterreno <mundo> <chunkX> <chunkZ>"));
            // Exactly one block is removed, the stone placed above, and the block then reads as
            // air.
            assertTrue(consoleAwait("/ilhasadmin migrarterreno ilhas 10000 10000", "Migração concluída. Blocos removidos: 1.", 2000));
            assertEquals(Material.AIR, server.call(() -> stone.getBlock().getType()));
            assertTrue(console("/ilhasadmin migrarterreno status").contains("Migração: nenhuma migração ativa"));
        } finally {
            // The flag is switched off again so later tests see the migration disabled.
            server.run(() -> server.plugin().getConfig().set("performance.legacy-terrain-migration.enabled", false));
        }
    }
}
