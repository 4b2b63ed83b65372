/*
 * Checks SqlMigrationRunner.migrate against an in-memory SQLite database. migrate returns the
 * version reached and records each applied migration in schema_migrations. It skips migrations
 * already applied and keeps no part of one whose statements fail.
 */
package br.com.bravotia.p_ilhas.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.junit.jupiter.api.Test;

class SqlMigrationRunnerTest {

    /**
     * Version 1 has no statements. Version 2 creates a table and inserts one row, which a second
     * application would duplicate.
     */
    private static final List<SqlMigrationRunner.Migration> MIGRATIONS = List.of(
            new SqlMigrationRunner.Migration(1, "baseline", List.of()),
            new SqlMigrationRunner.Migration(2, "notes", List.of("CREATE TABLE notes (id INT)", "INSERT INTO notes VALUES (1)")));

    @Test
    void secondRunAppliesNothing() throws SQLException {
        try (Connection con = DriverManager.getConnection("jdbc:sqlite::memory:")) {
            assertEquals(2, SqlMigrationRunner.migrate(con, MIGRATIONS, 1L));
            // The second run still returns 2 but applies nothing, as the single notes row and the
            // two schema_migrations rows show.
            assertEquals(2, SqlMigrationRunner.migrate(con, MIGRATIONS, 2L));
            assertEquals(1, count(con, "SELECT COUNT(*) FROM notes"));
            assertEquals(2, count(con, "SELECT COUNT(*) FROM schema_migrations"));
        }
    }

    @Test
    void failingMigrationKeepsVersion() throws SQLException {
        List<SqlMigrationRunner.Migration> broken = List.of(MIGRATIONS.get(0),
                new SqlMigrationRunner.Migration(2, "broken", List.of("CREATE TABLE notes (id INT)", "INSERT INTO missing VALUES (1)")));
        try (Connection con = DriverManager.getConnection("jdbc:sqlite::memory:")) {
            // The insert into a table that does not exist makes version 2 throw.
            assertThrows(SQLException.class, () -> SqlMigrationRunner.migrate(con, broken, 1L));
            // Returns 1, so version 1 stayed recorded and the broken version 2 did not.
            assertEquals(1, SqlMigrationRunner.migrate(con, MIGRATIONS.subList(0, 1), 2L));
            // The rolled-back CREATE TABLE left nothing behind, so the fixed migration applies.
            assertEquals(2, SqlMigrationRunner.migrate(con, MIGRATIONS, 3L));
        }
    }

    private static int count(Connection con, String sql) throws SQLException {
        try (ResultSet rs = con.createStatement().executeQuery(sql)) {
            // COUNT(*) yields a single row, and its first column is returned.
            return rs.getInt(1);
        }
    }
}
