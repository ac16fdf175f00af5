/*
 * An SQL equality node whose two operands the BinarySqlExpression base holds.
 */
package com._1c.dmf.sql.expressions;

import com._1c.dmf.sql.SqlExpression;

/**
 * Equality of two expressions.
 */
public final class EqSqlExpression extends BinarySqlExpression {
    public EqSqlExpression(SqlExpression left, SqlExpression right) {
        super(left, right);
    }
}
