/*
 * Wraps one required condition to negate it, with value equality on that condition.
 */
package com._1c.dmf.sql.expressions;

import com._1c.dmf.sql.SqlExpression;
import com.google.common.base.Preconditions;

/**
 * Negation of a condition.
 */
public final class NotSqlExpression extends SqlExpression {
    private final SqlExpression expression;

    public NotSqlExpression(SqlExpression expression) {
        Preconditions.checkNotNull(expression, "expression must not be null");
        this.expression = expression;
    }

    public SqlExpression getExpression() {
        return expression;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof NotSqlExpression && expression.equals(((NotSqlExpression) o).expression);
    }

    @Override
    public int hashCode() {
        // Multiplying by 31 and adding 1 makes NOT x hash differently from x; for example, an
        // operand hash of 2 gives 63.
        return 31 * expression.hashCode() + 1;
    }
}
