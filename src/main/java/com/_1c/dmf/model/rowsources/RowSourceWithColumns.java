/*
 * Pairs an underlying row source with an ordered list of named columns, each holding an expression
 * and a nullable flag. Lookups by name walk the list from the start. For an unknown name,
 * getColumnTypes returns null, while isNullable and getColumnExpression throw
 * IllegalArgumentException. The underlying source is not consulted for types, so only the listed
 * columns are visible here.
 */
package com._1c.dmf.model.rowsources;

import com._1c.dmf.model.entities.DataTypeList;
import com._1c.dmf.model.expressions.Expression;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import javax.annotation.Nullable;
import java.util.List;
import java.util.Objects;

/**
 * A row source with columns computed from the rows of another source.
 */
public final class RowSourceWithColumns extends RowSource {
    private final RowSource source;
    private final List<Column> columns;

    public RowSourceWithColumns(RowSource source, List<Column> columns) {
        this.source = Preconditions.checkNotNull(source, "source must not be null");
        // checkNotNull runs before the copy, so a null list fails with this message; a null
        // element then fails inside ImmutableList.copyOf.
        this.columns = ImmutableList.copyOf(Preconditions.checkNotNull(columns, "columns must not be null"));
    }

    public RowSource getSource() {
        return source;
    }

    public List<String> getColumns() {
        // Builds a new immutable list of names on each call, in column order; a repeated name
        // appears once for each column that carries it.
        return columns.stream().map(Column::getName).collect(ImmutableList.toImmutableList());
    }

    @Nullable
    @Override
    public DataTypeList getColumnTypes(String name) {
        Column column = findColumn(name);
        // A column's types are those of its expression; the nullable flag does not change them.
        return column != null ? column.getExpression().getTypes() : null;
    }

    public boolean isNullable(String name) {
        return getColumn(name).isNullable();
    }

    public Expression getColumnExpression(String name) {
        return getColumn(name).getExpression();
    }

    private Column getColumn(String name) {
        Column column = findColumn(name);
        // A missing name throws IllegalArgumentException with the name in its message, unlike
        // findColumn, which returns null.
        Preconditions.checkArgument(column != null, "Unknown column: %s", name);
        return column;
    }

    @Nullable
    private Column findColumn(String name) {
        // Scans in list order; when two columns share a name, every lookup by name reaches only
        // the first of them.
        for (Column column : columns) {
            if (column.getName().equals(name)) {
                return column;
            }
        }
        return null;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RowSourceWithColumns other
                && Objects.equals(source, other.source) && Objects.equals(columns, other.columns);
    }

    @Override
    public int hashCode() {
        return Objects.hash(source, columns);
    }

    /**
     * A named column computed by an expression.
     */
    public static final class Column {
        private final String name;
        private final Expression expression;
        /**
         * Stored separately from the expression and not derived from its types.
         */
        private final boolean nullable;

        public Column(String name, Expression expression, boolean nullable) {
            this.name = Preconditions.checkNotNull(name, "name must not be null");
            this.expression = Preconditions.checkNotNull(expression, "expression must not be null");
            this.nullable = nullable;
        }

        public String getName() {
            return name;
        }

        public Expression getExpression() {
            return expression;
        }

        public boolean isNullable() {
            return nullable;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Column other
                    && Objects.equals(name, other.name)
                    && Objects.equals(expression, other.expression)
                    && nullable == other.nullable;
        }

        @Override
        public int hashCode() {
            return Objects.hash(name, expression, nullable);
        }
    }
}
