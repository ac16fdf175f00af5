/*
 * An SQL disjunction node whose two conditions the BinarySqlExpression base holds.
 */
package com._1c.dmf.sql.expressions;

import com._1c.dmf.sql.SqlExpression;

/**
 * Disjunction of two conditions.
 */
public final class OrSqlExpression extends BinarySqlExpression {
    public OrSqlExpression(SqlExpression left, SqlExpression right) {
        super(left, right);
    }
}
