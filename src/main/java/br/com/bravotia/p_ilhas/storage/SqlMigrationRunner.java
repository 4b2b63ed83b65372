package br.com.bravotia.p_ilhas.storage;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Comparator;
import java.util.List;

/**
 * Versioned schema migrations. Applied versions are recorded in schema_migrations, and the schema
 * version is the highest recorded one. The SQL is the same on SQLite and MySQL.
 */
public final class SqlMigrationRunner {

    /**
     * A migration with no statements still counts: applying it records its version.
     */
    public record Migration(int version, String name, List<String> statements) {
    }

    private SqlMigrationRunner() {}

    /**
     * Applies, in version order, each migration newer than the stored version, each in its own
     * transaction together with its record. A failing migration is rolled back and thrown, so the
     * stored version stays at the last one that succeeded. MySQL commits DDL implicitly, which is
     * why migration statements are written to be safe to repeat. Returns the schema version.
     */
    public static int migrate(Connection connection, List<Migration> migrations, long nowMillis) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS schema_migrations (version INT PRIMARY KEY, name VARCHAR(128), applied_at BIGINT)");
        }
        int current = currentVersion(connection);
        boolean autoCommit = connection.getAutoCommit();
        try {
            connection.setAutoCommit(false);
            for (Migration migration : migrations.stream().sorted(Comparator.comparingInt(Migration::version)).toList()) {
                if (migration.version() <= current) continue;
                try (Statement statement = connection.createStatement();
                     PreparedStatement record = connection.prepareStatement(
                             "INSERT INTO schema_migrations(version, name, applied_at) VALUES(?,?,?)")) {
                    for (String sql : migration.statements()) statement.executeUpdate(sql);
                    record.setInt(1, migration.version());
                    record.setString(2, migration.name());
                    record.setLong(3, nowMillis);
                    record.executeUpdate();
                    connection.commit();
                } catch (SQLException exception) {
                    try {
                        connection.rollback();
                    } catch (SQLException rollbackFailure) {
                        exception.addSuppressed(rollbackFailure);
                    }
                    throw new SQLException("Falha na migracao " + migration.version() + " (" + migration.name() + ")", exception);
                }
                current = migration.version();
            }
        } finally {
            connection.setAutoCommit(autoCommit);
        }
        return current;
    }

    private static int currentVersion(Connection connection) throws SQLException {
        try (Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery("SELECT MAX(version) FROM schema_migrations")) {
            return rs.next() ? rs.getInt(1) : 0;
        }
    }
}
