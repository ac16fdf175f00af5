/*
 * Runs queries over one JDBC connection. executeQuery renders the SELECT to SQL text, executes it
 * on a fresh statement, and wraps the statement and its result set in a row set the caller must
 * close. Every SQLException is rethrown as an unchecked IllegalStateException that keeps the
 * message and cause.
 */
package com._1c.dmf.sqlframework.postgresql;

import com._1c.dmf.sql.ISqlRowSet;
import com._1c.dmf.sql.operators.SelectOperator;
import com._1c.dmf.sqlframework.ISqlConnection;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;

/**
 * An {@link ISqlConnection} over one JDBC connection.
 */
class PostgresqlConnection implements ISqlConnection {
    private final Connection connection;

    PostgresqlConnection(Connection connection) {
        this.connection = connection;
    }

    @Override
    public ISqlRowSet executeQuery(SelectOperator query, Map<String, Object> parameters) {
        String sql = new PostgresqlSqlRenderer().render(query);
        try {
            Statement statement = connection.createStatement();
            // The statement goes to the row set instead of being closed here, because closing it
            // would also close the result set the caller still reads.
            return new RowSet(statement, statement.executeQuery(sql));
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    @Override
    public void close() {
        try {
            connection.close();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * The rows of a query result.
     */
    private static class RowSet implements ISqlRowSet {
        private final Statement statement;
        private final ResultSet resultSet;

        RowSet(Statement statement, ResultSet resultSet) {
            this.statement = statement;
            this.resultSet = resultSet;
        }

        @Override
        public boolean next() {
            try {
                return resultSet.next();
            } catch (SQLException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        }

        @Override
        public void close() {
            try {
                // Under JDBC, closing a statement also closes its result set, so this one call
                // releases both.
                statement.close();
            } catch (SQLException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        }
    }
}
