/*
 * Refers to a named column of a row source. Its types are not stored; each getTypes call asks the
 * row source for that column.
 */
package com._1c.dmf.model.expressions;

import com._1c.dmf.model.entities.DataTypeList;
import com._1c.dmf.model.rowsources.RowSource;
import com.google.common.base.Preconditions;

import java.util.Objects;

/**
 * A reference to a column of a row source.
 */
public final class ColumnExpression extends Expression {
    private final RowSource rowSource;
    private final String column;

    public ColumnExpression(RowSource rowSource, String column) {
        this.rowSource = Preconditions.checkNotNull(rowSource, "rowSource must not be null");
        this.column = Preconditions.checkNotNull(column, "column must not be null");
    }

    public RowSource getRowSource() {
        return rowSource;
    }

    public String getColumn() {
        return column;
    }

    @Override
    public DataTypeList getTypes() {
        // Because the lookup happens on every call, the result follows whatever the row source
        // reports at that moment.
        return rowSource.getColumnTypes(column);
    }

    @Override
    public boolean equals(Object o) {
        // Equality relies on the row source's own equals: the same column name on two row sources
        // that do not compare equal gives unequal expressions.
        return o instanceof ColumnExpression other
                && Objects.equals(rowSource, other.rowSource) && Objects.equals(column, other.column);
    }

    @Override
    public int hashCode() {
        return Objects.hash(rowSource, column);
    }
}
