/*
 * Persists island data to SQLite or MySQL through JDBC. Every connection is confined to three
 * bounded executors (islands, market, history), which callers reach either through futures or
 * through blocking confirmed calls. Startup runs on the island executor: it picks the database,
 * backs up the SQLite file, creates the base tables and applies numbered migrations. An island
 * save snapshots the island on the caller's thread. It then upserts the islands row in one
 * transaction, diffs child rows against the last committed snapshot, and flushes the queued placed
 * and generated block changes of all islands. The committed snapshots and block queues are shared
 * state, guarded by this object's monitor, which saves, queue updates and grid reservation all
 * hold.
 */
package br.com.bravotia.p_ilhas.storage;

import br.com.bravotia.p_ilhas.P_Ilhas;
import br.com.bravotia.p_ilhas.economy.BankTransaction;
import br.com.bravotia.p_ilhas.island.Island;
import br.com.bravotia.p_ilhas.island.IslandDimension;
import br.com.bravotia.p_ilhas.island.IslandDimensionData;
import br.com.bravotia.p_ilhas.island.IslandMember;
import br.com.bravotia.p_ilhas.island.IslandPermission;
import br.com.bravotia.p_ilhas.island.IslandRole;
import br.com.bravotia.p_ilhas.island.IslandSnapshot;
import br.com.bravotia.p_ilhas.island.IslandStatus;
import br.com.bravotia.p_ilhas.operation.OperationRecord;
import br.com.bravotia.p_ilhas.operation.OperationState;
import br.com.bravotia.p_ilhas.progression.ProgressionState;
import br.com.bravotia.p_ilhas.reputation.ReputationVote;
import br.com.bravotia.p_ilhas.top.TopEntry;
import br.com.bravotia.p_ilhas.util.BlockKey;
import br.com.bravotia.p_ilhas.util.LocationData;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Most public methods here follow one of two shapes: blocking methods re-dispatch themselves onto
 * the right executor through a confirmed call, and asynchronous methods run their body directly on
 * the executor. Either way, the JDBC code runs on a thread that passes the guard in connection().
 */
public class StorageService {

    /**
     * Identifies one child-table row by its table name plus the values of its key columns, and
     * serves as the map key when two snapshots are diffed. List.copyOf makes the key list
     * immutable and rejects null elements, so every key column value handed to addChildRow must be
     * non-null.
     */
    private record ChildIdentity(String table, List<Object> keyValues) {
        private ChildIdentity {
            keyValues = List.copyOf(keyValues);
        }
    }

    /**
     * Full content of one child-table row: which columns form the key, and every column value in
     * insertion order, which becomes the column order of the generated SQL. Record equality
     * compares table, keys and all values, so a row that did not change compares equal to its
     * previous version and is not rewritten. The LinkedHashMap copy accepts null values, such as a
     * null reset limit override or a null warp world.
     */
    private record ChildRow(String table, List<String> keyColumns, LinkedHashMap<String, Object> values) {
        private ChildRow {
            keyColumns = List.copyOf(keyColumns);
            values = new LinkedHashMap<>(values);
        }
    }

    private final P_Ilhas plugin;
    /**
     * The three domain executors are the only threads allowed to open JDBC connections;
     * isPersistenceThread checks ownership across all of them.
     */
    private final BoundedDomainExecutor islandExecutor;
    private final BoundedDomainExecutor marketExecutor;
    private final BoundedDomainExecutor historyExecutor;
    /**
     * Pending placed-block inserts per island. The next successfully committed save writes them
     * and then clears them. The queue methods keep any key in at most one of an island's add and
     * remove sets.
     */
    private final Map<UUID, Set<BlockKey>> placedBlockAdds = new ConcurrentHashMap<>();
    /**
     * Pending placed-block deletions per island, with the same lifecycle as the add queue above.
     */
    private final Map<UUID, Set<BlockKey>> placedBlockRemoves = new ConcurrentHashMap<>();
    /**
     * Pending generated-block inserts per island, flushed and cleared together with the
     * placed-block queues.
     */
    private final Map<UUID, Set<BlockKey>> generatedBlockAdds = new ConcurrentHashMap<>();
    /**
     * Pending generated-block deletions per island, kept disjoint from the generated add set of
     * the same island.
     */
    private final Map<UUID, Set<BlockKey>> generatedBlockRemoves = new ConcurrentHashMap<>();
    /**
     * Last snapshot known to be committed for each island, used by writeIsland as the baseline for
     * diffing child rows. It is filled when islands load and after each committed save, and
     * removed when an island is deleted or reset. With no baseline, the next save upserts every
     * child row and deletes none.
     */
    private final Map<UUID, IslandSnapshot> persistedSnapshots = new ConcurrentHashMap<>();
    /**
     * Connection pool, created only for MySQL. With SQLite it stays null and connection() opens a
     * fresh driver connection per call.
     */
    private HikariDataSource hikari;
    private String jdbcUrl;
    private String username;
    private String password;
    /**
     * Set during initializeDatabase and read by every SQL builder to choose between MySQL ON
     * DUPLICATE KEY syntax and SQLite ON CONFLICT syntax.
     */
    private boolean mysql;
    /**
     * Highest migration version reported by SqlMigrationRunner during startup; it is only
     * informational afterwards.
     */
    private int schemaVersion;

    /**
     * Cleared by shutdown and read from caller threads, which is why it is volatile. Once false,
     * the save methods that check it return a failed future instead of queueing work.
     */
    private volatile boolean accepting = true;
    public StorageService(P_Ilhas plugin) {
        this.plugin = plugin;
        // The configured confirmation timeout is clamped to 2..60 seconds. For example, 0 becomes
        // 2, 90 becomes 60, and a missing key gives 15. The same Duration is handed to all three
        // executors.
        int timeoutSeconds = Math.max(2, Math.min(60, plugin.getConfig().getInt("performance.database-confirmation-timeout-seconds", 15)));
        Duration timeout = Duration.ofSeconds(timeoutSeconds);
        // Each domain gets its own thread name and queue capacity, so a backlog in market or
        // history work cannot fill the island queue. The defaults are 2048, 1024 and 256 when the
        // configuration has no value.
        islandExecutor = new BoundedDomainExecutor("P_Ilhas-DB-Ilhas", boundedQueue("islands", 2048), timeout);
        marketExecutor = new BoundedDomainExecutor("P_Ilhas-DB-Mercado", boundedQueue("market", 1024), timeout);
        historyExecutor = new BoundedDomainExecutor("P_Ilhas-DB-Historico", boundedQueue("history", 256), timeout);
    }

    /**
     * Initialization is pushed onto the island executor, because connection() refuses any thread
     * outside the persistence executors. The confirmed call makes plugin startup wait for the
     * schema to be ready.
     */
    public void init() {
        callIslandConfirmed(() -> {
            initializeDatabase();
            return null;
        });
    }

    /**
     * Chooses the backend and builds the JDBC URL, then runs the backup, base-table creation and
     * migrations in that order. A backup failure therefore stops startup before any schema change
     * touches the file.
     */
    private void initializeDatabase() {
        YamlConfiguration cfg = plugin.getConfigService().get("storage.yml");
        // Any value other than MYSQL, including a typo or an empty string, falls back to SQLite.
        String type = cfg.getString("storage.type", "SQLITE").toUpperCase(Locale.ROOT);
        mysql = type.equals("MYSQL");
        if (mysql) {
            String host = cfg.getString("mysql.host", "localhost");
            int port = cfg.getInt("mysql.port", 3306);
            String database = cfg.getString("mysql.database", "pilhas");
            username = cfg.getString("mysql.username", "root");
            password = cfg.getString("mysql.password", "");
            boolean ssl = cfg.getBoolean("mysql.use_ssl", false);
            // The URL carries the SSL flag and UTF-8 encoding as query parameters. Username and
            // password stay in fields so that setupMysqlPool can pass them to Hikari.
            jdbcUrl = "jdbc:mysql://" + host + ":" + port + "/" + database + "?useSSL=" + ssl + "&allowPublicKeyRetrieval=true&characterEncoding=utf8";
            setupMysqlPool(cfg);
        } else {
            // The SQLite file lives in the plugin data folder; the backup step below refers to the
            // same path.
            File db = new File(plugin.getDataFolder(), "database.db");
            jdbcUrl = "jdbc:sqlite:" + db.getAbsolutePath();
            username = null;
            password = null;
        }
        // The backup must precede createTables and runMigrations so that the copy reflects the
        // schema before any ALTER or CREATE from this startup.
        backupSqliteBeforeMigration();
        createTables();
        runMigrations();
    }

    /**
     * Copies the SQLite file into backups/database before migrations run. It does nothing for
     * MySQL, when maintenance.database.backup_before_migration is false, or when the file is
     * missing or empty, which is the case for a first start.
     */
    private void backupSqliteBeforeMigration() {
        if (mysql || !plugin.getConfig().getBoolean("maintenance.database.backup_before_migration", true)) return;
        File database = new File(plugin.getDataFolder(), "database.db");
        if (!database.isFile() || database.length() == 0L) return;
        File directory = new File(plugin.getDataFolder(), "backups/database");
        try {
            Files.createDirectories(directory.toPath());
            // The millisecond timestamp in the name keeps backups from successive starts apart
            // instead of overwriting one file.
            File target = new File(directory, "database-pre-migration-" + System.currentTimeMillis() + ".db");
            Files.copy(database.toPath(), target.toPath(), StandardCopyOption.COPY_ATTRIBUTES);
            plugin.getLogger().info("Backup SQLite criado antes das migracoes: " + target.getName());
        } catch (Exception exception) {
            // Turning the I/O failure into an unchecked exception aborts initializeDatabase, so
            // migrations never run without the requested backup.
            throw new IllegalStateException("Nao foi possivel criar o backup SQLite antes da migracao.", exception);
        }
    }

    /**
     * Declares the versioned migrations and applies them, then performs idempotent column, data
     * and index fixes that run on every start regardless of version.
     */
    private void runMigrations() {
        // Auto-increment primary key syntax differs between the engines, so market_orders and
        // market_transactions get a per-backend id definition.
        String marketAutoId = mysql ? "BIGINT AUTO_INCREMENT PRIMARY KEY" : "INTEGER PRIMARY KEY AUTOINCREMENT";
        // Version numbers must stay unique and increasing. Entries with an empty statement list
        // only record their version. CREATE TABLE IF NOT EXISTS lets migrations 4 and 10 succeed
        // even though createTables already builds island_dimension_scores,
        // player_ability_preferences and island_progression_state.
        List<SqlMigrationRunner.Migration> migrations = List.of(
                new SqlMigrationRunner.Migration(1, "baseline-1.4.0", List.of()),
                new SqlMigrationRunner.Migration(2, "journal-de-operacoes", List.of(
                        "CREATE TABLE IF NOT EXISTS plugin_operations (" +
                                "operation_id VARCHAR(36) PRIMARY KEY, " +
                                "island_id VARCHAR(36), " +
                                "actor_uuid VARCHAR(36), " +
                                "operation_type VARCHAR(32), " +
                                "phase VARCHAR(64), " +
                                "state VARCHAR(16), " +
                                "details VARCHAR(2048), " +
                                "created_at BIGINT, " +
                                "updated_at BIGINT" +
                                ")"
                )),
                new SqlMigrationRunner.Migration(3, "feedback-beta-controlado", List.of(
                        "CREATE TABLE IF NOT EXISTS beta_feedback (" +
                                "feedback_id VARCHAR(36) PRIMARY KEY, " +
                                "player_uuid VARCHAR(36), " +
                                "player_name VARCHAR(32), " +
                                "island_id VARCHAR(36), " +
                                "message VARCHAR(2000), " +
                                "context VARCHAR(2048), " +
                                "status VARCHAR(16), " +
                                "created_at BIGINT" +
                                ")"
                )),
                new SqlMigrationRunner.Migration(4, "pontuacao-blocos-por-dimensao", List.of(
                        "CREATE TABLE IF NOT EXISTS island_dimension_scores (" +
                                "island_id VARCHAR(36), " +
                                "dimension VARCHAR(16), " +
                                "score BIGINT, " +
                                "updated_at BIGINT, " +
                                "PRIMARY KEY(island_id, dimension)" +
                                ")"
                )),
                new SqlMigrationRunner.Migration(5, "mercado-entre-ilhas", List.of(
                        "CREATE TABLE IF NOT EXISTS market_accounts (" +
                                "player_uuid VARCHAR(36) PRIMARY KEY, " +
                                "reputation INT DEFAULT 0, " +
                                "debt DOUBLE DEFAULT 0, " +
                                "completed_sales INT DEFAULT 0, " +
                                "completed_purchases INT DEFAULT 0, " +
                                "defaults_count INT DEFAULT 0, " +
                                "updated_at BIGINT" +
                                ")",
                        "CREATE TABLE IF NOT EXISTS market_chests (" +
                                "island_id VARCHAR(36) PRIMARY KEY, " +
                                "linked_by VARCHAR(36), " +
                                "world VARCHAR(128), " +
                                "x INT, " +
                                "y INT, " +
                                "z INT, " +
                                "updated_at BIGINT" +
                                ")",
                        "CREATE TABLE IF NOT EXISTS market_orders (" +
                                "id " + marketAutoId + ", " +
                                "buyer_uuid VARCHAR(36), " +
                                "buyer_island_id VARCHAR(36), " +
                                "buyer_name VARCHAR(64), " +
                                "seller_uuid VARCHAR(36), " +
                                "seller_island_id VARCHAR(36), " +
                                "seller_name VARCHAR(64), " +
                                "item_data TEXT, " +
                                "item_label VARCHAR(255), " +
                                "amount INT, " +
                                "collected INT DEFAULT 0, " +
                                "delivered INT DEFAULT 0, " +
                                "returned INT DEFAULT 0, " +
                                "total_price DOUBLE, " +
                                "status VARCHAR(16), " +
                                "created_at BIGINT, " +
                                "updated_at BIGINT, " +
                                "completed_at BIGINT DEFAULT 0" +
                                ")",
                        "CREATE TABLE IF NOT EXISTS market_transactions (" +
                                "id " + marketAutoId + ", " +
                                "order_id BIGINT UNIQUE, " +
                                "buyer_uuid VARCHAR(36), " +
                                "seller_uuid VARCHAR(36), " +
                                "total_amount DOUBLE, " +
                                "withdrawn_amount DOUBLE, " +
                                "debt_created DOUBLE, " +
                                "status VARCHAR(16), " +
                                "created_at BIGINT" +
                                ")"
                )),
                new SqlMigrationRunner.Migration(6, "entrega-fracionada-pos-coleta", List.of()),
                new SqlMigrationRunner.Migration(7, "devolucao-fracionada-de-custodia", List.of()),
                new SqlMigrationRunner.Migration(8, "temporadas-em-sql", List.of(
                        "CREATE TABLE IF NOT EXISTS season_progress (" +
                                "island_id VARCHAR(36) PRIMARY KEY, " +
                                "points BIGINT NOT NULL, " +
                                "categories TEXT, " +
                                "placements MEDIUMTEXT, " +
                                "updated_at BIGINT" +
                                ")",
                        "CREATE TABLE IF NOT EXISTS season_trophies (" +
                                "island_id VARCHAR(36), " +
                                "trophy_key VARCHAR(255), " +
                                "trophy_data TEXT, " +
                                "awarded_at BIGINT, " +
                                "PRIMARY KEY(island_id, trophy_key)" +
                                ")",
                        "CREATE TABLE IF NOT EXISTS season_history (" +
                                "history_key VARCHAR(255) PRIMARY KEY, " +
                                "history_type VARCHAR(16), " +
                                "history_data MEDIUMTEXT, " +
                                "ended_at BIGINT" +
                                ")",
                        "CREATE TABLE IF NOT EXISTS season_reward_operations (" +
                                "operation_id VARCHAR(255) PRIMARY KEY, " +
                                "operation_data MEDIUMTEXT, " +
                                "updated_at BIGINT" +
                                ")",
                        "CREATE TABLE IF NOT EXISTS season_runtime (" +
                                "runtime_key VARCHAR(64) PRIMARY KEY, " +
                                "runtime_data MEDIUMTEXT, " +
                                "updated_at BIGINT" +
                                ")"
                )),
                new SqlMigrationRunner.Migration(9, "operacoes-financeiras-recuperaveis", List.of(
                "CREATE TABLE IF NOT EXISTS financial_operations (" +
                "operation_id VARCHAR(36) PRIMARY KEY, " +
                "island_id VARCHAR(36), " +
                "actor_uuid VARCHAR(36), " +
                "operation_type VARCHAR(32), " +
                "amount DOUBLE, " +
                "balance_before DOUBLE, " +
                "balance_after DOUBLE, " +
                "state VARCHAR(32), " +
                "details VARCHAR(1024), " +
                "created_at BIGINT, " +
                "updated_at BIGINT" +
                ")"
                )),
                new SqlMigrationRunner.Migration(10, "habilidades-e-progressao-continua", List.of(
                "CREATE TABLE IF NOT EXISTS player_ability_preferences (" +
                "player_uuid VARCHAR(36), " +
                "ability_id VARCHAR(64), " +
                "enabled TINYINT, " +
                "updated_at BIGINT, " +
                "PRIMARY KEY(player_uuid, ability_id)" +
                ")",
                "CREATE TABLE IF NOT EXISTS island_progression_state (" +
                "island_id VARCHAR(36), " +
                "state_key VARCHAR(128), " +
                "period_key VARCHAR(32), " +
                "progress BIGINT, " +
                "awarded BIGINT, " +
                "updated_at BIGINT, " +
                "PRIMARY KEY(island_id, state_key)" +
                ")"
                ))
        );
        // One connection serves the migration runner and the follow-up fixes. Whether the runner
        // wraps its work in transactions is decided inside SqlMigrationRunner.
        try (Connection con = connection()) {
            schemaVersion = SqlMigrationRunner.migrate(con, migrations, System.currentTimeMillis());
            // These columns are checked again after migrations because a market_orders table built
            // before they existed would not gain them from CREATE TABLE IF NOT EXISTS.
            ensureColumn(con, "market_orders", "delivered", "INT DEFAULT 0");
            ensureColumn(con, "market_orders", "returned", "INT DEFAULT 0");
            try (Statement normalize = con.createStatement()) {
                // Forces completed orders to count their full amount as delivered. For example, a
                // COMPLETED order with amount 64 and delivered 10 ends with delivered 64, while
                // orders in other states keep their partial counts.
                normalize.executeUpdate("UPDATE market_orders SET delivered=amount WHERE status='COMPLETED' AND delivered<amount");
            }
            // ensureIndex skips names that already exist, so these index creations are safe to
            // repeat on every start.
            ensureIndex(con, "market_orders", "idx_market_orders_status", "status");
            ensureIndex(con, "market_orders", "idx_market_orders_buyer", "buyer_uuid");
            ensureIndex(con, "market_orders", "idx_market_orders_seller", "seller_uuid");
            ensureIndex(con, "market_chests", "idx_market_chests_location", "world,x,y,z");
                ensureIndex(con, "financial_operations", "idx_financial_operations_state", "state");
            plugin.getLogger().info("Schema do banco atualizado para a versao " + schemaVersion + ".");
        } catch (SQLException exception) {
            plugin.getLogger().log(Level.SEVERE, "Falha ao executar migracoes versionadas do banco", exception);
            // Migration failure is fatal: the exception propagates out of the confirmed init call
            // and plugin startup does not continue with a half-migrated schema.
            throw new IllegalStateException("Nao foi possivel migrar o banco de dados do P_Ilhas.", exception);
        }
    }

    public int getSchemaVersion() {
        return schemaVersion;
    }

    public String getDatabaseType() {
        // Reports the backend chosen at init from the mysql flag.
        return mysql ? "MYSQL" : "SQLITE";
    }

    /**
     * Abre uma conexao JDBC; so e permitido nas threads dos executores
     * persistentes.
     */
    public Connection openConnection() throws SQLException {
        if (!isPersistenceThread()) {
            throw new SQLException("JDBC fora dos executores persistentes do P_Ilhas.");
        }
        // The caller owns the returned connection and must close it. For MySQL this returns it to
        // the pool; for SQLite it closes the file handle.
        return connection();
    }

    public ExecutorService executor() {
        // Raw executor of the island domain. Tasks run here pass isPersistenceThread, which the
        // supplyAsync-based write methods rely on.
        return islandExecutor.executor();
    }

    public ExecutorService marketExecutor() {
        return marketExecutor.executor();
    }

    public ExecutorService historyExecutor() {
        return historyExecutor.executor();
    }

    public <T> CompletableFuture<T> submitIsland(Callable<T> task) {
        // Returns at once with a future; unlike the confirmed variants below, the caller does not
        // wait for the task.
        return islandExecutor.submit(task);
    }

    public <T> CompletableFuture<T> submitMarket(Callable<T> task) {
        return marketExecutor.submit(task);
    }

    public <T> CompletableFuture<T> submitHistory(Callable<T> task) {
        return historyExecutor.submit(task);
    }

    public <T> T callIslandConfirmed(Callable<T> task) {
        // Blocks the caller until the island executor has run the task, and returns its result.
        // The confirmation timeout given to the executor in the constructor bounds this wait.
        return islandExecutor.callConfirmed(task);
    }

    public <T> T callMarketConfirmed(Callable<T> task) {
        return marketExecutor.callConfirmed(task);
    }

    public <T> T callHistoryConfirmed(Callable<T> task) {
        return historyExecutor.callConfirmed(task);
    }

    public boolean isPersistenceThread() {
        // True on any thread owned by one of the three executors; this is the same test
        // connection() applies before opening JDBC.
        return islandExecutor.ownsCurrentThread()
                || marketExecutor.ownsCurrentThread()
                || historyExecutor.ownsCurrentThread();
    }

    public boolean isMarketThread() {
        // Lets market code check that it already runs on the market executor, so it can avoid
        // re-dispatching.
        return marketExecutor.ownsCurrentThread();
    }

    public boolean isHistoryThread() {
        return historyExecutor.ownsCurrentThread();
    }

    /**
     * Reads performance.database-queues.<domain> and clamps it to 8..65536. For example, 3 becomes
     * 8, 100000 becomes 65536 (1 << 16), and a missing key yields the fallback.
     */
    private int boundedQueue(String domain, int fallback) {
        return Math.max(8, Math.min(1 << 16, plugin.getConfig().getInt(
                "performance.database-queues." + domain, fallback)));
    }

    /** Health check leve do banco. */
    public boolean ping() {
        // When called from another thread, the method re-submits itself through the confirmed
        // island call. The recursive call then passes this check and runs the query.
        if (!islandExecutor.ownsCurrentThread()) return callIslandConfirmed(this::ping);
        try (Connection con = connection();
             Statement statement = con.createStatement();
             ResultSet result = statement.executeQuery("SELECT 1")) {
            // Healthy means SELECT 1 returned a row; any SQL failure, including being unable to
            // connect, reports false instead of throwing.
            return result.next();
        } catch (SQLException exception) {
            return false;
        }
    }

    /** Registra o inicio de uma operacao em uma transacao independente. */
    public boolean insertOperationRecord(OperationRecord record) {
        // Re-dispatches onto the island executor so the journal insert is ordered with island
        // saves on the same executor.
        if (!islandExecutor.ownsCurrentThread()) {
            return callIslandConfirmed(() -> insertOperationRecord(record));
        }
        String sql = "INSERT INTO plugin_operations(operation_id, island_id, actor_uuid, operation_type, phase, state, details, created_at, updated_at) VALUES(?,?,?,?,?,?,?,?,?)";
        try (Connection con = connection(); PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, record.operationId().toString());
            ps.setString(2, record.islandId().toString());
            // A missing actor is stored as SQL NULL; loadOperations maps NULL or blank back to a
            // null actor.
            if (record.actorId() == null) ps.setNull(3, Types.VARCHAR);
            else ps.setString(3, record.actorId().toString());
            ps.setString(4, record.type());
            ps.setString(5, record.phase());
            ps.setString(6, record.state().name());
            ps.setString(7, record.details());
            ps.setLong(8, record.createdAt());
            ps.setLong(9, record.updatedAt());
            // Success means exactly one row was inserted. A duplicate operation id raises
            // SQLException, which is logged and reported as false.
            return ps.executeUpdate() == 1;
        } catch (SQLException exception) {
            plugin.getLogger().log(Level.SEVERE, "Falha ao iniciar journal de operacao", exception);
            return false;
        }
    }

    public CompletableFuture<Boolean> insertOperationRecordAsync(OperationRecord record) {
        // Runs directly on the island executor thread, so the ownership check inside
        // insertOperationRecord passes and no second hop happens.
        return CompletableFuture.supplyAsync(() -> insertOperationRecord(record), islandExecutor.executor());
    }

    /** Atualiza apenas uma operacao ainda marcada como RUNNING. */
    public boolean updateOperationRecord(UUID operationId, String phase, String details) {
        if (!islandExecutor.ownsCurrentThread()) {
            return callIslandConfirmed(() -> updateOperationRecord(operationId, phase, details));
        }
        // The state='RUNNING' filter makes this a no-op for finished or unknown operations, and
        // the method then returns false because no row changed.
        try (Connection con = connection();
             PreparedStatement ps = con.prepareStatement(
                     "UPDATE plugin_operations SET phase=?, details=?, updated_at=? WHERE operation_id=? AND state='RUNNING'")) {
            ps.setString(1, phase);
            ps.setString(2, details);
            ps.setLong(3, System.currentTimeMillis());
            ps.setString(4, operationId.toString());
            return ps.executeUpdate() == 1;
        } catch (SQLException exception) {
            plugin.getLogger().log(Level.SEVERE, "Falha ao atualizar journal de operacao", exception);
            return false;
        }
    }

    public CompletableFuture<Boolean> updateOperationRecordAsync(UUID operationId, String phase, String details) {
        return CompletableFuture.supplyAsync(() -> updateOperationRecord(operationId, phase, details),
                islandExecutor.executor());
    }

    public boolean finishOperationRecord(UUID operationId, OperationState state, String phase, String details) {
        if (!islandExecutor.ownsCurrentThread()) {
            return callIslandConfirmed(() -> finishOperationRecord(operationId, state, phase, details));
        }
        // Writing the final state and filtering on RUNNING means the first finish wins. Later
        // updates or finishes for the same id match zero rows and return false.
        try (Connection con = connection();
             PreparedStatement ps = con.prepareStatement(
                     "UPDATE plugin_operations SET phase=?, state=?, details=?, updated_at=? WHERE operation_id=? AND state='RUNNING'")) {
            ps.setString(1, phase);
            ps.setString(2, state.name());
            ps.setString(3, details);
            ps.setLong(4, System.currentTimeMillis());
            ps.setString(5, operationId.toString());
            return ps.executeUpdate() == 1;
        } catch (SQLException exception) {
            plugin.getLogger().log(Level.SEVERE, "Falha ao finalizar journal de operacao", exception);
            return false;
        }
    }

    public CompletableFuture<Boolean> finishOperationRecordAsync(
            UUID operationId, OperationState state, String phase, String details) {
        // Like the other async journal methods, this runs the synchronous body directly on the
        // island executor.
        return CompletableFuture.supplyAsync(() -> finishOperationRecord(operationId, state, phase, details),
                islandExecutor.executor());
    }

    /** Operacoes ainda marcadas como RUNNING. */
    public List<OperationRecord> loadOpenOperations() {
        // Reads go through the history executor, oldest first, and are capped at 1000 rows.
        return callHistoryConfirmed(() -> loadOperations("WHERE state='RUNNING' ORDER BY created_at ASC", 1000));
    }

    public List<OperationRecord> loadRecentOperations(int limit) {
        // The limit is clamped to 1..100. For example, 0 becomes 1 and 500 becomes 100.
        return callHistoryConfirmed(() -> loadOperations(
                "ORDER BY created_at DESC", Math.max(1, Math.min(100, limit))));
    }

    /**
     * Builds records from plugin_operations with a caller-supplied WHERE/ORDER suffix. Both
     * callers pass fixed SQL text and a clamped integer, because the two values are concatenated
     * into the statement.
     */
    private List<OperationRecord> loadOperations(String suffix, int limit) {
        List<OperationRecord> records = new ArrayList<>();
        String sql = "SELECT * FROM plugin_operations " + suffix + " LIMIT " + limit;
        try (Connection con = connection(); Statement statement = con.createStatement();
             ResultSet rs = statement.executeQuery(sql)) {
            while (rs.next()) {
                String actor = rs.getString("actor_uuid");
                // A NULL or blank actor_uuid becomes a null actor, the reverse of how
                // insertOperationRecord stores a missing actor.
                records.add(new OperationRecord(
                        UUID.fromString(rs.getString("operation_id")),
                        UUID.fromString(rs.getString("island_id")),
                        actor == null || actor.isBlank() ? null : UUID.fromString(actor),
                        rs.getString("operation_type"),
                        rs.getString("phase"),
                        OperationState.valueOf(rs.getString("state")),
                        rs.getString("details"),
                        rs.getLong("created_at"),
                        rs.getLong("updated_at")
                ));
            }
        } catch (SQLException | IllegalArgumentException exception) {
            // The catch sits outside the loop, so a bad UUID or unknown state stops reading at
            // that row. The rows parsed before it are still returned.
            plugin.getLogger().log(Level.SEVERE, "Falha ao consultar journal de operacoes", exception);
        }
        return records;
    }

    public boolean insertFeedback(String feedbackId, UUID playerId, String playerName, UUID islandId, String message, String context) {
        // Feedback lives in the history domain, so the insert re-dispatches to the history
        // executor rather than the island one.
        if (!historyExecutor.ownsCurrentThread()) return callHistoryConfirmed(() -> insertFeedback(feedbackId, playerId, playerName, islandId, message, context));
        try (Connection con = connection(); PreparedStatement ps = con.prepareStatement(
                "INSERT INTO beta_feedback(feedback_id, player_uuid, player_name, island_id, message, context, status, created_at) VALUES(?,?,?,?,?,?,?,?)")) {
            ps.setString(1, feedbackId);
            ps.setString(2, playerId.toString());
            ps.setString(3, playerName);
            // Feedback not tied to an island stores SQL NULL in island_id.
            if (islandId == null) ps.setNull(4, Types.VARCHAR); else ps.setString(4, islandId.toString());
            ps.setString(5, message);
            ps.setString(6, context);
            // New feedback always starts as OPEN, which is the status countOpenFeedback counts.
            ps.setString(7, "OPEN");
            ps.setLong(8, System.currentTimeMillis());
            return ps.executeUpdate() == 1;
        } catch (SQLException exception) {
            plugin.getLogger().log(Level.SEVERE, "Falha ao registrar feedback beta", exception);
            return false;
        }
    }

    public int countOpenFeedback() {
        if (!historyExecutor.ownsCurrentThread()) return callHistoryConfirmed(this::countOpenFeedback);
        try (Connection con = connection(); Statement statement = con.createStatement();
             ResultSet rs = statement.executeQuery("SELECT COUNT(*) FROM beta_feedback WHERE status='OPEN'")) {
            return rs.next() ? rs.getInt(1) : 0;
        } catch (SQLException exception) {
            // -1 signals a query failure, which keeps it distinct from a real count of zero.
            return -1;
        }
    }

    /**
     * Builds the Hikari pool with floors on each setting. For example, maximum_pool_size 1 becomes
     * 2, minimum_idle 0 becomes 1, and connection_timeout_ms 1000 becomes 5000. The idle timeout
     * is at least 30000 ms and the max lifetime at least 60000 ms.
     */
    private void setupMysqlPool(YamlConfiguration cfg) {
        HikariConfig config = new HikariConfig();
        config.setJdbcUrl(jdbcUrl);
        config.setUsername(username);
        config.setPassword(password);
        config.setMaximumPoolSize(Math.max(2, cfg.getInt("mysql.pool.maximum_pool_size", 10)));
        config.setMinimumIdle(Math.max(1, cfg.getInt("mysql.pool.minimum_idle", 2)));
        config.setConnectionTimeout(Math.max(5000L, cfg.getLong("mysql.pool.connection_timeout_ms", 10000L)));
        config.setIdleTimeout(Math.max(30000L, cfg.getLong("mysql.pool.idle_timeout_ms", 60000L)));
        config.setMaxLifetime(Math.max(60000L, cfg.getLong("mysql.pool.max_lifetime_ms", 1800000L)));
        config.setPoolName("P_Ilhas-Hikari");
        hikari = new HikariDataSource(config);
    }

    /**
     * Single gate for all JDBC in this class: it refuses threads outside the three executors, then
     * returns a pooled MySQL connection or a new SQLite connection.
     */
    private Connection connection() throws SQLException {
        if (!isPersistenceThread()) {
            throw new SQLException("Tentativa de JDBC fora dos executores limitados de ilhas, mercado ou historico.");
        }
        if (mysql) return hikari.getConnection();
        Connection connection = DriverManager.getConnection(jdbcUrl);
        try (Statement statement = connection.createStatement()) {
            // WAL lets readers proceed during a write, and busy_timeout makes a locked database
            // wait up to 5000 ms instead of failing at once.
            statement.execute("PRAGMA journal_mode=WAL");
            statement.execute("PRAGMA synchronous=NORMAL");
            statement.execute("PRAGMA busy_timeout=5000");
        } catch (SQLException exception) {
            try {
                connection.close();
            } catch (SQLException closeFailure) {
                exception.addSuppressed(closeFailure);
            }
            throw exception;
        }
        return connection;
    }

    /**
     * Creates every base table with IF NOT EXISTS, then adds columns that older databases lack. It
     * runs before the migrations, which therefore may find some of their tables already present.
     */
    private void createTables() {
        try (Connection con = connection(); Statement st = con.createStatement()) {
            st.executeUpdate("CREATE TABLE IF NOT EXISTS islands (" +
                    "id VARCHAR(36) PRIMARY KEY, owner VARCHAR(36), owner_name VARCHAR(32), name VARCHAR(64), world VARCHAR(64), " +
                    "center_x DOUBLE, center_y DOUBLE, center_z DOUBLE, home_x DOUBLE, home_y DOUBLE, home_z DOUBLE, home_yaw FLOAT, home_pitch FLOAT, border_size INT, " +
                    "level INT, xp BIGINT, bank DOUBLE, public_island TINYINT, selected_border VARCHAR(64), schematic_id VARCHAR(64), grid_index BIGINT, created_at BIGINT, status VARCHAR(16), welcome_message VARCHAR(255), icon_material VARCHAR(64), locked TINYINT)");
            st.executeUpdate("CREATE TABLE IF NOT EXISTS island_members (island_id VARCHAR(36), uuid VARCHAR(36), name VARCHAR(32), role VARCHAR(32), PRIMARY KEY(island_id, uuid))");
            st.executeUpdate("CREATE TABLE IF NOT EXISTS island_upgrades (island_id VARCHAR(36), upgrade_id VARCHAR(64), level INT, PRIMARY KEY(island_id, upgrade_id))");
            st.executeUpdate("CREATE TABLE IF NOT EXISTS island_missions (island_id VARCHAR(36), mission_id VARCHAR(64), progress BIGINT, completed TINYINT, PRIMARY KEY(island_id, mission_id))");
            st.executeUpdate("CREATE TABLE IF NOT EXISTS island_player_missions (island_id VARCHAR(36), player_uuid VARCHAR(36), mission_id VARCHAR(64), progress BIGINT, completed TINYINT, PRIMARY KEY(island_id, player_uuid, mission_id))");
            st.executeUpdate("CREATE TABLE IF NOT EXISTS island_mission_positions (island_id VARCHAR(36), player_uuid VARCHAR(36), mission_id VARCHAR(64), position_key VARCHAR(128), PRIMARY KEY(island_id, player_uuid, mission_id, position_key))");
            st.executeUpdate("CREATE TABLE IF NOT EXISTS island_settings (island_id VARCHAR(36), setting_id VARCHAR(64), value TINYINT, PRIMARY KEY(island_id, setting_id))");
            st.executeUpdate("CREATE TABLE IF NOT EXISTS island_warps (island_id VARCHAR(36), warp_id VARCHAR(64), world VARCHAR(64), x DOUBLE, y DOUBLE, z DOUBLE, yaw FLOAT, pitch FLOAT, PRIMARY KEY(island_id, warp_id))");
            // The bank ledger uses an engine-specific auto-increment id, which
            // loadBankTransactions returns as the transaction id.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS island_bank_transactions (id " + (mysql ? "BIGINT AUTO_INCREMENT PRIMARY KEY" : "INTEGER PRIMARY KEY AUTOINCREMENT") + ", island_id VARCHAR(36), actor VARCHAR(36), type VARCHAR(32), amount DOUBLE, tax DOUBLE DEFAULT 0, balance_before DOUBLE DEFAULT 0, balance_after DOUBLE DEFAULT 0, created_at BIGINT, description VARCHAR(255))");
            st.executeUpdate("CREATE TABLE IF NOT EXISTS island_role_permissions (island_id VARCHAR(36), role VARCHAR(32), permission VARCHAR(64), value TINYINT, PRIMARY KEY(island_id, role, permission))");
            st.executeUpdate("CREATE TABLE IF NOT EXISTS island_bank_state (island_id VARCHAR(36) PRIMARY KEY, last_yield_at BIGINT, total_yield DOUBLE, total_tax DOUBLE, last_balance_snapshot DOUBLE)");
            st.executeUpdate("CREATE TABLE IF NOT EXISTS island_reset_data (island_id VARCHAR(36) PRIMARY KEY, resets_used INT, reset_limit_override INT, last_reset_at BIGINT)");
            st.executeUpdate("CREATE TABLE IF NOT EXISTS island_visit_warp (island_id VARCHAR(36) PRIMARY KEY, enabled TINYINT, world VARCHAR(64), x DOUBLE, y DOUBLE, z DOUBLE, yaw FLOAT, pitch FLOAT, sign_world VARCHAR(64), sign_x DOUBLE, sign_y DOUBLE, sign_z DOUBLE, created_at BIGINT)");
            st.executeUpdate("CREATE TABLE IF NOT EXISTS island_dimensions (island_id VARCHAR(36), dimension VARCHAR(16), world VARCHAR(64), home_x DOUBLE, home_y DOUBLE, home_z DOUBLE, home_yaw FLOAT, home_pitch FLOAT, biome_id VARCHAR(64), schematic_id VARCHAR(64), generated TINYINT, unlocked TINYINT, created_at BIGINT, updated_at BIGINT, PRIMARY KEY(island_id, dimension))");
            st.executeUpdate("CREATE TABLE IF NOT EXISTS island_dimension_scores (island_id VARCHAR(36), dimension VARCHAR(16), score BIGINT, updated_at BIGINT, PRIMARY KEY(island_id, dimension))");
            st.executeUpdate("CREATE TABLE IF NOT EXISTS placed_blocks (island_id VARCHAR(36), block_key VARCHAR(128), created_at BIGINT, PRIMARY KEY(island_id, block_key))");
            st.executeUpdate("CREATE TABLE IF NOT EXISTS generated_blocks (island_id VARCHAR(36), block_key VARCHAR(128), created_at BIGINT, PRIMARY KEY(island_id, block_key))");
            st.executeUpdate("CREATE TABLE IF NOT EXISTS top_cache (type VARCHAR(32), position INT, island_id VARCHAR(36), value DOUBLE, owner_name VARCHAR(32), island_name VARCHAR(64), PRIMARY KEY(type, position))");
            st.executeUpdate("CREATE TABLE IF NOT EXISTS island_reputation_votes (" +
                    "island_id VARCHAR(36), voter_uuid VARCHAR(36), category_id VARCHAR(64), " +
                    "vote_value TINYINT, updated_at BIGINT, PRIMARY KEY(island_id, voter_uuid, category_id)" +
                    ")");
            st.executeUpdate("CREATE TABLE IF NOT EXISTS player_ability_preferences (" +
                    "player_uuid VARCHAR(36), ability_id VARCHAR(64), enabled TINYINT, updated_at BIGINT, " +
                    "PRIMARY KEY(player_uuid, ability_id)" +
                    ")");
            st.executeUpdate("CREATE TABLE IF NOT EXISTS island_progression_state (" +
                    "island_id VARCHAR(36), state_key VARCHAR(128), period_key VARCHAR(32), " +
                    "progress BIGINT, awarded BIGINT, updated_at BIGINT, " +
                    "PRIMARY KEY(island_id, state_key)" +
                    ")");
            st.executeUpdate("CREATE TABLE IF NOT EXISTS island_pets (island_id VARCHAR(36) PRIMARY KEY, data TEXT, updated_at BIGINT)");
            // The reputation indexes support the per-island delete and voter lookups; ensureIndex
            // makes them idempotent.
            ensureIndex(con, "island_reputation_votes", "idx_reputation_island", "island_id");
            ensureIndex(con, "island_reputation_votes", "idx_reputation_voter", "voter_uuid");
            // The meta table holds key/value counters such as the grid index reserved by
            // nextGridIndex.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS meta (meta_key VARCHAR(64) PRIMARY KEY, meta_value VARCHAR(255))");

            // These ALTERs upgrade islands and bank tables created before the columns existed. On
            // fresh databases the CREATE above already has them and ensureColumn skips them.
            ensureColumn(con, "islands", "schematic_id", "VARCHAR(64)");
            ensureColumn(con, "islands", "status", "VARCHAR(16)");
            ensureColumn(con, "islands", "welcome_message", "VARCHAR(255)");
            ensureColumn(con, "islands", "icon_material", "VARCHAR(64)");
            ensureColumn(con, "islands", "locked", "TINYINT DEFAULT 0");
            ensureColumn(con, "island_bank_transactions", "tax", "DOUBLE DEFAULT 0");
            ensureColumn(con, "island_bank_transactions", "balance_before", "DOUBLE DEFAULT 0");
            ensureColumn(con, "island_bank_transactions", "balance_after", "DOUBLE DEFAULT 0");
            ensureColumn(con, "island_bank_transactions", "description", "VARCHAR(255)");
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Falha ao criar tabelas do banco", e);
            // Table creation failure is fatal for startup, like migration failure.
            throw new IllegalStateException("Nao foi possivel inicializar o banco de dados do P_Ilhas.", e);
        }
    }

    /**
     * Looks the column up through JDBC metadata and issues ALTER TABLE ADD COLUMN only when none
     * is reported. Table and column names are concatenated, so callers pass fixed identifiers.
     */
    private void ensureColumn(Connection connection, String table, String column, String definition) throws SQLException {
        try (ResultSet columns = connection.getMetaData().getColumns(null, null, table, column)) {
            if (columns.next()) return;
        }
        try (Statement statement = connection.createStatement()) {
            statement.executeUpdate("ALTER TABLE " + table + " ADD COLUMN " + column + " " + definition);
        }
    }

    /**
     * Scans every index of the table and compares names case-insensitively. It creates the index
     * only when no name matches, regardless of which columns an existing index covers.
     */
    private void ensureIndex(Connection connection, String table, String indexName, String column) throws SQLException {
        try (ResultSet indexes = connection.getMetaData().getIndexInfo(null, null, table, false, false)) {
            while (indexes.next()) {
                String existing = indexes.getString("INDEX_NAME");
                if (existing != null && existing.equalsIgnoreCase(indexName)) return;
            }
        }
        try (Statement statement = connection.createStatement()) {
            statement.executeUpdate("CREATE INDEX " + indexName + " ON " + table + "(" + column + ")");
        }
    }

    public Map<UUID, Map<String, Boolean>> loadAbilityPreferences() {
        if (!islandExecutor.ownsCurrentThread()) {
            // Loading happens on the island executor through a confirmed call, so callers get a
            // complete map or an exception.
            return callIslandConfirmed(this::loadAbilityPreferences);
        }
        Map<UUID, Map<String, Boolean>> result = new HashMap<>();
        try (Connection con = connection();
             Statement st = con.createStatement();
             ResultSet rs = st.executeQuery("SELECT player_uuid, ability_id, enabled FROM player_ability_preferences")) {
            while (rs.next()) {
                String rawPlayerId = rs.getString("player_uuid");
                String abilityId = rs.getString("ability_id");
                try {
                    UUID playerId = UUID.fromString(rawPlayerId);
                    if (abilityId == null || abilityId.isBlank()) {
                        plugin.getLogger().warning("Preferencia de habilidade sem ID foi ignorada para " + rawPlayerId + ".");
                        continue;
                    }
                    // Ability ids are lower-cased, matching how saveAbilityPreference writes them,
                    // so lookups are case-insensitive. Only a stored 1 counts as enabled.
                    result.computeIfAbsent(playerId, ignored -> new HashMap<>())
                            .put(abilityId.toLowerCase(Locale.ROOT), rs.getInt("enabled") == 1);
                } catch (IllegalArgumentException exception) {
                    // A bad player UUID skips just that row; a SQL failure, in contrast, aborts
                    // the whole load below.
                    plugin.getLogger().warning("Preferencia de habilidade com UUID invalido foi ignorada: " + rawPlayerId);
                }
            }
            return result;
        } catch (SQLException exception) {
            plugin.getLogger().log(Level.SEVERE, "Falha ao carregar preferencias de habilidades", exception);
            throw new IllegalStateException("Nao foi possivel carregar preferencias de habilidades.", exception);
        }
    }

    public CompletableFuture<Void> saveAbilityPreference(UUID playerId, String abilityId, boolean enabled) {
        // Invalid input completes immediately as a no-op rather than failing, so callers need no
        // special error handling for it.
        if (playerId == null || abilityId == null || abilityId.isBlank()) {
            return CompletableFuture.completedFuture(null);
        }
        if (!accepting) return CompletableFuture.failedFuture(new IllegalStateException("Armazenamento encerrando."));
        return CompletableFuture.runAsync(() -> {
            // An upsert on the (player_uuid, ability_id) key means toggling the same ability twice
            // keeps one row with the latest value.
            String sql = mysql ? "INSERT INTO player_ability_preferences(player_uuid, ability_id, enabled, updated_at) VALUES(?,?,?,?) ON DUPLICATE KEY UPDATE enabled=VALUES(enabled), updated_at=VALUES(updated_at)"
                    : "INSERT INTO player_ability_preferences(player_uuid, ability_id, enabled, updated_at) VALUES(?,?,?,?) ON CONFLICT(player_uuid, ability_id) DO UPDATE SET enabled=excluded.enabled, updated_at=excluded.updated_at";
            try (Connection con = connection(); PreparedStatement ps = con.prepareStatement(sql)) {
                ps.setString(1, playerId.toString());
                ps.setString(2, abilityId.toLowerCase(Locale.ROOT));
                ps.setInt(3, enabled ? 1 : 0);
                ps.setLong(4, System.currentTimeMillis());
                ps.executeUpdate();
            } catch (SQLException exception) {
                // Wrapping in CompletionException makes the returned future complete exceptionally
                // with the SQL failure as its cause.
                throw new CompletionException(exception);
            }
        }, islandExecutor.executor());
    }

    /** Pet state of each island as the serialized text PetService wrote; an SQL failure throws. */
    public Map<UUID, String> loadPets() {
        if (!islandExecutor.ownsCurrentThread()) return callIslandConfirmed(this::loadPets);
        Map<UUID, String> result = new HashMap<>();
        try (Connection con = connection(); Statement st = con.createStatement();
             ResultSet rs = st.executeQuery("SELECT island_id, data FROM island_pets")) {
            while (rs.next()) {
                try {
                    // Pet data is kept as opaque text; this class neither parses nor validates it.
                    result.put(UUID.fromString(rs.getString("island_id")), rs.getString("data"));
                } catch (IllegalArgumentException invalidRow) {
                    // Rows with an unparseable island id are skipped with a warning, so one bad
                    // row does not block loading the rest.
                    plugin.getLogger().warning("Pet com UUID de ilha invalido ignorado: " + rs.getString("island_id"));
                }
            }
            return result;
        } catch (SQLException exception) {
            plugin.getLogger().log(Level.SEVERE, "Falha ao carregar pets", exception);
            throw new IllegalStateException("Nao foi possivel carregar os pets.", exception);
        }
    }

    /** Replaces the island's pet row; null data only deletes it. Blocks off the island executor. */
    public boolean savePet(UUID islandId, String data) {
        if (islandId == null) return false;
        if (!islandExecutor.ownsCurrentThread()) return callIslandConfirmed(() -> savePet(islandId, data));
        try (Connection con = connection()) {
            // With autocommit off, the delete and the optional insert commit together. Readers
            // never see the island without its pet row while it is being replaced.
            con.setAutoCommit(false);
            try (PreparedStatement delete = con.prepareStatement("DELETE FROM island_pets WHERE island_id=?")) {
                delete.setString(1, islandId.toString());
                delete.executeUpdate();
            }
            if (data != null) {
                try (PreparedStatement insert = con.prepareStatement("INSERT INTO island_pets(island_id, data, updated_at) VALUES(?,?,?)")) {
                    insert.setString(1, islandId.toString());
                    insert.setString(2, data);
                    insert.setLong(3, System.currentTimeMillis());
                    insert.executeUpdate();
                }
            }
            // Reaching commit means both statements succeeded. On an earlier exception the commit
            // is skipped and false is returned after logging.
            con.commit();
            return true;
        } catch (SQLException exception) {
            plugin.getLogger().log(Level.SEVERE, "Falha ao salvar o pet da ilha " + islandId, exception);
            return false;
        }
    }

    public Map<UUID, Map<String, ProgressionState>> loadProgressionStates() {
        if (!islandExecutor.ownsCurrentThread()) {
            return callIslandConfirmed(this::loadProgressionStates);
        }
        Map<UUID, Map<String, ProgressionState>> result = new HashMap<>();
        try (Connection con = connection();
             Statement st = con.createStatement();
             ResultSet rs = st.executeQuery("SELECT island_id, state_key, period_key, progress, awarded FROM island_progression_state")) {
            while (rs.next()) {
                String rawIslandId = rs.getString("island_id");
                String stateKey = rs.getString("state_key");
                try {
                    UUID islandId = UUID.fromString(rawIslandId);
                    if (stateKey == null || stateKey.isBlank()) {
                        plugin.getLogger().warning("Estado de progressao sem chave foi ignorado para a ilha " + rawIslandId + ".");
                        continue;
                    }
                    // Each row becomes a ProgressionState of period key, progress and awarded
                    // count, grouped per island by state key.
                    result.computeIfAbsent(islandId, ignored -> new HashMap<>()).put(stateKey, new ProgressionState(
                            rs.getString("period_key"), rs.getLong("progress"), rs.getLong("awarded")));
                } catch (IllegalArgumentException exception) {
                    // A bad island UUID skips only that row; a blank state key is skipped above
                    // with its own warning.
                    plugin.getLogger().warning("Estado de progressao com UUID de ilha invalido foi ignorado: " + rawIslandId);
                }
            }
            return result;
        } catch (SQLException exception) {
            plugin.getLogger().log(Level.SEVERE, "Falha ao carregar progressao continua", exception);
            throw new IllegalStateException("Nao foi possivel carregar a progressao continua.", exception);
        }
    }

    public CompletableFuture<Void> saveProgressionStates(Map<UUID, Map<String, ProgressionState>> values) {
        // Empty input completes at once without touching the executor. A shutdown in progress
        // fails the future instead.
        if (values == null || values.isEmpty()) return CompletableFuture.completedFuture(null);
        if (!accepting) return CompletableFuture.failedFuture(new IllegalStateException("Armazenamento encerrando."));
        // The outer map and each inner map are copied on the caller's thread, so later changes by
        // the caller cannot alter what is written. The ProgressionState values themselves are
        // shared, not copied.
        Map<UUID, Map<String, ProgressionState>> snapshot = new HashMap<>();
        values.forEach((islandId, states) -> snapshot.put(islandId, new HashMap<>(states)));
        return CompletableFuture.runAsync(() -> writeProgressionStates(snapshot), islandExecutor.executor());
    }

    /**
     * Blocking variant: it writes the caller's map without copying. Off the island executor it
     * goes through a confirmed call, so the caller waits for the commit.
     */
    public void saveProgressionStatesSync(Map<UUID, Map<String, ProgressionState>> values) {
        if (values == null || values.isEmpty()) return;
        if (!islandExecutor.ownsCurrentThread()) {
            callIslandConfirmed(() -> {
                writeProgressionStates(values);
                return null;
            });
            return;
        }
        writeProgressionStates(values);
    }

    /** Confirma ilha e estados de progressao em uma unica transacao JDBC. */
    public CompletableFuture<Boolean> saveIslandWithProgressionStates(
            Island island,
            Map<String, ProgressionState> progressionStates
    ) {
        if (island == null) return CompletableFuture.completedFuture(false);
        if (!accepting) return CompletableFuture.failedFuture(new IllegalStateException("Armazenamento encerrando."));
        // The island snapshot and the copy of the states are taken before the executor hop, fixing
        // exactly what this save will write.
        IslandSaveRequest request = snapshotRequest(island);
        Map<String, ProgressionState> snapshot = progressionStates == null
                ? Map.of()
                : new HashMap<>(progressionStates);
        return CompletableFuture.supplyAsync(
                () -> saveIslandWithProgressionStatesSync(request, snapshot),
                islandExecutor.executor()
        );
    }

    /**
     * Holds the service monitor, like the other save paths, so the block-queue flush and the clear
     * after commit cannot interleave with queue updates or another save.
     */
    private synchronized boolean saveIslandWithProgressionStatesSync(
            IslandSaveRequest request,
            Map<String, ProgressionState> progressionStates
    ) {
        try (Connection con = connection()) {
            con.setAutoCommit(false);
            // The island row, its progression states and every island's queued block changes go
            // into one transaction. Either all of them commit or none do.
            writeIsland(con, request.snapshot());
            writeProgressionStates(con, Map.of(request.snapshot().id(), progressionStates));
            flushPlacedBlockChangesSync(con);
            flushGeneratedBlockChangesSync(con);
            con.commit();
            // Queues are cleared and the baseline snapshot advanced only after commit. After a
            // failure the queued blocks stay for the next save and the next diff still starts from
            // what the database holds.
            clearQueuedBlockChanges();
            persistedSnapshots.put(request.snapshot().id(), request.snapshot());
            // The snapshot's dirtyVersion goes along with the call, so the dirty flag is cleared
            // against the state that was actually written.
            request.island().clearDirtyIfVersion(request.snapshot().dirtyVersion());
            return true;
        } catch (Exception exception) {
            plugin.getLogger().log(Level.SEVERE,
                    "Falha ao salvar ilha e progressao de forma atomica " + request.snapshot().name(), exception);
            return false;
        }
    }

    /**
     * Standalone write in its own transaction. A SQLException is rethrown as CompletionException
     * so the async caller's future fails with it as the cause.
     */
    private void writeProgressionStates(Map<UUID, Map<String, ProgressionState>> values) {
        try (Connection con = connection()) {
            con.setAutoCommit(false);
            writeProgressionStates(con, values);
            con.commit();
        } catch (SQLException exception) {
            throw new CompletionException(exception);
        }
    }

    /**
     * Upserts every (island, state key) pair as one batch on the caller's connection and leaves
     * commit to the caller. An empty inner map adds no rows.
     */
    private void writeProgressionStates(
            Connection con,
            Map<UUID, Map<String, ProgressionState>> values
    ) throws SQLException {
        String sql = mysql
                    ? "INSERT INTO island_progression_state(island_id, state_key, period_key, progress, awarded, updated_at) VALUES(?,?,?,?,?,?) ON DUPLICATE KEY UPDATE period_key=VALUES(period_key), progress=VALUES(progress), awarded=VALUES(awarded), updated_at=VALUES(updated_at)"
                    : "INSERT INTO island_progression_state(island_id, state_key, period_key, progress, awarded, updated_at) VALUES(?,?,?,?,?,?) ON CONFLICT(island_id, state_key) DO UPDATE SET period_key=excluded.period_key, progress=excluded.progress, awarded=excluded.awarded, updated_at=excluded.updated_at";
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            // One timestamp is taken for the whole batch, so all rows written together share the
            // same updated_at.
            long now = System.currentTimeMillis();
            for (Map.Entry<UUID, Map<String, ProgressionState>> islandEntry : values.entrySet()) {
                for (Map.Entry<String, ProgressionState> stateEntry : islandEntry.getValue().entrySet()) {
                    ProgressionState state = stateEntry.getValue();
                    ps.setString(1, islandEntry.getKey().toString());
                    ps.setString(2, stateEntry.getKey());
                    ps.setString(3, state.periodKey());
                    ps.setLong(4, state.progress());
                    ps.setLong(5, state.awarded());
                    ps.setLong(6, now);
                    ps.addBatch();
                }
            }
            ps.executeBatch();
        }
    }
    /**
     * Loads all islands and their child tables into memory and records each loaded snapshot as the
     * committed baseline. Any failure throws, since a partial island list must not be used.
     */
    public List<Island> loadIslands() {
        if (!islandExecutor.ownsCurrentThread()) {
            return callIslandConfirmed(this::loadIslands);
        }
        // The LinkedHashMap keeps the islands in result-set order and lets loadChildren look
        // parents up by id.
        Map<UUID, Island> islands = new LinkedHashMap<>();
        try (Connection con = connection(); Statement st = con.createStatement(); ResultSet rs = st.executeQuery("SELECT * FROM islands")) {
            while (rs.next()) {
                // A malformed id or owner UUID throws IllegalArgumentException, which this method
                // does not catch, so the whole load fails.
                UUID id = UUID.fromString(rs.getString("id"));
                UUID owner = UUID.fromString(rs.getString("owner"));
                String world = rs.getString("world");
                LocationData center = new LocationData(world, rs.getDouble("center_x"), rs.getDouble("center_y"), rs.getDouble("center_z"), 0, 0);
                LocationData home = new LocationData(world, rs.getDouble("home_x"), rs.getDouble("home_y"), rs.getDouble("home_z"), rs.getFloat("home_yaw"), rs.getFloat("home_pitch"));
                Island island = new Island(id, owner, rs.getString("owner_name"), rs.getString("name"), world, center, home, rs.getInt("border_size"), rs.getLong("grid_index"));
                island.setLevel(rs.getInt("level"));
                island.setXp(rs.getLong("xp"));
                island.setBank(rs.getDouble("bank"));
                island.setPublicIsland(rs.getInt("public_island") == 1);
                island.setSelectedBorder(rs.getString("selected_border"));
                island.setSchematicId(rs.getString("schematic_id"));
                island.setCreatedAt(rs.getLong("created_at"));
                // A missing or unrecognised status is read as READY.
                island.setStatus(IslandStatus.parse(rs.getString("status"), IslandStatus.READY));
                island.setWelcomeMessage(rs.getString("welcome_message"));
                island.setIconMaterial(rs.getString("icon_material"));
                island.setLocked(rs.getInt("locked") == 1);
                // Cleared here and again after the children are attached, so each island starts
                // clean despite the setter calls made while loading.
                island.clearDirty();
                islands.put(id, island);
            }
            loadChildren(con, islands);
            islands.values().forEach(loaded -> {
                loaded.clearDirty();
                // Storing the loaded snapshot as the baseline lets the first save write only child
                // rows that actually changed since load.
                persistedSnapshots.put(loaded.getId(), loaded.snapshot());
            });
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Falha ao carregar ilhas", e);
            throw new IllegalStateException("Nao foi possivel carregar as ilhas do banco de dados.", e);
        }
        return new ArrayList<>(islands.values());
    }

    /**
     * Attaches every child table to the islands already loaded, one full-table query per table.
     * Rows whose island was not loaded are ignored.
     */
    private void loadChildren(Connection con, Map<UUID, Island> islands) throws SQLException {
        try (Statement st = con.createStatement(); ResultSet rs = st.executeQuery("SELECT * FROM island_members")) {
            while (rs.next()) {
                Island island = islands.get(UUID.fromString(rs.getString("island_id")));
                // Members are keyed by their UUID; a missing or unknown role falls back to MEMBRO.
                if (island != null) island.getMembers().put(UUID.fromString(rs.getString("uuid")), new IslandMember(UUID.fromString(rs.getString("uuid")), rs.getString("name"), IslandRole.parse(rs.getString("role"), IslandRole.MEMBRO)));
            }
        }
        try (Statement st = con.createStatement(); ResultSet rs = st.executeQuery("SELECT * FROM island_upgrades")) {
            while (rs.next()) {
                Island island = islands.get(UUID.fromString(rs.getString("island_id")));
                if (island != null) island.getUpgrades().put(rs.getString("upgrade_id"), rs.getInt("level"));
            }
        }
        try (Statement st = con.createStatement(); ResultSet rs = st.executeQuery("SELECT * FROM island_missions")) {
            while (rs.next()) {
                Island island = islands.get(UUID.fromString(rs.getString("island_id")));
                if (island != null) {
                    String id = rs.getString("mission_id");
                    // Progress is read for every mission row, and the mission is also added to the
                    // completed set when the flag is 1. This mirrors the rows childRows writes.
                    island.getMissionProgress().put(id, rs.getLong("progress"));
                    if (rs.getInt("completed") == 1) island.getCompletedMissions().add(id);
                }
            }
        }
        try (Statement st = con.createStatement(); ResultSet rs = st.executeQuery("SELECT * FROM island_player_missions")) {
            while (rs.next()) {
                Island island = islands.get(UUID.fromString(rs.getString("island_id")));
                if (island == null) continue;
                UUID playerId = UUID.fromString(rs.getString("player_uuid"));
                String id = rs.getString("mission_id");
                // Per-player progress and completed sets are created on demand as concurrent
                // collections, so later updates from other threads can work on them.
                island.getPlayerMissionProgress()
                        .computeIfAbsent(playerId, ignored -> new ConcurrentHashMap<>())
                        .put(id, rs.getLong("progress"));
                if (rs.getInt("completed") == 1) {
                    island.getCompletedPlayerMissions()
                            .computeIfAbsent(playerId, ignored -> ConcurrentHashMap.newKeySet())
                            .add(id);
                }
            }
        }
        try (Statement st = con.createStatement(); ResultSet rs = st.executeQuery("SELECT * FROM island_mission_positions")) {
            while (rs.next()) {
                Island island = islands.get(UUID.fromString(rs.getString("island_id")));
                if (island == null) continue;
                String rawPlayer = rs.getString("player_uuid");
                // A blank player_uuid marks an island-wide position; childRows writes those rows
                // with an empty string, and here they become a null player.
                UUID playerId = rawPlayer == null || rawPlayer.isBlank() ? null : UUID.fromString(rawPlayer);
                island.loadMissionPosition(playerId, rs.getString("mission_id"), rs.getString("position_key"));
            }
        }
        try (Statement st = con.createStatement(); ResultSet rs = st.executeQuery("SELECT * FROM island_settings")) {
            while (rs.next()) {
                Island island = islands.get(UUID.fromString(rs.getString("island_id")));
                if (island != null) island.getSettings().put(rs.getString("setting_id"), rs.getInt("value") == 1);
            }
        }
        try (Statement st = con.createStatement(); ResultSet rs = st.executeQuery("SELECT * FROM island_warps")) {
            while (rs.next()) {
                Island island = islands.get(UUID.fromString(rs.getString("island_id")));
                if (island != null) island.getWarps().put(rs.getString("warp_id"), new LocationData(rs.getString("world"), rs.getDouble("x"), rs.getDouble("y"), rs.getDouble("z"), rs.getFloat("yaw"), rs.getFloat("pitch")));
            }
        }
        try (Statement st = con.createStatement(); ResultSet rs = st.executeQuery("SELECT * FROM island_role_permissions")) {
            while (rs.next()) {
                Island island = islands.get(UUID.fromString(rs.getString("island_id")));
                if (island == null) continue;
                // An unknown role parses to null and an unknown permission name is caught. Both
                // skip the row instead of failing the load.
                IslandRole role = IslandRole.parse(rs.getString("role"), null);
                IslandPermission permission;
                try {
                    permission = IslandPermission.valueOf(rs.getString("permission").toUpperCase(Locale.ROOT));
                } catch (IllegalArgumentException ignored) {
                    continue;
                }
                // Overrides whose role did not parse are dropped; only valid role and permission
                // pairs reach the island.
                if (role != null) island.setRolePermissionOverride(role, permission, rs.getInt("value") == 1);
            }
        }
        try (Statement st = con.createStatement(); ResultSet rs = st.executeQuery("SELECT * FROM island_bank_state")) {
            while (rs.next()) {
                Island island = islands.get(UUID.fromString(rs.getString("island_id")));
                if (island == null) continue;
                island.setLastBankYieldAt(rs.getLong("last_yield_at"));
                island.setTotalBankYield(rs.getDouble("total_yield"));
                island.setTotalBankTax(rs.getDouble("total_tax"));
                island.setLastBalanceSnapshot(rs.getDouble("last_balance_snapshot"));
            }
        }
        try (Statement st = con.createStatement(); ResultSet rs = st.executeQuery("SELECT * FROM island_reset_data")) {
            while (rs.next()) {
                Island island = islands.get(UUID.fromString(rs.getString("island_id")));
                if (island == null) continue;
                island.setResetsUsed(rs.getInt("resets_used"));
                int override = rs.getInt("reset_limit_override");
                // wasNull separates a real 0 override from SQL NULL, which loads as a null
                // override.
                island.setResetLimitOverride(rs.wasNull() ? null : override);
                island.setLastResetAt(rs.getLong("last_reset_at"));
            }
        }
        try (Statement st = con.createStatement(); ResultSet rs = st.executeQuery("SELECT * FROM island_visit_warp")) {
            while (rs.next()) {
                Island island = islands.get(UUID.fromString(rs.getString("island_id")));
                if (island == null) continue;
                island.setVisitWarpEnabled(rs.getInt("enabled") == 1);
                String world = rs.getString("world");
                // The visit warp and the sign location are each restored only when their world
                // name is present. The enabled flag is applied even without a location.
                if (world != null && !world.isBlank()) island.setVisitWarp(new LocationData(world,
                        rs.getDouble("x"), rs.getDouble("y"), rs.getDouble("z"), rs.getFloat("yaw"), rs.getFloat("pitch")));
                String signWorld = rs.getString("sign_world");
                if (signWorld != null && !signWorld.isBlank()) island.setVisitSign(new LocationData(signWorld,
                        rs.getDouble("sign_x"), rs.getDouble("sign_y"), rs.getDouble("sign_z"), 0, 0));
            }
        }
        try (Statement st = con.createStatement(); ResultSet rs = st.executeQuery("SELECT * FROM island_dimensions")) {
            while (rs.next()) {
                Island island = islands.get(UUID.fromString(rs.getString("island_id")));
                if (island == null) continue;
                // Dimension rows with an unknown name are skipped rather than failing the load.
                IslandDimension dimension = IslandDimension.parse(rs.getString("dimension"), null);
                if (dimension == null) continue;
                String world = rs.getString("world");
                LocationData home = new LocationData(world, rs.getDouble("home_x"), rs.getDouble("home_y"), rs.getDouble("home_z"), rs.getFloat("home_yaw"), rs.getFloat("home_pitch"));
                island.loadDimensionData(new IslandDimensionData(dimension, world, home, rs.getString("biome_id"), rs.getString("schematic_id"), rs.getInt("generated") == 1, rs.getInt("unlocked") == 1, rs.getLong("created_at"), rs.getLong("updated_at")));
            }
        }
        // Runs after all dimension rows are applied, so islands without an overworld row still get
        // one in memory.
        islands.values().forEach(Island::ensureOverworldDimension);
    }

    /**
     * Returns each island's placed block keys in concurrent sets, ready for later updates from
     * other threads.
     */
    public Map<UUID, Set<BlockKey>> loadPlacedBlocks() {
        if (!islandExecutor.ownsCurrentThread()) {
            return callIslandConfirmed(this::loadPlacedBlocks);
        }
        Map<UUID, Set<BlockKey>> placedBlocks = new HashMap<>();
        try (Connection con = connection();
             Statement st = con.createStatement();
             ResultSet rs = st.executeQuery("SELECT island_id, block_key FROM placed_blocks")) {
            while (rs.next()) {
                UUID islandId = UUID.fromString(rs.getString("island_id"));
                placedBlocks.computeIfAbsent(islandId, ignored -> ConcurrentHashMap.newKeySet()).add(BlockKey.parse(rs.getString("block_key")));
            }
        } catch (Exception e) {
            // Catching Exception means any bad UUID or block key fails the whole load with
            // IllegalStateException, unlike loaders here that skip bad rows.
            plugin.getLogger().log(Level.SEVERE, "Falha ao carregar blocos colocados", e);
            throw new IllegalStateException("Nao foi possivel carregar os blocos colocados das ilhas.", e);
        }
        return placedBlocks;
    }

    /**
     * Same loading as loadPlacedBlocks, applied to the generated_blocks table.
     */
    public Map<UUID, Set<BlockKey>> loadGeneratedBlocks() {
        if (!islandExecutor.ownsCurrentThread()) {
            return callIslandConfirmed(this::loadGeneratedBlocks);
        }
        Map<UUID, Set<BlockKey>> generatedBlocks = new HashMap<>();
        try (Connection con = connection();
             Statement st = con.createStatement();
             ResultSet rs = st.executeQuery("SELECT island_id, block_key FROM generated_blocks")) {
            while (rs.next()) {
                UUID islandId = UUID.fromString(rs.getString("island_id"));
                generatedBlocks.computeIfAbsent(islandId, ignored -> ConcurrentHashMap.newKeySet()).add(BlockKey.parse(rs.getString("block_key")));
            }
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "Falha ao carregar blocos gerados", e);
            throw new IllegalStateException("Nao foi possivel carregar os blocos gerados das ilhas.", e);
        }
        return generatedBlocks;
    }

    /**
     * Carrega a tabela inteira de blocos colocados em um indice compacto em
     * memoria.
     */
    public CompactBlockIndex loadPlacedBlockIndex() {
        return loadCompactBlockIndex("placed_blocks", "blocos colocados");
    }

    public CompactBlockIndex loadGeneratedBlockIndex() {
        return loadCompactBlockIndex("generated_blocks", "blocos gerados");
    }

    /**
     * Fills a CompactBlockIndex from block key to owning island for the given table. The table
     * name is concatenated into the query, and both callers pass fixed names.
     */
    private CompactBlockIndex loadCompactBlockIndex(String table, String label) {
        if (!islandExecutor.ownsCurrentThread()) {
            return callIslandConfirmed(() -> loadCompactBlockIndex(table, label));
        }
        CompactBlockIndex index = new CompactBlockIndex();
        try (Connection con = connection();
             Statement st = con.createStatement();
             ResultSet rs = st.executeQuery("SELECT island_id, block_key FROM " + table)) {
            while (rs.next()) {
                // BlockKey.parse and UUID.fromString failures fall to the Exception catch below,
                // so one bad row aborts the whole index.
                index.put(BlockKey.parse(rs.getString("block_key")), UUID.fromString(rs.getString("island_id")));
            }
        } catch (Exception exception) {
            plugin.getLogger().log(Level.SEVERE, "Falha ao carregar indice compacto de " + label, exception);
            throw new IllegalStateException("Nao foi possivel carregar o indice compacto de " + label + ".", exception);
        }
        return index;
    }

    /**
     * Loads every reputation vote. Any IllegalArgumentException while building a vote skips only
     * that row.
     */
    public List<ReputationVote> loadReputationVotes() {
        if (!islandExecutor.ownsCurrentThread()) return callIslandConfirmed(this::loadReputationVotes);
        List<ReputationVote> result = new ArrayList<>();
        try (Connection con = connection(); Statement st = con.createStatement();
             ResultSet rs = st.executeQuery(
                     "SELECT island_id, voter_uuid, category_id, vote_value, updated_at FROM island_reputation_votes")) {
            while (rs.next()) {
                try {
                    result.add(new ReputationVote(
                            UUID.fromString(rs.getString("island_id")),
                            UUID.fromString(rs.getString("voter_uuid")),
                            rs.getString("category_id"),
                            rs.getInt("vote_value"),
                            rs.getLong("updated_at")));
                } catch (IllegalArgumentException invalidRow) {
                    plugin.getLogger().warning("Voto de reputacao invalido ignorado no banco: " + invalidRow.getMessage());
                }
            }
            return result;
        } catch (Exception exception) {
            plugin.getLogger().log(Level.SEVERE, "Falha ao carregar votos de reputacao", exception);
            throw new IllegalStateException("Nao foi possivel carregar os votos de reputacao.", exception);
        }
    }

    /**
     * A null vote fails immediately. Otherwise the vote is upserted on (island, voter, category),
     * so a voter changing a vote keeps a single row per category.
     */
    public CompletableFuture<Void> upsertReputationVote(ReputationVote vote) {
        if (vote == null) return CompletableFuture.failedFuture(new IllegalArgumentException("Voto de reputacao ausente."));
        return CompletableFuture.runAsync(() -> {
            try (Connection con = connection(); PreparedStatement ps = con.prepareStatement(reputationVoteUpsertSql())) {
                ps.setString(1, vote.islandId().toString());
                ps.setString(2, vote.voterId().toString());
                ps.setString(3, vote.categoryId());
                ps.setInt(4, vote.value());
                ps.setLong(5, vote.updatedAt());
                ps.executeUpdate();
            } catch (SQLException exception) {
                plugin.getLogger().log(Level.SEVERE, "Falha ao salvar voto de reputacao", exception);
                // The failure is logged and also propagated through the future, so callers can
                // react to a lost vote.
                throw new CompletionException(exception);
            }
        }, islandExecutor.executor());
    }

    /**
     * Removes all votes for an island on the island executor; a null id completes immediately as a
     * no-op.
     */
    public CompletableFuture<Void> deleteReputationVotes(UUID islandId) {
        if (islandId == null) return CompletableFuture.completedFuture(null);
        return CompletableFuture.runAsync(() -> {
            try (Connection con = connection(); PreparedStatement ps = con.prepareStatement(
                    "DELETE FROM island_reputation_votes WHERE island_id=?")) {
                ps.setString(1, islandId.toString());
                ps.executeUpdate();
            } catch (SQLException exception) {
                plugin.getLogger().log(Level.SEVERE, "Falha ao limpar reputacao da ilha " + islandId, exception);
                throw new CompletionException(exception);
            }
        }, islandExecutor.executor());
    }
    /**
     * Reserves a grid slot. It returns the stored counter and writes counter plus one. For
     * example, with no meta row the first call returns 0 and stores "1", and the next call returns
     * 1 and stores "2".
     */
    public long nextGridIndex() {
        if (!islandExecutor.ownsCurrentThread()) {
            return callIslandConfirmed(this::nextGridIndex);
        }
        // The read and the upsert run under the service monitor, which saves and block-queue
        // updates also hold, so no other synchronized section runs between them.
        synchronized (this) {
            long current = 0;
            try (Connection con = connection()) {
                try (PreparedStatement ps = con.prepareStatement("SELECT meta_value FROM meta WHERE meta_key=?")) {
                    ps.setString(1, "next_grid_index");
                    try (ResultSet rs = ps.executeQuery()) {
                        // A stored value that does not parse as a long throws
                        // NumberFormatException, which the Exception catch below turns into
                        // IllegalStateException.
                        if (rs.next()) current = Long.parseLong(rs.getString(1));
                    }
                }
                try (PreparedStatement ps = con.prepareStatement(metaUpsertSql())) {
                    ps.setString(1, "next_grid_index");
                    ps.setString(2, String.valueOf(current + 1));
                    ps.executeUpdate();
                }
            } catch (Exception e) {
                plugin.getLogger().log(Level.SEVERE, "Falha ao reservar posicao de ilha", e);
                throw new IllegalStateException("Nao foi possivel reservar uma posicao segura para a nova ilha.", e);
            }
            // The caller receives the value read before the increment, so slots are handed out
            // starting at 0.
            return current;
        }
    }

    /**
     * Asynchronous variant. Because nextGridIndex then already runs on the island executor, it
     * performs the reservation directly.
     */
    public CompletableFuture<Long> nextGridIndexAsync() {
        if (!accepting) return CompletableFuture.failedFuture(new IllegalStateException("Armazenamento encerrando."));
        return CompletableFuture.supplyAsync(this::nextGridIndex, islandExecutor.executor());
    }

    /**
     * The snapshot is taken on the caller's thread before the hop, so later edits to the island
     * are left for a later save.
     */
    public CompletableFuture<Void> saveIsland(Island island) {
        if (island == null) return CompletableFuture.completedFuture(null);
        if (!accepting) return CompletableFuture.failedFuture(new IllegalStateException("Armazenamento encerrando."));
        return saveRequestsAsync(List.of(snapshotRequest(island)), "Falha ao salvar ilha " + island.getName());
    }

    /**
     * Blocking save: it snapshots on the caller's thread, then waits for the confirmed island call
     * and returns whether the transaction committed.
     */
    public boolean saveIslandSync(Island island) {
        if (island == null) return false;
        IslandSaveRequest request = snapshotRequest(island);
        return callIslandConfirmed(() -> saveRequestsSync(List.of(request), "Falha ao salvar ilha " + island.getName()));
    }

    /**
     * Snapshots only dirty islands. Even when none are dirty, saveRequestsSync still flushes any
     * queued block changes.
     */
    public CompletableFuture<Void> saveAllDirty(Collection<Island> islands) {
        List<IslandSaveRequest> requests = new ArrayList<>();
        for (Island island : islands) if (island != null && island.isDirty()) requests.add(snapshotRequest(island));
        return saveRequestsAsync(requests, "Falha ao salvar ilhas sujas");
    }

    /**
     * Upserts the islands row, then brings the child tables in line with the snapshot by diffing
     * against the last committed snapshot. It runs inside the caller's transaction and never
     * commits.
     */
    private void writeIsland(Connection con, IslandSnapshot island) throws SQLException {
        try (PreparedStatement ps = con.prepareStatement(islandUpsertSql())) {
            ps.setString(1, island.id().toString());
            ps.setString(2, island.owner().toString());
            ps.setString(3, island.ownerName());
            ps.setString(4, island.name());
            ps.setString(5, island.worldName());
            ps.setDouble(6, island.center().x());
            ps.setDouble(7, island.center().y());
            ps.setDouble(8, island.center().z());
            ps.setDouble(9, island.home().x());
            ps.setDouble(10, island.home().y());
            ps.setDouble(11, island.home().z());
            ps.setFloat(12, island.home().yaw());
            ps.setFloat(13, island.home().pitch());
            ps.setInt(14, island.borderSize());
            ps.setInt(15, island.level());
            ps.setLong(16, island.xp());
            ps.setDouble(17, island.bank());
            ps.setInt(18, island.publicIsland() ? 1 : 0);
            ps.setString(19, island.selectedBorder());
            ps.setString(20, island.schematicId());
            ps.setLong(21, island.gridIndex());
            ps.setLong(22, island.createdAt());
            ps.setString(23, island.status().name());
            ps.setString(24, island.welcomeMessage());
            ps.setString(25, island.iconMaterial());
            ps.setInt(26, island.locked() ? 1 : 0);
            ps.executeUpdate();
        }
        // A missing baseline, for a new island or one whose baseline was removed by delete or
        // reset, makes every child row an upsert with no deletes.
        updateChildrenIncrementally(con, persistedSnapshots.get(island.id()), island);
    }

    /**
     * Deletes rows present before but absent now, and upserts rows that are new or differ. For
     * example, with members A and B before, and after that B with a new role plus C, A is deleted,
     * B and C are upserted, and nothing else is touched.
     */
    private void updateChildrenIncrementally(Connection con, IslandSnapshot before, IslandSnapshot after) throws SQLException {
        Map<ChildIdentity, ChildRow> previous = before == null ? Map.of() : childRows(before);
        Map<ChildIdentity, ChildRow> current = childRows(after);
        for (Map.Entry<ChildIdentity, ChildRow> entry : previous.entrySet()) {
            if (!current.containsKey(entry.getKey())) deleteChildRow(con, entry.getValue());
        }
        for (Map.Entry<ChildIdentity, ChildRow> entry : current.entrySet()) {
            ChildRow old = previous.get(entry.getKey());
            if (!entry.getValue().equals(old)) upsertChildRow(con, entry.getValue());
        }
    }

    /**
     * Flattens a snapshot into the exact rows its child tables should hold, keyed by table and key
     * values. Both sides of the diff are built with this same method, so the key columns and value
     * types line up.
     */
    private Map<ChildIdentity, ChildRow> childRows(IslandSnapshot island) {
        Map<ChildIdentity, ChildRow> rows = new LinkedHashMap<>();
        String id = island.id().toString();
        for (IslandSnapshot.MemberSnapshot member : island.members()) {
            addChildRow(rows, "island_members", List.of("island_id", "uuid"), "island_id", id,
                    "uuid", member.uuid().toString(), "name", member.name(), "role", member.role().name());
        }
        island.upgrades().forEach((upgrade, level) -> addChildRow(rows, "island_upgrades",
                List.of("island_id", "upgrade_id"), "island_id", id, "upgrade_id", upgrade, "level", level));
        // Mission rows cover the union of missions with progress and completed missions. For
        // example, progress {a=5} with completed {b} gives rows a(progress 5, completed 0) and
        // b(progress 0, completed 1).
        Set<String> missionIds = new HashSet<>(island.missionProgress().keySet());
        missionIds.addAll(island.completedMissions());
        for (String mission : missionIds) {
            addChildRow(rows, "island_missions", List.of("island_id", "mission_id"), "island_id", id,
                    "mission_id", mission, "progress", island.missionProgress().getOrDefault(mission, 0L),
                    "completed", island.completedMissions().contains(mission) ? 1 : 0);
        }
        // The same union is built per player across the progress and completion maps, so a player
        // with only completions still gets rows.
        Set<UUID> players = new HashSet<>(island.playerMissionProgress().keySet());
        players.addAll(island.completedPlayerMissions().keySet());
        for (UUID playerId : players) {
            Map<String, Long> progress = island.playerMissionProgress().getOrDefault(playerId, Map.of());
            Set<String> completed = island.completedPlayerMissions().getOrDefault(playerId, Set.of());
            Set<String> ids = new HashSet<>(progress.keySet());
            ids.addAll(completed);
            for (String mission : ids) {
                addChildRow(rows, "island_player_missions",
                        List.of("island_id", "player_uuid", "mission_id"), "island_id", id,
                        "player_uuid", playerId.toString(), "mission_id", mission,
                        "progress", progress.getOrDefault(mission, 0L), "completed", completed.contains(mission) ? 1 : 0);
            }
        }
        // Island-wide positions use an empty string for player_uuid because ChildIdentity rejects
        // null key values; loadChildren reads blank back as null.
        island.missionUniquePositions().forEach((missionKey, positions) -> positions.forEach(position -> addChildRow(
                rows, "island_mission_positions", List.of("island_id", "player_uuid", "mission_id", "position_key"),
                "island_id", id, "player_uuid", "", "mission_id", missionKey, "position_key", position)));
        island.playerMissionUniquePositions().forEach((playerKey, byMission) -> byMission.forEach((missionKey, positions) ->
                positions.forEach(position -> addChildRow(rows, "island_mission_positions",
                        List.of("island_id", "player_uuid", "mission_id", "position_key"), "island_id", id,
                        "player_uuid", playerKey.toString(), "mission_id", missionKey,
                        "position_key", position))));
        island.settings().forEach((setting, value) -> addChildRow(rows, "island_settings",
                List.of("island_id", "setting_id"), "island_id", id, "setting_id", setting,
                "value", value ? 1 : 0));
        island.warps().forEach((warpId, location) -> addChildRow(rows, "island_warps",
                List.of("island_id", "warp_id"), "island_id", id, "warp_id", warpId,
                "world", location.world(), "x", location.x(), "y", location.y(), "z", location.z(),
                "yaw", location.yaw(), "pitch", location.pitch()));
        // Override keys are split once on ':' into role and permission. For example, "A:B:C" gives
        // role "A" and permission "B:C". Keys without a colon produce no row.
        island.rolePermissionOverrides().forEach((key, value) -> {
            String[] split = key.split(":", 2);
            if (split.length == 2) addChildRow(rows, "island_role_permissions", List.of("island_id", "role", "permission"),
                    "island_id", id, "role", split[0], "permission", split[1], "value", value ? 1 : 0);
        });
        // The bank-state and reset-data rows are always produced, so the diff never deletes them
        // while the island exists.
        addChildRow(rows, "island_bank_state", List.of("island_id"),
                "island_id", id, "last_yield_at", island.lastBankYieldAt(), "total_yield", island.totalBankYield(),
                "total_tax", island.totalBankTax(), "last_balance_snapshot", island.lastBalanceSnapshot());
        addChildRow(rows, "island_reset_data", List.of("island_id"), "island_id", id,
                "resets_used", island.resetsUsed(), "reset_limit_override", island.resetLimitOverride(),
                "last_reset_at", island.lastResetAt());
        // The visit-warp row exists only while a warp, a sign or the enabled flag is present. When
        // all three disappear, the diff deletes the row.
        if (island.visitWarp() != null || island.visitSign() != null || island.visitWarpEnabled()) {
            LocationData warp = island.visitWarp();
            LocationData sign = island.visitSign();
            addChildRow(rows, "island_visit_warp", List.of("island_id"), "island_id", id,
                    "enabled", island.visitWarpEnabled() ? 1 : 0,
                    "world", warp == null ? null : warp.world(),
                    "x", warp == null ? 0D : warp.x(), "y", warp == null ? 0D : warp.y(),
                    "z", warp == null ? 0D : warp.z(), "yaw", warp == null ? 0F : warp.yaw(),
                    "pitch", warp == null ? 0F : warp.pitch(),
                    "sign_world", sign == null ? null : sign.world(),
                    "sign_x", sign == null ? 0D : sign.x(), "sign_y", sign == null ? 0D : sign.y(),
                    "sign_z", sign == null ? 0D : sign.z(), "created_at", island.createdAt());
        }
        island.dimensions().forEach((dimension, data) -> {
            // Dimensions without data or without a home location produce no row, so any stored row
            // for them is deleted by the diff.
            if (data == null || data.home() == null) return;
            addChildRow(rows, "island_dimensions", List.of("island_id", "dimension"),
                    "island_id", id, "dimension", dimension.name(), "world", data.worldName(),
                    "home_x", data.home().x(), "home_y", data.home().y(), "home_z", data.home().z(),
                    "home_yaw", data.home().yaw(), "home_pitch", data.home().pitch(),
                    "biome_id", data.biomeId(), "schematic_id", data.schematicId(),
                    "generated", data.generated() ? 1 : 0, "unlocked", data.unlocked() ? 1 : 0,
                    "created_at", data.createdAt(), "updated_at", data.updatedAt());
        });
        return rows;
    }

    /**
     * Takes alternating column names and values, records the values of the key columns as the row
     * identity, and stores the row. A later row with the same identity replaces an earlier one in
     * the map.
     */
    private void addChildRow(Map<ChildIdentity, ChildRow> rows, String table,
                             List<String> keyColumns, Object... columnsAndValues) {
        LinkedHashMap<String, Object> values = new LinkedHashMap<>();
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            values.put((String) columnsAndValues[i], columnsAndValues[i + 1]);
        }
        // Key values are read from the pairs just built, so every key column must appear among
        // them with a non-null value.
        List<Object> identityValues = keyColumns.stream().map(values::get).toList();
        rows.put(new ChildIdentity(table, identityValues), new ChildRow(table, List.copyOf(keyColumns), values));
    }

    /**
     * Deletes by matching every key column of the stored row, using bound parameters for the
     * values.
     */
    private void deleteChildRow(Connection con, ChildRow row) throws SQLException {
        String where = String.join(" AND ", row.keyColumns().stream().map(column -> column + "=?").toList());
        try (PreparedStatement statement = con.prepareStatement("DELETE FROM " + row.table() + " WHERE " + where)) {
            int index = 1;
            for (String key : row.keyColumns()) statement.setObject(index++, row.values().get(key));
            int deleted = statement.executeUpdate();
            // More than one matched row throws, which aborts the enclosing transaction instead of
            // committing an unexpected mass delete.
            if (deleted > 1) throw new SQLException("Remocao incremental afetou multiplas linhas em " + row.table());
        }
    }

    /**
     * Builds an upsert whose column list matches the row's value order. Non-key columns form the
     * update list, with conflicts resolved on the key columns.
     */
    private void upsertChildRow(Connection con, ChildRow row) throws SQLException {
        List<String> columns = new ArrayList<>(row.values().keySet());
        List<String> updates = columns.stream().filter(column -> !row.keyColumns().contains(column)).toList();
        String placeholders = String.join(",", Collections.nCopies(columns.size(), "?"));
        String sql;
        if (mysql) {
            // When every column is part of the key there is nothing to update. MySQL then uses
            // INSERT IGNORE and SQLite uses DO NOTHING, since an empty assignment list is not
            // valid SQL.
            String prefix = updates.isEmpty() ? "INSERT IGNORE INTO " : "INSERT INTO ";
            sql = prefix + row.table() + "(" + String.join(",", columns) + ") VALUES(" + placeholders + ")";
            if (!updates.isEmpty()) {
                sql += " ON DUPLICATE KEY UPDATE " + String.join(",",
                        updates.stream().map(column -> column + "=VALUES(" + column + ")").toList());
            }
        } else {
            // SQLite needs the conflict target spelled out, so the key columns double as the ON
            // CONFLICT column list.
            sql = "INSERT INTO " + row.table() + "(" + String.join(",", columns) + ") VALUES(" + placeholders + ")"
                    + " ON CONFLICT(" + String.join(",", row.keyColumns()) + ") ";
            sql += updates.isEmpty() ? "DO NOTHING" : "DO UPDATE SET " + String.join(",",
                    updates.stream().map(column -> column + "=excluded." + column).toList());
        }
        try (PreparedStatement statement = con.prepareStatement(sql)) {
            int index = 1;
            for (String column : columns) statement.setObject(index++, row.values().get(column));
            statement.executeUpdate();
        }
    }
    /**
     * All four queue methods hold the service monitor, so a queue change waits for a save in
     * progress. A key queued during the flush is therefore not erased by the clear that follows
     * the commit.
     */
    public synchronized void queuePlacedBlockAdd(UUID islandId, BlockKey key) {
        placedBlockAdds.computeIfAbsent(islandId, ignored -> ConcurrentHashMap.newKeySet()).add(key);
        Set<BlockKey> removals = placedBlockRemoves.get(islandId);
        // Adding cancels any pending removal of the same key, so add then remove leaves only the
        // removal, and remove then add leaves only the insert.
        if (removals != null) removals.remove(key);
    }

    public synchronized void queuePlacedBlockRemove(UUID islandId, BlockKey key) {
        placedBlockRemoves.computeIfAbsent(islandId, ignored -> ConcurrentHashMap.newKeySet()).add(key);
        Set<BlockKey> adds = placedBlockAdds.get(islandId);
        if (adds != null) adds.remove(key);
    }

    public synchronized void queueGeneratedBlockAdd(UUID islandId, BlockKey key) {
        generatedBlockAdds.computeIfAbsent(islandId, ignored -> ConcurrentHashMap.newKeySet()).add(key);
        Set<BlockKey> removals = generatedBlockRemoves.get(islandId);
        if (removals != null) removals.remove(key);
    }

    public synchronized void queueGeneratedBlockRemove(UUID islandId, BlockKey key) {
        generatedBlockRemoves.computeIfAbsent(islandId, ignored -> ConcurrentHashMap.newKeySet()).add(key);
        Set<BlockKey> adds = generatedBlockAdds.get(islandId);
        if (adds != null) adds.remove(key);
    }

    /**
     * Batches every queued placed-block insert and delete, for all islands, onto the caller's
     * connection, which commits or discards them with the island data.
     */
    private void flushPlacedBlockChangesSync(Connection con) throws SQLException {
        try (PreparedStatement insert = con.prepareStatement(placedBlockUpsertSql());
             PreparedStatement delete = con.prepareStatement("DELETE FROM placed_blocks WHERE island_id=? AND block_key=?")) {
            long now = System.currentTimeMillis();
            for (Map.Entry<UUID, Set<BlockKey>> entry : placedBlockAdds.entrySet()) {
                for (BlockKey key : entry.getValue()) {
                    insert.setString(1, entry.getKey().toString());
                    insert.setString(2, key.toString());
                    insert.setLong(3, now);
                    insert.addBatch();
                }
            }
            for (Map.Entry<UUID, Set<BlockKey>> entry : placedBlockRemoves.entrySet()) {
                for (BlockKey key : entry.getValue()) {
                    delete.setString(1, entry.getKey().toString());
                    delete.setString(2, key.toString());
                    delete.addBatch();
                }
            }
            // Inserts run before deletes. Since a key sits in only one of an island's two sets,
            // the order does not change the outcome for any single key.
            insert.executeBatch();
            delete.executeBatch();
        }
    }

    private void flushGeneratedBlockChangesSync(Connection con) throws SQLException {
        try (PreparedStatement insert = con.prepareStatement(generatedBlockUpsertSql());
             PreparedStatement delete = con.prepareStatement("DELETE FROM generated_blocks WHERE island_id=? AND block_key=?")) {
            long now = System.currentTimeMillis();
            for (Map.Entry<UUID, Set<BlockKey>> entry : generatedBlockAdds.entrySet()) {
                for (BlockKey key : entry.getValue()) {
                    insert.setString(1, entry.getKey().toString());
                    insert.setString(2, key.toString());
                    insert.setLong(3, now);
                    insert.addBatch();
                }
            }
            for (Map.Entry<UUID, Set<BlockKey>> entry : generatedBlockRemoves.entrySet()) {
                for (BlockKey key : entry.getValue()) {
                    delete.setString(1, entry.getKey().toString());
                    delete.setString(2, key.toString());
                    delete.addBatch();
                }
            }
            insert.executeBatch();
            delete.executeBatch();
        }
    }

    /**
     * Every save flushes all islands' queues, so after a commit every queue is emptied, not only
     * the queues of the saved islands.
     */
    private void clearQueuedBlockChanges() {
        placedBlockAdds.clear();
        placedBlockRemoves.clear();
        generatedBlockAdds.clear();
        generatedBlockRemoves.clear();
    }

    /**
     * Drops queued block changes for one island only; used after deletion or reset so that a later
     * flush does not write rows back for it.
     */
    private void clearQueuedBlockChanges(UUID islandId) {
        placedBlockAdds.remove(islandId);
        placedBlockRemoves.remove(islandId);
        generatedBlockAdds.remove(islandId);
        generatedBlockRemoves.remove(islandId);
    }

    /**
     * Deletes the island and all its rows in one transaction on the island executor. A SQL failure
     * rolls nothing into the database and fails the returned future.
     */
    public CompletableFuture<Void> deleteIsland(Island island) {
        return CompletableFuture.runAsync(() -> {
            try (Connection con = connection()) {
                con.setAutoCommit(false);
                // Child tables are cleared first and the islands row last, all inside the same
                // transaction. Pet rows and financial operation records are not in this list.
                for (String table : List.of("island_members", "island_upgrades", "island_missions", "island_player_missions", "island_mission_positions", "island_settings", "island_warps", "placed_blocks", "generated_blocks", "island_bank_transactions", "island_role_permissions", "island_bank_state", "island_reset_data", "island_visit_warp", "island_dimensions", "island_dimension_scores", "island_reputation_votes", "island_progression_state")) {
                    try (PreparedStatement ps = con.prepareStatement("DELETE FROM " + table + " WHERE island_id=?")) {
                        ps.setString(1, island.getId().toString());
                        ps.executeUpdate();
                    }
                }
                try (PreparedStatement ps = con.prepareStatement("DELETE FROM top_cache WHERE island_id=?")) {
                    ps.setString(1, island.getId().toString());
                    ps.executeUpdate();
                }
                try (PreparedStatement ps = con.prepareStatement("DELETE FROM islands WHERE id=?")) {
                    ps.setString(1, island.getId().toString());
                    ps.executeUpdate();
                }
                con.commit();
                // The per-island clear takes the service monitor, the same one queue updates and
                // flushes use.
                synchronized (this) {
                    clearQueuedBlockChanges(island.getId());
                }
                // Removing the baseline makes any later save of the same id treat every child row
                // as new.
                persistedSnapshots.remove(island.getId());
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Falha ao deletar ilha", e);
                throw new CompletionException(e);
            }
        }, islandExecutor.executor());
    }

    /**
     * Two-step financial save: a PREPARED record is written in its own transaction, then the
     * island, the ledger row and the move to COMMITTED go into one transaction. If preparing
     * fails, nothing else is written and false is returned.
     */
    public boolean saveIslandAndBankTransactionSync(Island island, UUID actor, String type, double amount, double tax, double balanceBefore, double balanceAfter, String description) {
        if (island == null) return false;
        UUID operationId = UUID.randomUUID();
        if (!prepareFinancialOperation(operationId, island.getId(), actor, type, amount,
                balanceBefore, balanceAfter, description)) return false;
        boolean saved = saveIslandAndBankTransactionSync(operationId,
                FinancialOperationState.COMMITTED, island, actor, type, amount, tax,
                balanceBefore, balanceAfter, description);
        // When the atomic save fails, the record is moved to RECOVERY_REQUIRED with a null
        // expected state, so the update applies whatever state the record holds.
        if (!saved) {
            transitionFinancialOperation(operationId, null,
                    FinancialOperationState.RECOVERY_REQUIRED,
                    "Falha ao confirmar transacao SQL atomica.");
        }
        return saved;
    }

        /**
         * Overload for callers that prepared the operation themselves and pick the final state.
         * The snapshot is taken on the caller's thread, then the confirmed island call waits for
         * the atomic save.
         */
        public boolean saveIslandAndBankTransactionSync(UUID operationId,
                FinancialOperationState finalState, Island island, UUID actor,
                String type, double amount, double tax, double balanceBefore,
                double balanceAfter, String description) {
        if (operationId == null || finalState == null || island == null) return false;
        IslandSaveRequest request = snapshotRequest(island);
        return callIslandConfirmed(() -> saveIslandAndBankTransaction(operationId, finalState,
                request, actor, type, amount, tax, balanceBefore, balanceAfter, description));
        }

        /**
         * Inserts the journal entry in PREPARED state with created_at and updated_at both set to
         * now. A duplicate operation id fails the insert and returns false.
         */
        public boolean prepareFinancialOperation(UUID operationId, UUID islandId,
                UUID actor, String type, double amount, double balanceBefore,
                double balanceAfter, String details) {
        if (!islandExecutor.ownsCurrentThread()) {
            return callIslandConfirmed(() -> prepareFinancialOperation(operationId, islandId,
                    actor, type, amount, balanceBefore, balanceAfter, details));
        }
        String sql = "INSERT INTO financial_operations(operation_id,island_id,"
                + "actor_uuid,operation_type,amount,balance_before,balance_after,state,"
                + "details,created_at,updated_at) VALUES(?,?,?,?,?,?,?,?,?,?,?)";
        long now = System.currentTimeMillis();
        try (Connection con = connection(); PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, operationId.toString());
            ps.setString(2, islandId.toString());
            if (actor == null) ps.setNull(3, Types.VARCHAR); else ps.setString(3, actor.toString());
            ps.setString(4, type);
            ps.setDouble(5, amount);
            ps.setDouble(6, balanceBefore);
            ps.setDouble(7, balanceAfter);
            ps.setString(8, FinancialOperationState.PREPARED.name());
            ps.setString(9, details);
            ps.setLong(10, now);
            ps.setLong(11, now);
            return ps.executeUpdate() == 1;
        } catch (SQLException exception) {
            plugin.getLogger().log(Level.SEVERE, "Falha ao preparar operacao financeira " + operationId, exception);
            return false;
        }
        }

        /**
         * Moves an operation to the next state. A non-null expected state adds a compare-and-set
         * guard, and the result is true only when exactly one row changed.
         */
        public boolean transitionFinancialOperation(UUID operationId,
                FinancialOperationState expected, FinancialOperationState next, String details) {
        if (!islandExecutor.ownsCurrentThread()) {
            return callIslandConfirmed(() -> transitionFinancialOperation(operationId,
                    expected, next, details));
        }
        // The extra AND state=? clause exists only when expected is given, which is why the fifth
        // parameter is bound only in that case.
        String sql = "UPDATE financial_operations SET state=?,details=?,updated_at=? WHERE operation_id=?"
                + (expected == null ? "" : " AND state=?");
        try (Connection con = connection(); PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, next.name());
            ps.setString(2, details);
            ps.setLong(3, System.currentTimeMillis());
            ps.setString(4, operationId.toString());
            if (expected != null) ps.setString(5, expected.name());
            return ps.executeUpdate() == 1;
        } catch (SQLException exception) {
            plugin.getLogger().log(Level.SEVERE, "Falha ao atualizar operacao financeira " + operationId, exception);
            return false;
        }
        }

        /**
         * Counts operations left in a state that may need recovery. It returns -1 on query
         * failure, so failure stays distinct from zero open operations.
         */
        public int countRecoverableFinancialOperations() {
        if (!historyExecutor.ownsCurrentThread()) {
            return callHistoryConfirmed(this::countRecoverableFinancialOperations);
        }
        try (Connection con = connection(); Statement statement = con.createStatement();
             ResultSet result = statement.executeQuery("SELECT COUNT(*) FROM financial_operations WHERE state IN ('PREPARED','EXTERNAL_APPLIED','DB_COMMITTED','RECOVERY_REQUIRED')")) {
            return result.next() ? result.getInt(1) : 0;
        } catch (SQLException exception) {
            plugin.getLogger().log(Level.SEVERE, "Falha ao consultar operacoes financeiras recuperaveis", exception);
            return -1;
        }
        }

            /**
             * Atomic financial save under the service monitor: island upsert, ledger insert,
             * operation state change and block flush all commit together or not at all.
             */
            private synchronized boolean saveIslandAndBankTransaction(UUID operationId,
                FinancialOperationState finalState, IslandSaveRequest request,
                UUID actor, String type, double amount, double tax, double balanceBefore,
                double balanceAfter, String description) {
        try (Connection con = connection()) {
            con.setAutoCommit(false);
            writeIsland(con, request.snapshot());
            insertBankTransaction(con, request.snapshot().id(), actor, type, amount, tax, balanceBefore, balanceAfter, description);
            try (PreparedStatement operation = con.prepareStatement(
                    "UPDATE financial_operations SET state=?,details=?,updated_at=? WHERE operation_id=? AND state IN ('PREPARED','EXTERNAL_APPLIED','DB_COMMITTED')")) {
                operation.setString(1, finalState.name());
                // The ledger description is also written as the operation's details.
                operation.setString(2, description);
                operation.setLong(3, System.currentTimeMillis());
                operation.setString(4, operationId.toString());
                // A missing or already-moved record throws before commit, so the island and ledger
                // writes of this attempt are not committed either.
                if (operation.executeUpdate() != 1) throw new SQLException("Operacao financeira preparada ausente.");
            }
            flushPlacedBlockChangesSync(con);
            flushGeneratedBlockChangesSync(con);
            con.commit();
            // As in the other save paths, queues and the baseline change only after a successful
            // commit.
            clearQueuedBlockChanges();
            persistedSnapshots.put(request.snapshot().id(), request.snapshot());
            request.island().clearDirtyIfVersion(request.snapshot().dirtyVersion());
            return true;
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "Falha ao salvar transacao atomica do banco da ilha " + request.snapshot().name(), e);
            return false;
        }
    }

    private void insertBankTransaction(Connection con, UUID islandId, UUID actor, String type, double amount, double tax, double balanceBefore, double balanceAfter, String description) throws SQLException {
        try (PreparedStatement ps = con.prepareStatement("INSERT INTO island_bank_transactions(island_id, actor, type, amount, tax, balance_before, balance_after, created_at, description) VALUES(?,?,?,?,?,?,?,?,?)")) {
            ps.setString(1, islandId.toString());
            // A null actor is recorded as the literal "console", so the ledger actor column never
            // holds NULL from this path.
            ps.setString(2, actor == null ? "console" : actor.toString());
            ps.setString(3, type);
            ps.setDouble(4, amount);
            ps.setDouble(5, tax);
            ps.setDouble(6, balanceBefore);
            ps.setDouble(7, balanceAfter);
            ps.setLong(8, System.currentTimeMillis());
            ps.setString(9, description);
            ps.executeUpdate();
        }
    }

    /**
     * Reads newest-first from the history executor. The limit has a floor of 1 and no upper bound.
     */
    public List<BankTransaction> loadBankTransactions(UUID islandId, int limit) {
        if (!historyExecutor.ownsCurrentThread()) {
            return callHistoryConfirmed(() -> loadBankTransactions(islandId, limit));
        }
        List<BankTransaction> transactions = new ArrayList<>();
        String sql = "SELECT * FROM island_bank_transactions WHERE island_id=? ORDER BY created_at DESC LIMIT ?";
        try (Connection con = connection(); PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, islandId.toString());
            ps.setInt(2, Math.max(1, limit));
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    transactions.add(new BankTransaction(rs.getLong("id"), rs.getString("actor"), rs.getString("type"), rs.getDouble("amount"), rs.getDouble("tax"), rs.getDouble("balance_before"), rs.getDouble("balance_after"), rs.getLong("created_at"), rs.getString("description")));
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Falha ao carregar historico do banco", e);
        }
        return transactions;
    }


    /**
     * Loads per-dimension block scores. A SQL failure is logged and the map built so far is
     * returned instead of throwing, unlike the island loaders.
     */
    public Map<UUID, Map<IslandDimension, Long>> loadDimensionScores() {
        if (!islandExecutor.ownsCurrentThread()) {
            return callIslandConfirmed(this::loadDimensionScores);
        }
        Map<UUID, Map<IslandDimension, Long>> result = new HashMap<>();
        try (Connection con = connection(); Statement st = con.createStatement();
             ResultSet rs = st.executeQuery("SELECT island_id, dimension, score FROM island_dimension_scores")) {
            while (rs.next()) {
                try {
                    UUID islandId = UUID.fromString(rs.getString("island_id"));
                    IslandDimension dimension = IslandDimension.valueOf(rs.getString("dimension").toUpperCase(Locale.ROOT));
                    // Dimension names are matched case-insensitively and negative scores are
                    // stored in memory as 0.
                    result.computeIfAbsent(islandId, ignored -> new EnumMap<>(IslandDimension.class))
                            .put(dimension, Math.max(0L, rs.getLong("score")));
                } catch (IllegalArgumentException ignored) {
                    // Linha legada/corrompida isolada; o restante do mapa continua valido.
                }
            }
        } catch (SQLException exception) {
            plugin.getLogger().log(Level.SEVERE, "Falha ao carregar pontuacao de blocos por dimensao", exception);
        }
        return result;
    }

    /**
     * Fire-and-forget upsert on (island, dimension); the score is clamped to at least 0 and a
     * failure is only logged.
     */
    public void saveDimensionScore(UUID islandId, IslandDimension dimension, long score) {
        if (islandId == null || dimension == null) return;
        CompletableFuture.runAsync(() -> {
            String sql = mysql
                    ? "INSERT INTO island_dimension_scores(island_id, dimension, score, updated_at) VALUES(?,?,?,?) ON DUPLICATE KEY UPDATE score=VALUES(score), updated_at=VALUES(updated_at)"
                    : "INSERT INTO island_dimension_scores(island_id, dimension, score, updated_at) VALUES(?,?,?,?) ON CONFLICT(island_id, dimension) DO UPDATE SET score=excluded.score, updated_at=excluded.updated_at";
            try (Connection con = connection(); PreparedStatement ps = con.prepareStatement(sql)) {
                ps.setString(1, islandId.toString());
                ps.setString(2, dimension.name());
                ps.setLong(3, Math.max(0L, score));
                ps.setLong(4, System.currentTimeMillis());
                ps.executeUpdate();
            } catch (SQLException exception) {
                plugin.getLogger().log(Level.SEVERE, "Falha ao salvar pontuacao de blocos da ilha " + islandId, exception);
            }
        }, islandExecutor.executor());
    }

    /**
     * Fire-and-forget removal of all dimension scores of one island; no future is returned, so
     * callers cannot wait on it.
     */
    public void deleteDimensionScores(UUID islandId) {
        if (islandId == null) return;
        CompletableFuture.runAsync(() -> {
            try (Connection con = connection(); PreparedStatement ps = con.prepareStatement("DELETE FROM island_dimension_scores WHERE island_id=?")) {
                ps.setString(1, islandId.toString());
                ps.executeUpdate();
            } catch (SQLException exception) {
                plugin.getLogger().log(Level.SEVERE, "Falha ao limpar pontuacao de blocos da ilha " + islandId, exception);
            }
        }, islandExecutor.executor());
    }

    /**
     * Clears the data a full island reset discards, in one transaction on the island executor. A
     * null id completes normally without touching the database, because the check runs inside the
     * task.
     */
    public CompletableFuture<Void> clearIslandResetHistory(UUID islandId, boolean clearBankTransactions) {
        return CompletableFuture.runAsync(() -> {
            if (islandId == null) return;
            try (Connection con = connection()) {
                con.setAutoCommit(false);
                // Members, upgrades, bank state, reset data, dimensions, reputation and
                // progression are not in this list and survive the reset. Bank transactions are
                // cleared only when requested.
                List<String> tables = new ArrayList<>(List.of(
                        "island_missions", "island_player_missions", "island_mission_positions",
                        "island_settings", "island_warps", "placed_blocks", "generated_blocks",
                     "island_role_permissions", "island_visit_warp", "island_dimension_scores"));
                if (clearBankTransactions) tables.add("island_bank_transactions");
                for (String table : tables) {
                    try (PreparedStatement ps = con.prepareStatement("DELETE FROM " + table + " WHERE island_id=?")) {
                        ps.setString(1, islandId.toString());
                        ps.executeUpdate();
                    }
                }
                try (PreparedStatement ps = con.prepareStatement("DELETE FROM top_cache WHERE island_id=?")) {
                    ps.setString(1, islandId.toString());
                    ps.executeUpdate();
                }
                con.commit();
                synchronized (this) {
                    clearQueuedBlockChanges(islandId);
                }
                // Dropping the baseline makes the next save upsert every remaining child row,
                // which refills tables this method emptied.
                persistedSnapshots.remove(islandId);
            } catch (SQLException exception) {
                plugin.getLogger().log(Level.SEVERE, "Falha ao limpar dados persistentes do reset completo da ilha " + islandId, exception);
                throw new CompletionException(exception);
            }
        }, islandExecutor.executor());
    }


    /**
     * Replaces the whole ranking for one type: it deletes the old rows and inserts the new entries
     * in one transaction. Failures are only logged, and no future is returned.
     */
    public void saveTopCache(String type, List<TopEntry> entries) {
        CompletableFuture.runAsync(() -> {
            try (Connection con = connection()) {
                con.setAutoCommit(false);
                try (PreparedStatement delete = con.prepareStatement("DELETE FROM top_cache WHERE type=?")) {
                    delete.setString(1, type);
                    delete.executeUpdate();
                }
                try (PreparedStatement insert = con.prepareStatement("INSERT INTO top_cache(type, position, island_id, value, owner_name, island_name) VALUES(?,?,?,?,?,?)")) {
                    for (TopEntry entry : entries) {
                        insert.setString(1, type);
                        insert.setInt(2, entry.position());
                        insert.setString(3, entry.islandId().toString());
                        insert.setDouble(4, entry.value());
                        insert.setString(5, entry.ownerName());
                        insert.setString(6, entry.islandName());
                        insert.addBatch();
                    }
                    insert.executeBatch();
                }
                con.commit();
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Falha ao salvar top cache", e);
            }
        }, islandExecutor.executor());
    }

        /**
         * Stops new saves, writes dirty islands and queued blocks in one final transaction, then
         * stops the executors and closes the pool. Each wait is bounded by the shutdown timeout.
         */
        public void shutdown(Collection<Island> islands) {
        // Cleared first, so save calls that check the flag fail fast while the final flush runs.
        accepting = false;
        // Clamped to 1..60 seconds. For example, 0 becomes 1 and 120 becomes 60. The same value
        // bounds the final flush and each executor's graceful shutdown.
        int timeoutSeconds = Math.max(1, Math.min(60, plugin.getConfig()
                .getInt("performance.database-shutdown-timeout-seconds", 15)));
        List<IslandSaveRequest> requests = new ArrayList<>();
        if (islands != null) for (Island island : islands) if (island != null && island.isDirty()) requests.add(snapshotRequest(island));
        try {
            // The flush runs on the island executor because connection() refuses other threads,
            // and shutdown waits for it here.
            CompletableFuture<Void> finalFlush = CompletableFuture.runAsync(
                    () -> {
                        if (!saveRequestsSync(requests, "Falha ao finalizar armazenamento")) {
                            throw new CompletionException(new IllegalStateException("Falha no flush final do armazenamento."));
                        }
                    }, islandExecutor.executor());
            finalFlush.get(timeoutSeconds, TimeUnit.SECONDS);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            plugin.getLogger().log(Level.SEVERE, "Desligamento do armazenamento interrompido.", exception);
        } catch (ExecutionException | TimeoutException exception) {
            plugin.getLogger().log(Level.SEVERE, "Nao foi possivel concluir todas as tarefas do armazenamento antes do desligamento.", exception);
        }
        // The executors stop only after the final flush has finished, failed or timed out.
        islandExecutor.shutdownGracefully(Duration.ofSeconds(timeoutSeconds));
        marketExecutor.shutdownGracefully(Duration.ofSeconds(timeoutSeconds));
        historyExecutor.shutdownGracefully(Duration.ofSeconds(timeoutSeconds));
        // Only MySQL has a pool to close; SQLite connections were closed by each call.
        if (hikari != null) hikari.close();
        }

        /**
         * Pairs the live island with its snapshot, so the save writes the frozen state but clears
         * the dirty flag on the live object.
         */
        private IslandSaveRequest snapshotRequest(Island island) {
        return new IslandSaveRequest(island, island.snapshot());
        }

        /**
         * A false result becomes an exceptional future wrapping IllegalStateException with the
         * given message.
         */
        private CompletableFuture<Void> saveRequestsAsync(List<IslandSaveRequest> requests, String errorMessage) {
        return CompletableFuture.runAsync(() -> {
                if (!saveRequestsSync(requests, errorMessage)) {
                throw new CompletionException(new IllegalStateException(errorMessage));
                }
        }, islandExecutor.executor());
        }

        /**
         * Writes all requested islands and every queued block change in one transaction under the
         * service monitor. If any island fails, nothing is committed, and the queues and baselines
         * stay as they were.
         */
        private synchronized boolean saveRequestsSync(List<IslandSaveRequest> requests, String errorMessage) {
        // Returns true without opening a connection only when there are no islands to save and all
        // four block queues are empty.
        if (requests.isEmpty() && placedBlockAdds.isEmpty()
                && placedBlockRemoves.isEmpty() && generatedBlockAdds.isEmpty()
                && generatedBlockRemoves.isEmpty()) return true;
        try (Connection con = connection()) {
            con.setAutoCommit(false);
            for (IslandSaveRequest request : requests) writeIsland(con, request.snapshot());
            flushPlacedBlockChangesSync(con);
            flushGeneratedBlockChangesSync(con);
            con.commit();
            // After commit, the block queues are emptied and each island's baseline and dirty
            // version advance together.
            clearQueuedBlockChanges();
            for (IslandSaveRequest request : requests) {
                persistedSnapshots.put(request.snapshot().id(), request.snapshot());
                request.island().clearDirtyIfVersion(request.snapshot().dirtyVersion());
            }
            return true;
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, errorMessage, e);
            return false;
        }
        }

    /**
     * The 26 placeholders follow the column order bound by writeIsland, indexes 1 to 26. On
     * conflict with an existing id every other column is overwritten.
     */
    private String islandUpsertSql() {
        String columns = "(id, owner, owner_name, name, world, center_x, center_y, center_z, home_x, home_y, home_z, home_yaw, home_pitch, border_size, level, xp, bank, public_island, selected_border, schematic_id, grid_index, created_at, status, welcome_message, icon_material, locked)";
        String values = " VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
        if (mysql) {
            return "INSERT INTO islands" + columns + values + " ON DUPLICATE KEY UPDATE owner=VALUES(owner), owner_name=VALUES(owner_name), name=VALUES(name), world=VALUES(world), center_x=VALUES(center_x), center_y=VALUES(center_y), center_z=VALUES(center_z), home_x=VALUES(home_x), home_y=VALUES(home_y), home_z=VALUES(home_z), home_yaw=VALUES(home_yaw), home_pitch=VALUES(home_pitch), border_size=VALUES(border_size), level=VALUES(level), xp=VALUES(xp), bank=VALUES(bank), public_island=VALUES(public_island), selected_border=VALUES(selected_border), schematic_id=VALUES(schematic_id), grid_index=VALUES(grid_index), created_at=VALUES(created_at), status=VALUES(status), welcome_message=VALUES(welcome_message), icon_material=VALUES(icon_material), locked=VALUES(locked)";
        }
        return "INSERT INTO islands" + columns + values + " ON CONFLICT(id) DO UPDATE SET owner=excluded.owner, owner_name=excluded.owner_name, name=excluded.name, world=excluded.world, center_x=excluded.center_x, center_y=excluded.center_y, center_z=excluded.center_z, home_x=excluded.home_x, home_y=excluded.home_y, home_z=excluded.home_z, home_yaw=excluded.home_yaw, home_pitch=excluded.home_pitch, border_size=excluded.border_size, level=excluded.level, xp=excluded.xp, bank=excluded.bank, public_island=excluded.public_island, selected_border=excluded.selected_border, schematic_id=excluded.schematic_id, grid_index=excluded.grid_index, created_at=excluded.created_at, status=excluded.status, welcome_message=excluded.welcome_message, icon_material=excluded.icon_material, locked=excluded.locked";
    }

    /**
     * Re-adding an existing placed block only refreshes its created_at to the flush time.
     */
    private String placedBlockUpsertSql() {
        if (mysql) {
            return "INSERT INTO placed_blocks(island_id, block_key, created_at) VALUES(?,?,?) ON DUPLICATE KEY UPDATE created_at=VALUES(created_at)";
        }
        return "INSERT INTO placed_blocks(island_id, block_key, created_at) VALUES(?,?,?) ON CONFLICT(island_id, block_key) DO UPDATE SET created_at=excluded.created_at";
    }

    private String generatedBlockUpsertSql() {
        if (mysql) {
            return "INSERT INTO generated_blocks(island_id, block_key, created_at) VALUES(?,?,?) ON DUPLICATE KEY UPDATE created_at=VALUES(created_at)";
        }
        return "INSERT INTO generated_blocks(island_id, block_key, created_at) VALUES(?,?,?) ON CONFLICT(island_id, block_key) DO UPDATE SET created_at=excluded.created_at";
    }

    private String reputationVoteUpsertSql() {
        if (mysql) {
            return "INSERT INTO island_reputation_votes(island_id, voter_uuid, category_id, vote_value, updated_at) VALUES(?,?,?,?,?) " +
                    "ON DUPLICATE KEY UPDATE vote_value=VALUES(vote_value), updated_at=VALUES(updated_at)";
        }
        return "INSERT INTO island_reputation_votes(island_id, voter_uuid, category_id, vote_value, updated_at) VALUES(?,?,?,?,?) " +
                "ON CONFLICT(island_id, voter_uuid, category_id) DO UPDATE SET vote_value=excluded.vote_value, updated_at=excluded.updated_at";
    }

    /**
     * Upsert for meta rows, used by nextGridIndex to store the next slot.
     */
    private String metaUpsertSql() {
        if (mysql) {
            return "INSERT INTO meta(meta_key, meta_value) VALUES(?,?) ON DUPLICATE KEY UPDATE meta_value=VALUES(meta_value)";
        }
        return "INSERT INTO meta(meta_key, meta_value) VALUES(?,?) ON CONFLICT(meta_key) DO UPDATE SET meta_value=excluded.meta_value";
    }

        /**
         * Holds the live island and the immutable snapshot taken from it, so the write and the
         * later dirty-flag clear refer to the same state.
         */
        private record IslandSaveRequest(Island island, IslandSnapshot snapshot) {}
}
