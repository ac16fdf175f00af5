/*
 * Models a column type as a name plus an ordered parameter list, with value equality over both and
 * rendering in SQL form.
 */
package com._1c.dmf.sql;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Objects;

/**
 * A column type: a name and its parameters, such as {@code nvarchar(max)} or {@code numeric(10,2)}.
 */
public final class SqlType extends SqlNode {
    private final String name;
    private final List<Object> parameters;

    private SqlType(String name, List<Object> parameters) {
        this.name = name;
        this.parameters = parameters;
    }

    public static SqlType type(String name, Object... parameters) {
        Preconditions.checkNotNull(name, "name must not be null");
        // The varargs array is copied into an immutable list, so later changes to the caller's
        // array do not alter the type; a null parameter makes ImmutableList.copyOf throw.
        return new SqlType(name, ImmutableList.copyOf(parameters));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SqlType)) {
            return false;
        }
        SqlType other = (SqlType) o;
        // Parameter order and kind both count, so numeric(10,2) differs from numeric(2,10), and an
        // Integer 10 differs from a String "10".
        return name.equals(other.name) && parameters.equals(other.parameters);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, parameters);
    }

    /**
     * The type as SQL writes it.
     */
    @Override
    public String toString() {
        // Parameters are joined by commas with no spaces: type("numeric", 10, 2) gives
        // numeric(10,2), type("nvarchar", "max") gives nvarchar(max), and type("int") gives int
        // with no parentheses.
        return parameters.isEmpty() ? name : name + "(" + Joiner.on(",").join(parameters) + ")";
    }
}
