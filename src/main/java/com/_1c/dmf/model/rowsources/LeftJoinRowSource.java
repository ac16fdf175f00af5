/*
 * Represents a left join of two row sources under a condition expression, and all three must be
 * non-null. Column types come from the left source first, and from the right only when the left
 * returns null for the name, so a name on both sides takes the left side's types. Equality and the
 * hash code cover the left source, the right source and the condition.
 */
package com._1c.dmf.model.rowsources;

import com._1c.dmf.model.entities.DataTypeList;
import com._1c.dmf.model.expressions.Expression;
import com.google.common.base.Preconditions;

import javax.annotation.Nullable;
import java.util.Objects;

/**
 * The rows of the left source joined with the matching rows of the right one.
 */
public final class LeftJoinRowSource extends RowSource {
    private final RowSource left;
    private final RowSource right;
    private final Expression condition;

    public LeftJoinRowSource(RowSource left, RowSource right, Expression condition) {
        this.left = Preconditions.checkNotNull(left, "left must not be null");
        this.right = Preconditions.checkNotNull(right, "right must not be null");
        this.condition = Preconditions.checkNotNull(condition, "condition must not be null");
    }

    public RowSource getLeft() {
        return left;
    }

    public RowSource getRight() {
        return right;
    }

    public Expression getCondition() {
        return condition;
    }

    @Nullable
    @Override
    public DataTypeList getColumnTypes(String column) {
        // The condition is not consulted; when both sides return null, so does this method.
        DataTypeList types = left.getColumnTypes(column);
        return types != null ? types : right.getColumnTypes(column);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LeftJoinRowSource other
                && Objects.equals(left, other.left)
                && Objects.equals(right, other.right)
                && Objects.equals(condition, other.condition);
    }

    @Override
    public int hashCode() {
        return Objects.hash(left, right, condition);
    }
}
