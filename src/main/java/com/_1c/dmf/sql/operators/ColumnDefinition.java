/*
 * Describes one column's storage as an immutable value: a required type, nullability, an optional
 * default, an optional computed expression and a primary-key flag. Each with... method returns a
 * new definition that changes one attribute and copies the rest, so callers derive variants
 * without touching shared instances. Equality covers all five attributes, and toString condenses
 * them into short text.
 */
package com._1c.dmf.sql.operators;

import com._1c.dmf.sql.SqlExpression;
import com._1c.dmf.sql.SqlNode;
import com._1c.dmf.sql.SqlType;
import com.google.common.base.Preconditions;

import java.util.Objects;

import javax.annotation.Nullable;

/**
 * What a column stores: type, nullability, default, computed expression and primary-key flag.
 */
public final class ColumnDefinition extends SqlNode {
    private final SqlType sqlType;
    private final boolean nullable;
    /**
     * Null means no default, which is exactly what hasDefault tests.
     */
    private final SqlExpression defaultExpression;
    /**
     * Null means the column is stored, not computed; no with... method changes this field, so
     * every derived copy keeps it.
     */
    private final SqlExpression computedExpression;
    private final boolean primaryKey;

    public ColumnDefinition(SqlType sqlType, boolean nullable, @Nullable SqlExpression defaultExpression,
            @Nullable SqlExpression computedExpression, boolean primaryKey) {
        Preconditions.checkNotNull(sqlType, "sqlType must not be null");
        this.sqlType = sqlType;
        this.nullable = nullable;
        this.defaultExpression = defaultExpression;
        this.computedExpression = computedExpression;
        this.primaryKey = primaryKey;
    }

    public SqlType getSqlType() {
        return sqlType;
    }

    public boolean isNullable() {
        return nullable;
    }

    @Nullable
    public SqlExpression getDefaultExpression() {
        return defaultExpression;
    }

    public boolean hasDefault() {
        return defaultExpression != null;
    }

    @Nullable
    public SqlExpression getComputedExpression() {
        return computedExpression;
    }

    public boolean isPrimaryKey() {
        return primaryKey;
    }

    public ColumnDefinition withSqlType(SqlType newSqlType) {
        // Goes through the constructor, so a null new type throws just as it would on creation.
        return new ColumnDefinition(newSqlType, nullable, defaultExpression, computedExpression, primaryKey);
    }

    public ColumnDefinition withNullable(boolean newNullable) {
        return new ColumnDefinition(sqlType, newNullable, defaultExpression, computedExpression, primaryKey);
    }

    public ColumnDefinition withDefault(SqlExpression newDefault) {
        // No null check here: passing null gives the same result as withoutDefault.
        return new ColumnDefinition(sqlType, nullable, newDefault, computedExpression, primaryKey);
    }

    public ColumnDefinition withoutDefault() {
        return new ColumnDefinition(sqlType, nullable, null, computedExpression, primaryKey);
    }

    public ColumnDefinition withPrimaryKey(boolean newPrimaryKey) {
        return new ColumnDefinition(sqlType, nullable, defaultExpression, computedExpression, newPrimaryKey);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ColumnDefinition)) {
            return false;
        }
        ColumnDefinition other = (ColumnDefinition) o;
        // The primitive flags and the required type are compared directly; the nullable
        // expressions use Objects.equals so two absent values match.
        return sqlType.equals(other.sqlType) && nullable == other.nullable && primaryKey == other.primaryKey
                && Objects.equals(defaultExpression, other.defaultExpression)
                && Objects.equals(computedExpression, other.computedExpression);
    }

    @Override
    public int hashCode() {
        return Objects.hash(sqlType, nullable, defaultExpression, computedExpression, primaryKey);
    }

    /**
     * The type and flags, as the builder's warnings show them.
     */
    @Override
    public String toString() {
        // Expressions show only as flags: a nullable numeric(10,2) with a default gives
        // "numeric(10,2) NULL DEFAULT", and a non-null int primary key gives "int NOT NULL PRIMARY
        // KEY".
        return sqlType + (nullable ? " NULL" : " NOT NULL") + (primaryKey ? " PRIMARY KEY" : "")
                + (hasDefault() ? " DEFAULT" : "") + (computedExpression != null ? " COMPUTED" : "");
    }
}
