package com._1c.dmf.sql;

/**
 * The rows a query returned.
 */
public interface ISqlRowSet extends AutoCloseable {

    /**
     * Moves to the next row; false when there is none.
     */
    boolean next();

    @Override
    void close();
}
