package com._1c.dmf.internal.migrationbuilder.dbspace;

import com._1c.dmf.sql.operators.ColumnDefinition;

/**
 * A column at one position.
 */
public interface IDbColumnProjection extends IDbObjectProjection {

    ColumnDefinition getColumnDefinition();

    void setColumnDefinition(ColumnDefinition columnDefinition);

    /**
     * Whether the column is computed from other columns.
     */
    boolean isComputed();
}
