/*
 * Base for two-operand expressions: it holds the required left and right operands and gives every
 * subclass value equality over them.
 */
package com._1c.dmf.sql.expressions;

import com._1c.dmf.sql.SqlExpression;
import com.google.common.base.Preconditions;

import java.util.Objects;

/**
 * An operator on two expressions.
 */
public abstract class BinarySqlExpression extends SqlExpression {
    private final SqlExpression left;
    private final SqlExpression right;

    protected BinarySqlExpression(SqlExpression left, SqlExpression right) {
        Preconditions.checkNotNull(left, "left must not be null");
        Preconditions.checkNotNull(right, "right must not be null");
        this.left = left;
        this.right = right;
    }

    public SqlExpression getLeft() {
        return left;
    }

    public SqlExpression getRight() {
        return right;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Exact class comparison, not instanceof, keeps two different subclasses over the same
        // operands unequal; operand order also counts, so (a, b) differs from (b, a).
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        BinarySqlExpression other = (BinarySqlExpression) o;
        return left.equals(other.left) && right.equals(other.right);
    }

    @Override
    public int hashCode() {
        // The class is hashed with the operands so that different operator kinds over equal
        // operands get different hashes, consistent with equals.
        return Objects.hash(getClass(), left, right);
    }
}
