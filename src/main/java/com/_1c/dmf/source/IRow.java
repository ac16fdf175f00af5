package com._1c.dmf.source;

/**
 * A row of a {@link Source}.
 */
public interface IRow {

    /**
     * The value of a column of the source's query, by its name.
     */
    Object getValue(String column);
}
