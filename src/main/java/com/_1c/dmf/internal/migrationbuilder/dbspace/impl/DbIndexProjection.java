/*
 * Index projection made of a name, an ordered column list, and unique and clustered flags. The
 * column list is copied at construction and exposed only as a read-only view. Its elements change
 * only through replaceAllColumns, which swaps column objects in place, for example after columns
 * are merged. Two projections are equal except for names when both flags match and the columns
 * match position by position.
 */
package com._1c.dmf.internal.migrationbuilder.dbspace.impl;

import com._1c.dmf.internal.migrationbuilder.dbspace.IDbColumn;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbIndexProjection;
import com._1c.dmf.sql.SqlIdentifier;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;
import java.util.function.UnaryOperator;

/**
 * Implementation of {@link IDbIndexProjection}.
 */
public class DbIndexProjection implements IDbIndexProjection {
    private final SqlIdentifier name;
    private final List<IDbColumn> columns;
    private final boolean unique;
    private final boolean clustered;

    public DbIndexProjection(SqlIdentifier name, List<IDbColumn> columns, boolean unique, boolean clustered) {
        Preconditions.checkNotNull(name, "name must not be null");
        Preconditions.checkNotNull(columns, "columns must not be null");

        this.name = name;
        // Copies the list, so later changes to the caller's list do not reach this projection.
        this.columns = Lists.newArrayList(columns);
        this.unique = unique;
        this.clustered = clustered;
    }

    @Override
    public SqlIdentifier getName() {
        return name;
    }

    @Override
    public List<IDbColumn> getColumns() {
        // Read-only view over the internal list, so it reflects later replaceAllColumns calls.
        return Collections.unmodifiableList(columns);
    }

    @Override
    public boolean isUnique() {
        return unique;
    }

    @Override
    public boolean isClustered() {
        return clustered;
    }

    @Override
    public void replaceAllColumns(UnaryOperator<IDbColumn> operator) {
        // Replaces each element in place, keeping the list's length and order.
        columns.replaceAll(operator);
    }

    @Override
    public boolean equalsExceptNames(IDbIndexProjection other) {
        // List equality compares position by position: the same two columns in the order (a, b)
        // and (b, a) do not match.
        return unique == other.isUnique() && clustered == other.isClustered() && columns.equals(other.getColumns());
    }
}
