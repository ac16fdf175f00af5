/*
 * A condition that tests whether the value of an expression refers to one of the named tables. The
 * table list is copied into an immutable list, and the condition is always of boolean type.
 */
package com._1c.dmf.model.expressions;

import com._1c.dmf.model.entities.DataTypeList;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Objects;

/**
 * A condition: a value is a reference to one of the given tables.
 */
public final class IsRefToExpression extends Expression {
    private final Expression expression;
    private final List<String> refTables;

    public IsRefToExpression(Expression expression, List<String> refTables) {
        this.expression = Preconditions.checkNotNull(expression, "expression must not be null");
        // copyOf keeps order and rejects null names. An empty list is accepted and stored
        // unchanged.
        this.refTables = ImmutableList.copyOf(Preconditions.checkNotNull(refTables, "refTables must not be null"));
    }

    public Expression getExpression() {
        return expression;
    }

    public List<String> getRefTables() {
        return refTables;
    }

    @Override
    public DataTypeList getTypes() {
        return BOOLEAN_TYPE;
    }

    @Override
    public boolean equals(Object o) {
        // The table lists compare in order, so conditions on ["A","B"] and ["B","A"] are unequal.
        return o instanceof IsRefToExpression other
                && Objects.equals(expression, other.expression) && Objects.equals(refTables, other.refTables);
    }

    @Override
    public int hashCode() {
        return Objects.hash(expression, refTables);
    }
}
