/*
 * Column projection with a fixed name and a column definition that can be replaced later. The
 * constructor and the setter pass through the same non-null check, so the definition is never
 * null.
 */
package com._1c.dmf.internal.migrationbuilder.dbspace.impl;

import com._1c.dmf.internal.migrationbuilder.dbspace.IDbColumnProjection;
import com._1c.dmf.sql.SqlIdentifier;
import com._1c.dmf.sql.operators.ColumnDefinition;
import com.google.common.base.Preconditions;

/**
 * Implementation of {@link IDbColumnProjection}.
 */
public class DbColumnProjection implements IDbColumnProjection {
    private final SqlIdentifier name;
    private ColumnDefinition columnDefinition;

    public DbColumnProjection(SqlIdentifier name, ColumnDefinition columnDefinition) {
        Preconditions.checkNotNull(name, "name must not be null");

        this.name = name;
        // Routing through the setter reuses its null check, so construction and later replacement
        // follow one rule.
        setColumnDefinition(columnDefinition);
    }

    @Override
    public SqlIdentifier getName() {
        return name;
    }

    @Override
    public ColumnDefinition getColumnDefinition() {
        return columnDefinition;
    }

    @Override
    public void setColumnDefinition(ColumnDefinition columnDefinition) {
        Preconditions.checkNotNull(columnDefinition, "columnDefinition must not be null");

        this.columnDefinition = columnDefinition;
    }

    @Override
    public boolean isComputed() {
        return columnDefinition.getComputedExpression() != null;
    }
}
