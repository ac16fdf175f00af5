/*
 * Tests whether one expression matches any member of a set of candidate expressions, kept as an
 * immutable value.
 */
package com._1c.dmf.sql.expressions;

import com._1c.dmf.sql.SqlExpression;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.util.Objects;
import java.util.Set;

/**
 * Whether an expression equals one of a set of values.
 */
public final class InSqlExpression extends SqlExpression {
    private final SqlExpression expression;
    private final Set<SqlExpression> values;

    public InSqlExpression(SqlExpression expression, Set<? extends SqlExpression> values) {
        Preconditions.checkNotNull(expression, "expression must not be null");
        Preconditions.checkNotNull(values, "values must not be null");
        this.expression = expression;
        // Copying into ImmutableSet drops duplicates and keeps first-seen order, so candidates 1,
        // 1, 2 become two entries; an empty set is accepted, and null elements throw.
        this.values = ImmutableSet.copyOf(values);
    }

    public SqlExpression getExpression() {
        return expression;
    }

    public Set<SqlExpression> getValues() {
        return values;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof InSqlExpression)) {
            return false;
        }
        InSqlExpression other = (InSqlExpression) o;
        // Set equality ignores order, so an IN over {1, 2} equals an IN over {2, 1} with the same
        // tested expression.
        return expression.equals(other.expression) && values.equals(other.values);
    }

    @Override
    public int hashCode() {
        return Objects.hash(expression, values);
    }
}
