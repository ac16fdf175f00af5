/*
 * Runs SELECT queries and returns row sets; closing releases the connection, so it suits
 * try-with-resources.
 */
package com._1c.dmf.sqlframework;

import com._1c.dmf.sql.ISqlRowSet;
import com._1c.dmf.sql.operators.SelectOperator;

import java.util.Map;

/**
 * A connection that runs queries.
 */
public interface ISqlConnection extends AutoCloseable {

    ISqlRowSet executeQuery(SelectOperator query, Map<String, Object> parameters);

    @Override
    void close();
}
