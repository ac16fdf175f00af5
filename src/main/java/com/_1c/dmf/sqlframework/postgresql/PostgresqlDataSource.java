/*
 * Keeps the JDBC URL and credentials and opens a new connection through DriverManager on each
 * connect call. The introspection gets the connect method itself and so opens connections only
 * when it queries. getSqlConnection opens one at once and hands it to the connection wrapper.
 */
package com._1c.dmf.sqlframework.postgresql;

import com._1c.dmf.sqlframework.ISqlConnection;
import com._1c.dmf.sqlframework.ISqlDataSource;
import com._1c.dmf.sqlframework.ISqlIntrospection;
import com.google.common.base.Preconditions;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * A PostgreSQL database reached over JDBC.
 */
public class PostgresqlDataSource implements ISqlDataSource {
    private final String url;
    private final String user;
    private final String password;

    public PostgresqlDataSource(String url, String user, String password) {
        Preconditions.checkNotNull(url, "url must not be null");
        Preconditions.checkNotNull(user, "user must not be null");
        Preconditions.checkNotNull(password, "password must not be null");
        this.url = url;
        this.user = user;
        this.password = password;
    }

    @Override
    public ISqlIntrospection getIntrospection() {
        // A method reference, so nothing connects here and every introspection query asks for its
        // own connection.
        return new PostgresqlIntrospection(this::connect);
    }

    @Override
    public ISqlConnection getSqlConnection() {
        return new PostgresqlConnection(connect());
    }

    private Connection connect() {
        try {
            return DriverManager.getConnection(url, user, password);
        } catch (SQLException e) {
            // Wraps the checked SQLException, keeping its message, because neither the supplier
            // nor the interface methods can throw it.
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
