/*
 * Runs the plug-in against real databases and checks the results with plain JDBC. Island, member
 * and bank data must survive a restart on SQLite and on MySQL. JDBC connections must open only on
 * the storage executor. An old islands table must be backed up and migrated to version 10. A
 * failed deposit save must be rolled back and refunded, and an operation left RUNNING must be
 * closed as INTERRUPTED on start. Tests start their own server in a temp folder with a written
 * config.yml, or use the shared server, and read the database through the query and update
 * helpers.
 */
package br.com.bravotia.p_ilhas.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import br.com.bravotia.p_ilhas.TestServer;
import br.com.bravotia.p_ilhas.island.Island;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Jobs 125-128 and MySQL storage: the plug-in's data on SQLite (default) and on MySQL (the local
 * MariaDB that .ci/mariadb starts, database pilhas_test, user pilhas), kept across restarts.
 */
class StorageTest {

    /**
     * Uses the same credentials that writeStorageConfig gives the plug-in, so the test reads the
     * plug-in's own tables.
     */
    private static final String MYSQL_URL = "jdbc:mysql://localhost:3306/pilhas_test?user=pilhas&password=pilhas";

    @ParameterizedTest
    @ValueSource(strings = {"SQLITE", "MYSQL"})
    void islandMemberAndBankDepositSurviveARestart(String type) throws Exception {
        // A new temp folder per run gives SQLite an empty database file.
        Path folder = Files.createTempDirectory("p_ilhas-" + type.toLowerCase());
        writeStorageConfig(folder, type);
        if (type.equals("MYSQL")) {
            dropMysqlTables();
        }
        TestServer server = TestServer.start(folder);
        // again starts as server, so finally stops the first server if the test fails before the
        // restart. After the restart it holds the restarted server, which is the one to stop.
        TestServer again = server;
        try {
            assertEquals(type, server.plugin().getStorageService().getDatabaseType());
            // Ten applied migrations give schema version 10, the same count the legacy test
            // expects in schema_migrations.
            assertEquals(10, server.plugin().getStorageService().getSchemaVersion());
            Player owner = createIsland(server, "Keeper");
            Player member = join(server, "Keeper2");
            server.command("Keeper", "/ilha convidar Keeper2");
            server.command("Keeper2", "/ilha aceitar");
            // A balance of 1000 covers the 250 deposit, whose reply shows the amount as "250,00".
            server.economy().setBalance(owner.getUniqueId(), 1000);
            server.command("Keeper", "/ilha depositar 250");
            assertTrue(last(server, "Keeper").contains("250,00"), server.messages("Keeper").toString());
            UUID islandId = islandOf(server, owner).getId();

            // The restarted server has to load the island, its member and its bank from the
            // database.
            again = server.restart();
            Island loaded = islandOf(again, owner);
            assertEquals(islandId, loaded.getId());
            assertTrue(loaded.getMembers().containsKey(member.getUniqueId()));
            assertEquals(250.0, loaded.getBank());
            // The two-step journal of the deposit ended COMMITTED, with one bank history row.
            String url = type.equals("MYSQL") ? MYSQL_URL : sqliteUrl(again);
            assertEquals("COMMITTED", query(url, "SELECT state FROM financial_operations WHERE island_id = ?", islandId.toString()));
            assertEquals("1", query(url, "SELECT COUNT(*) FROM island_bank_transactions WHERE island_id = ?", islandId.toString()));
        } finally {
            again.stop();
        }
    }

    @Test
    void sqliteIsTheDefaultInWalMode() {
        TestServer server = TestServer.shared();
        assertEquals("SQLITE", server.plugin().getStorageService().getDatabaseType());
        assertTrue(Files.isRegularFile(server.dataFolder().resolve("database.db")));
        assertEquals("wal", query(sqliteUrl(server), "PRAGMA journal_mode"));
    }

    @Test
    void jdbcIsRefusedOffTheStorageExecutors() throws Exception {
        StorageService storage = TestServer.shared().plugin().getStorageService();
        // On the test thread openConnection throws SQLException. The same call run on
        // storage.executor() yields a connection that passes isValid within 2 seconds.
        assertThrows(SQLException.class, storage::openConnection);
        assertTrue(CompletableFuture.supplyAsync(() -> {
            try (Connection connection = storage.openConnection()) {
                return connection.isValid(2);
            } catch (SQLException exception) {
                // Maps a failure to false, so the assertion reports it instead of the future
                // failing.
                return false;
            }
        }, storage.executor()).get(15, TimeUnit.SECONDS));
    }

    @Test
    void legacyDatabaseIsBackedUpAndMigratedWithoutLosingIslands() throws Exception {
        Path folder = Files.createTempDirectory("p_ilhas-legacy");
        // The plug-in's data folder under the server folder, where it looks for database.db.
        Path data = folder.resolve("plugins").resolve("P_Ilhas");
        Files.createDirectories(data);
        UUID id = UUID.randomUUID();
        UUID owner = UUID.randomUUID();
        // An islands table from before the status, welcome, icon and lock columns, with one island.
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + data.resolve("database.db"));
             Statement statement = connection.createStatement()) {
            statement.executeUpdate("CREATE TABLE islands (id VARCHAR(36) PRIMARY KEY, owner VARCHAR(36), owner_name VARCHAR(32), name VARCHAR(64), world VARCHAR(64), "
                    + "center_x DOUBLE, center_y DOUBLE, center_z DOUBLE, home_x DOUBLE, home_y DOUBLE, home_z DOUBLE, home_yaw FLOAT, home_pitch FLOAT, border_size INT, "
                    + "level INT, xp BIGINT, bank DOUBLE, public_island TINYINT, selected_border VARCHAR(64), grid_index BIGINT, created_at BIGINT)");
            // The row sets level 7 and a bank of 12.5, which the checks below expect to find after
            // migration.
            statement.executeUpdate("INSERT INTO islands VALUES('" + id + "', '" + owner + "', 'Velho', 'Ilha Velha', 'ilhas', 0, 100, 0, 0, 101, 0, 0, 0, 50, 7, 700, 12.5, 1, 'default', 900, 1)");
        }
        TestServer server = TestServer.start(folder);
        try {
            // Exactly one file must be in backups/database, and its name must start with
            // "database-pre-migration-".
            File[] backups = data.resolve("backups").resolve("database").toFile().listFiles();
            assertNotNull(backups);
            assertEquals(1, backups.length);
            assertTrue(backups[0].getName().startsWith("database-pre-migration-"));
            String url = sqliteUrl(server);
            // All ten migrations are recorded, and the added locked column holds 0 for the old
            // row.
            assertEquals("10", query(url, "SELECT COUNT(*) FROM schema_migrations"));
            assertEquals("0", query(url, "SELECT locked FROM islands WHERE id = ?", id.toString()));
            // server.call reads the island through the island manager and returns it to the test.
            Island island = server.call(() -> server.plugin().getIslandManager().getIsland(id).orElseThrow());
            assertEquals("Ilha Velha", island.getName());
            assertEquals(7, island.getLevel());
            assertEquals(12.5, island.getBank());
        } finally {
            server.stop();
        }
    }

    @Test
    void failedBankSaveIsRolledBackAndRefunded() throws Exception {
        TestServer server = TestServer.shared();
        Player owner = createIsland(server, "Rollback");
        // Wallet 500 and a deposit of 200: after the failure the bank must be 0.0 and the wallet
        // back to 500.
        server.economy().setBalance(owner.getUniqueId(), 500);
        String url = sqliteUrl(server);
        // The history table is away, so the atomic save of the deposit fails after the money left the wallet.
        update(url, "ALTER TABLE island_bank_transactions RENAME TO away_bank_transactions");
        try {
            server.command("Rollback", "/ilha depositar 200");
        } finally {
            // The table is renamed back in finally, so the shared server gets its table again even
            // if the command throws.
            update(url, "ALTER TABLE away_bank_transactions RENAME TO island_bank_transactions");
        }
        Island island = islandOf(server, owner);
        assertEquals(0.0, island.getBank());
        assertEquals(500.0, server.economy().getBalance(owner.getUniqueId()));
        // The deposit's journal entry ends ROLLED_BACK, and the player is told the transaction
        // failed.
        assertEquals("ROLLED_BACK", query(url, "SELECT state FROM financial_operations WHERE island_id = ?", island.getId().toString()));
        assertTrue(last(server, "Rollback").contains("A transação falhou"), server.messages("Rollback").toString());
    }

    @Test
    void operationLeftRunningIsClosedAsInterruptedOnStart() {
        TestServer server = TestServer.shared();
        UUID operation = UUID.randomUUID();
        // Inserts an operation still in RUNNING with timestamps of 1. The restart must close it as
        // INTERRUPTED.
        update(sqliteUrl(server), "INSERT INTO plugin_operations(operation_id, island_id, operation_type, phase, state, details, created_at, updated_at) VALUES(?,?,?,?,?,?,?,?)",
                operation.toString(), UUID.randomUUID().toString(), "RESET", "paste", "RUNNING", "meio do caminho", 1L, 1L);
        TestServer again = server.restart();
        assertEquals("INTERRUPTED", query(sqliteUrl(again), "SELECT state FROM plugin_operations WHERE operation_id = ?", operation.toString()));
    }

    // ---- helpers

    /**
     * config.yml with only the storage module and a longer wait for database confirmations (a busy
     * disk can hold a MariaDB commit for seconds); the plug-in adds the other keys from its bundled file.
     */
    private static void writeStorageConfig(Path folder, String type) throws IOException {
        // The plugins/P_Ilhas layout under the server folder is where TestServer.start looks for
        // the data folder.
        Path data = folder.resolve("plugins").resolve("P_Ilhas");
        Files.createDirectories(data);
        // The final empty string ends the file with a newline.
        Files.writeString(data.resolve("config.yml"), String.join("\n",
                "modules:",
                "  storage:",
                "    storage:",
                "      type: " + type,
                "    mysql:",
                "      host: localhost",
                "      port: 3306",
                "      database: pilhas_test",
                "      username: pilhas",
                "      password: pilhas",
                "      use_ssl: false",
                "      pool:",
                "        maximum_pool_size: 4",
                "        minimum_idle: 1",
                "performance:",
                "  database-confirmation-timeout-seconds: 60",
                ""));
    }

    /** Empties the MySQL test database, so each run starts from no schema. */
    private static void dropMysqlTables() throws SQLException {
        try (Connection connection = DriverManager.getConnection(MYSQL_URL); Statement statement = connection.createStatement()) {
            List<String> tables = new ArrayList<>();
            // DATABASE() limits the list to the connected schema, pilhas_test.
            try (ResultSet result = statement.executeQuery("SELECT table_name FROM information_schema.tables WHERE table_schema = DATABASE()")) {
                while (result.next()) {
                    tables.add(result.getString(1));
                }
            }
            for (String table : tables) {
                // Backticks quote each name exactly as information_schema returned it.
                statement.executeUpdate("DROP TABLE `" + table + "`");
            }
        }
    }

    private static Player join(TestServer server, String name) {
        Player player = server.join(name);
        // Every joined player is given pilhas.antiexploit.bypass before sending any command.
        server.run(() -> player.setPermission("pilhas.antiexploit.bypass", true));
        return player;
    }

    private static Player createIsland(TestServer server, String name) {
        Player player = join(server, name);
        server.command(name, "/ilha criar classic");
        // Ticks up to 400 until the island exists. On timeout, the player's messages are shown as
        // the failure text.
        assertTrue(server.tickUntil(() -> server.plugin().getIslandManager().hasIsland(player.getUniqueId()), 400), server.messages(name).toString());
        return player;
    }

    private static Island islandOf(TestServer server, Player player) {
        return server.call(() -> server.plugin().getIslandManager().getIslandByPlayer(player.getUniqueId()).orElseThrow());
    }

    private static String last(TestServer server, String name) {
        List<String> messages = server.messages(name);
        // Returns an empty string when no message arrived, so contains checks fail instead of
        // throwing.
        return messages.isEmpty() ? "" : messages.get(messages.size() - 1);
    }

    private static String sqliteUrl(TestServer server) {
        return "jdbc:sqlite:" + server.dataFolder().resolve("database.db");
    }

    /**
     * Binds the parameters by position starting at 1. Returns the first column of the first row as
     * text, or null when there is no row. Wraps SQLException so callers need no throws clause.
     */
    private static String query(String url, String sql, Object... parameters) {
        try (Connection connection = DriverManager.getConnection(url); PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < parameters.length; i++) {
                statement.setObject(i + 1, parameters[i]);
            }
            try (ResultSet result = statement.executeQuery()) {
                return result.next() ? result.getString(1) : null;
            }
        } catch (SQLException exception) {
            throw new IllegalStateException(exception);
        }
    }

    private static void update(String url, String sql, Object... parameters) {
        try (Connection connection = DriverManager.getConnection(url); PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < parameters.length; i++) {
                statement.setObject(i + 1, parameters[i]);
            }
            // Opens a fresh connection for each call, so the statement applies on its own,
            // separate from the plug-in's connections.
            statement.executeUpdate();
        } catch (SQLException exception) {
            throw new IllegalStateException(exception);
        }
    }
}
