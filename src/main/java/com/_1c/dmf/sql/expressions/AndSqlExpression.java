/*
 * Adds no state of its own; equality and hashing come from the binary base and are keyed by this
 * class.
 */
package com._1c.dmf.sql.expressions;

import com._1c.dmf.sql.SqlExpression;

/**
 * Conjunction of two conditions.
 */
public final class AndSqlExpression extends BinarySqlExpression {
    public AndSqlExpression(SqlExpression left, SqlExpression right) {
        super(left, right);
    }
}
