/*
 * A condition comparing two sub-expressions. It is always of boolean type, whatever the operand
 * types, and compares structurally with the operands in order.
 */
package com._1c.dmf.model.expressions;

import com._1c.dmf.model.entities.DataTypeList;
import com.google.common.base.Preconditions;

import java.util.Objects;

/**
 * A condition: two values are equal.
 */
public final class EqualsExpression extends Expression {
    private final Expression left;
    private final Expression right;

    public EqualsExpression(Expression left, Expression right) {
        this.left = Preconditions.checkNotNull(left, "left must not be null");
        this.right = Preconditions.checkNotNull(right, "right must not be null");
    }

    public Expression getLeft() {
        return left;
    }

    public Expression getRight() {
        return right;
    }

    @Override
    public DataTypeList getTypes() {
        // Returns the shared BOOLEAN_TYPE constant, so all such conditions report the same
        // DataTypeList.
        return BOOLEAN_TYPE;
    }

    @Override
    public boolean equals(Object o) {
        // Order matters: (a = b) and (b = a) are not equal under this method.
        return o instanceof EqualsExpression other
                && Objects.equals(left, other.left) && Objects.equals(right, other.right);
    }

    @Override
    public int hashCode() {
        return Objects.hash(left, right);
    }
}
