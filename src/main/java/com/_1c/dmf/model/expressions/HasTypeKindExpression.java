/*
 * A condition that tests whether the value of an expression is of one DataTypeKind. It is always
 * of boolean type, and two instances are equal when the inner expression and the kind match.
 */
package com._1c.dmf.model.expressions;

import com._1c.dmf.model.entities.DataTypeKind;
import com._1c.dmf.model.entities.DataTypeList;
import com.google.common.base.Preconditions;

import java.util.Objects;

/**
 * A condition: a value is of the given kind.
 */
public final class HasTypeKindExpression extends Expression {
    private final Expression expression;
    private final DataTypeKind typeKind;

    /**
     * Both arguments are required; a null one fails with NullPointerException.
     */
    public HasTypeKindExpression(Expression expression, DataTypeKind typeKind) {
        this.expression = Preconditions.checkNotNull(expression, "expression must not be null");
        this.typeKind = Preconditions.checkNotNull(typeKind, "typeKind must not be null");
    }

    public Expression getExpression() {
        return expression;
    }

    public DataTypeKind getTypeKind() {
        return typeKind;
    }

    @Override
    public DataTypeList getTypes() {
        return BOOLEAN_TYPE;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof HasTypeKindExpression other
                && Objects.equals(expression, other.expression) && typeKind == other.typeKind;
    }

    @Override
    public int hashCode() {
        return Objects.hash(expression, typeKind);
    }
}
