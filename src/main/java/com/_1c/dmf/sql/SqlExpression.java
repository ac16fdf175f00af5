package com._1c.dmf.sql;

/**
 * An SQL expression.
 */
public abstract class SqlExpression extends SqlNode {
}
