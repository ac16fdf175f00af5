/*
 * Pairs a required output name with the required expression that computes it, forming one item of
 * a SELECT list; no equals is defined, so assignments compare by identity.
 */
package com._1c.dmf.sql.operators;

import com._1c.dmf.sql.SqlExpression;
import com._1c.dmf.sql.SqlIdentifier;
import com.google.common.base.Preconditions;

/**
 * A column of a SELECT: an expression under a name.
 */
public class Assignment {
    private final SqlIdentifier name;
    private final SqlExpression expression;

    public Assignment(SqlIdentifier name, SqlExpression expression) {
        Preconditions.checkNotNull(name, "name must not be null");
        Preconditions.checkNotNull(expression, "expression must not be null");
        this.name = name;
        this.expression = expression;
    }

    public SqlIdentifier getName() {
        return name;
    }

    public SqlExpression getExpression() {
        return expression;
    }
}
