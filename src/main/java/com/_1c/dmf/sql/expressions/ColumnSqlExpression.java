/*
 * Refers to a column by name, optionally qualified by the table source it belongs to, as an
 * immutable value with equality over both parts.
 */
package com._1c.dmf.sql.expressions;

import com._1c.dmf.sql.SqlExpression;
import com._1c.dmf.sql.SqlIdentifier;
import com._1c.dmf.sql.operators.AliasedTableSource;
import com.google.common.base.Preconditions;

import java.util.Objects;

import javax.annotation.Nullable;

/**
 * A column of a table source; without a table inside a computed column.
 */
public final class ColumnSqlExpression extends SqlExpression {
    /**
     * Null when the column is unqualified, as inside a computed column's expression; two
     * unqualified references to the same name are equal, because Objects.equals matches the two
     * nulls.
     */
    private final AliasedTableSource tableSource;
    private final SqlIdentifier name;

    public ColumnSqlExpression(@Nullable AliasedTableSource tableSource, SqlIdentifier name) {
        Preconditions.checkNotNull(name, "name must not be null");
        this.tableSource = tableSource;
        this.name = name;
    }

    @Nullable
    public AliasedTableSource getTableSource() {
        return tableSource;
    }

    public SqlIdentifier getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ColumnSqlExpression)) {
            return false;
        }
        ColumnSqlExpression other = (ColumnSqlExpression) o;
        return Objects.equals(tableSource, other.tableSource) && name.equals(other.name);
    }

    @Override
    public int hashCode() {
        // Objects.hash accepts the null table source, so an unqualified column still hashes
        // consistently with equals.
        return Objects.hash(tableSource, name);
    }
}
