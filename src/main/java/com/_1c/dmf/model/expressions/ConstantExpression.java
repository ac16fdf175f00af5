/*
 * Holds a constant value together with its declared types. The value may be null, but the types
 * are required.
 */
package com._1c.dmf.model.expressions;

import com._1c.dmf.model.entities.DataTypeList;
import com.google.common.base.Preconditions;

import javax.annotation.Nullable;
import java.util.Objects;

/**
 * A constant value.
 */
public final class ConstantExpression extends Expression {
    private final Object value;
    private final DataTypeList types;

    public ConstantExpression(@Nullable Object value, DataTypeList types) {
        this.value = value;
        this.types = Preconditions.checkNotNull(types, "types must not be null");
    }

    @Nullable
    public Object getValue() {
        return value;
    }

    @Override
    public DataTypeList getTypes() {
        return types;
    }

    @Override
    public boolean equals(Object o) {
        // Objects.equals lets null values compare. A null constant typed as a string and a null
        // constant typed as numeric are still unequal, because the types are compared too.
        return o instanceof ConstantExpression other
                && Objects.equals(value, other.value) && Objects.equals(types, other.types);
    }

    @Override
    public int hashCode() {
        return Objects.hash(value, types);
    }
}
