/*
 * Runs PostgresqlDataSource against a live PostgreSQL server over JDBC. The connection settings
 * come from the standard PG environment variables, with a default for each. Each test creates its
 * own table with plain SQL through DriverManager and checks what the data source reports, or how
 * DataChecker answers through its ISqlConnection. The table is dropped in a finally block, so a
 * failed assertion still cleans up.
 */
package com._1c.dmf.sqlframework.postgresql;

import static com._1c.dmf.sql.SqlIdentifier.name;
import static com._1c.dmf.sql.expressions.SqlExpressions.*;
import static com._1c.dmf.sql.types.postgresql.PostgresqlTypes.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com._1c.dmf.internal.migrationbuilder.optimizers.DataChecker;
import com._1c.dmf.sql.SqlExpression;
import com._1c.dmf.sql.SqlType;
import com._1c.dmf.sql.operators.Column;
import com._1c.dmf.sql.operators.ColumnDefinition;
import com._1c.dmf.sql.operators.SqlOperators;
import com._1c.dmf.sql.operators.TableReference;
import com._1c.dmf.sqlframework.ISqlConnection;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;
import java.util.Set;

import org.junit.Test;

/**
 * Tests {@link PostgresqlDataSource} on a live server.
 */
public class PostgresqlDataSourceTest {
    private static final String URL = "jdbc:postgresql://" + env("PGHOST", "localhost") + ":"
            + env("PGPORT", "5432") + "/" + env("PGDATABASE", "dmf_test");
    private static final String USER = env("PGUSER", "postgres");
    private static final String PASSWORD = env("PGPASSWORD", "");

    private final PostgresqlDataSource dataSource = new PostgresqlDataSource(URL, USER, PASSWORD);

    @Test
    public void introspectsTablesAndIndexes() throws Exception {
        // DROP TABLE IF EXISTS first clears a table left by an aborted run. CLUSTER marks the
        // primary key index as clustered, which the index assertion expects.
        execute("DROP TABLE IF EXISTS pgds_types; CREATE TABLE pgds_types (id bytea NOT NULL PRIMARY KEY,"
                + " v varchar(10), t text, n numeric(10,2), b boolean, ts timestamp(0));"
                + " CREATE UNIQUE INDEX pgds_types_v_n ON pgds_types (v, n); CLUSTER pgds_types USING pgds_types_pkey");
        try {
            // The expected definitions are in declaration order: only id is non-nullable and
            // flagged as primary key, and varchar, numeric and timestamp must come back with their
            // length, precision and scale.
            assertEquals(List.of(def(bytea(), false, true), def(varchar(10), true, false), def(text(), true, false),
                    def(numeric(10, 2), true, false), def(bool(), true, false), def(timestamp(0), true, false)),
                    dataSource.getIntrospection().getTables().stream()
                            .filter(t -> t.getTableName().equals(name("pgds_types")))
                            .flatMap(t -> t.getColumns().stream()).map(Column::getDefinition).toList());
            // Each index is summed up as name, unique, clustered and columns. The implicit key
            // index pgds_types_pkey is clustered by the CLUSTER statement; the unique index on (v,
            // n) is not.
            assertEquals(List.of("pgds_types_pkey true true [id]", "pgds_types_v_n true false [v, n]"),
                    dataSource.getIntrospection().getIndexes().stream()
                            .filter(i -> i.getTableName().equals(name("pgds_types")))
                            .map(i -> i.getIndexName() + " " + i.isUnique() + " " + i.isClustered() + " "
                                    + i.getColumns()).toList());
        } finally {
            execute("DROP TABLE pgds_types");
        }
    }

    @Test
    public void checksDataWithQuery() throws Exception {
        // '\x0a01' is bytea hex input for the bytes 10 and 1, and 'it''s' stores an apostrophe, so
        // the query must quote both constants correctly to match.
        execute("DROP TABLE IF EXISTS pgds_data; CREATE TABLE pgds_data (id bytea PRIMARY KEY, v varchar(10),"
                + " b boolean); INSERT INTO pgds_data VALUES ('\\x0a01', 'it''s', true), ('\\x02', 'b', false)");
        try (ISqlConnection connection = dataSource.getSqlConnection()) {
            TableReference table = SqlOperators.table(name("pgds_data"));
            // flag is 1 when b is true and 0 otherwise, so flag IN (1, 2) holds exactly for the
            // row whose b is true.
            SqlExpression flag = caseWhen(List.of(when(eq(column(table, name("b")), constant(true)), constant(1))),
                    constant(0));
            SqlExpression in = in(flag, Set.of(constant(1), constant(2)));
            // The first row meets match, since v = 'it''s' and id is the bytes 10, 1; the second
            // row fails the id test.
            SqlExpression match = and(or(eq(column(table, name("v")), constant(varchar(10), "it's")), not(in)),
                    eq(column(table, name("id")), constant(bytea(), new byte[] {10, 1})));
            // isNoDataInSource is false because the first row meets the condition.
            assertFalse(DataChecker.isNoDataInSource(table, match, connection));
            // Adding NOT in excludes the first row, where b is true and so in holds; the second
            // row already fails match, so no row is left and the check returns true.
            assertTrue(DataChecker.isNoDataInSource(table, and(match, not(in)), connection));
        } finally {
            execute("DROP TABLE pgds_data");
        }
    }

    private static ColumnDefinition def(SqlType type, boolean nullable, boolean primaryKey) {
        return new ColumnDefinition(type, nullable, null, null, primaryKey);
    }

    private static void execute(String sql) throws Exception {
        try (Connection connection = DriverManager.getConnection(URL, USER, PASSWORD)) {
            // One execute call runs several semicolon-separated statements, which the PostgreSQL
            // JDBC driver accepts for SQL without parameters.
            connection.createStatement().execute(sql);
        }
    }

    private static String env(String variable, String defaultValue) {
        // Only an unset variable falls back to the default; a variable set to an empty value is
        // used as it is.
        return System.getenv().getOrDefault(variable, defaultValue);
    }
}
