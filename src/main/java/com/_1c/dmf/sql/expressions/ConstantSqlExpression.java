/*
 * Holds a literal value with an optional SQL type; either may be null.
 */
package com._1c.dmf.sql.expressions;

import com._1c.dmf.sql.SqlExpression;
import com._1c.dmf.sql.SqlType;

import java.util.Arrays;
import java.util.Objects;

import javax.annotation.Nullable;

/**
 * A constant of a type; byte arrays compare by content.
 */
public final class ConstantSqlExpression extends SqlExpression {
    private final SqlType type;
    private final Object value;

    public ConstantSqlExpression(@Nullable SqlType type, @Nullable Object value) {
        this.type = type;
        this.value = value;
    }

    @Nullable
    public SqlType getType() {
        return type;
    }

    @Nullable
    public Object getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ConstantSqlExpression)) {
            return false;
        }
        ConstantSqlExpression other = (ConstantSqlExpression) o;
        // deepEquals compares arrays element by element, so two separate byte[] constants with the
        // same bytes are equal, where plain equals would compare array identity.
        return Objects.equals(type, other.type) && Objects.deepEquals(value, other.value);
    }

    @Override
    public int hashCode() {
        // Wrapping the value in a one-element array lets deepHashCode hash array contents,
        // matching deepEquals; a null value also hashes without error.
        return Objects.hash(type, Arrays.deepHashCode(new Object[] {value}));
    }
}
