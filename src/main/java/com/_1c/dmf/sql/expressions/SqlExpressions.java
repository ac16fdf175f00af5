/*
 * Static factories that build expression trees. Each one forwards to the matching constructor, so
 * the null checks happen there. The typed-by-value constant factory infers the SQL type from the
 * Java class of the value through a fixed table.
 */
package com._1c.dmf.sql.expressions;

import com._1c.dmf.sql.SqlExpression;
import com._1c.dmf.sql.SqlIdentifier;
import com._1c.dmf.sql.SqlType;
import com._1c.dmf.sql.operators.AliasedTableSource;
import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Factories of SQL expressions.
 */
public final class SqlExpressions {
    /**
     * Only Integer and Boolean have entries, and lookup is by exact class, so a Long, a Short or a
     * String finds no type.
     */
    private static final Map<Class<?>, SqlType> JAVA_TYPES = ImmutableMap.of(
            Integer.class, SqlType.type("int"),
            Boolean.class, SqlType.type("boolean"));

    private SqlExpressions() {
    }

    /**
     * A constant whose type follows from its Java value.
     */
    public static ConstantSqlExpression constant(Object value) {
        // Calling getClass on a null value throws NullPointerException, so a null constant must go
        // through the typed overload.
        SqlType type = JAVA_TYPES.get(value.getClass());
        if (type == null) {
            // For example, constant("x") fails here because String has no entry, while constant(5)
            // yields an int constant.
            throw new IllegalArgumentException("No SQL type for " + value.getClass());
        }
        return new ConstantSqlExpression(type, value);
    }

    /**
     * Neither argument is checked here, so both may be null; this overload serves SQL NULL and
     * types the table lacks, such as byte arrays.
     */
    public static ConstantSqlExpression constant(SqlType type, @Nullable Object value) {
        return new ConstantSqlExpression(type, value);
    }

    public static ColumnSqlExpression column(AliasedTableSource tableSource, SqlIdentifier name) {
        return new ColumnSqlExpression(tableSource, name);
    }

    public static EqSqlExpression eq(SqlExpression left, SqlExpression right) {
        return new EqSqlExpression(left, right);
    }

    public static AndSqlExpression and(SqlExpression left, SqlExpression right) {
        return new AndSqlExpression(left, right);
    }

    public static OrSqlExpression or(SqlExpression left, SqlExpression right) {
        return new OrSqlExpression(left, right);
    }

    public static NotSqlExpression not(SqlExpression expression) {
        return new NotSqlExpression(expression);
    }

    public static InSqlExpression in(SqlExpression expression, Set<? extends SqlExpression> values) {
        return new InSqlExpression(expression, values);
    }

    /**
     * CASE WHEN ... THEN ... ELSE elseResult END.
     */
    public static CaseSqlExpression caseWhen(List<CaseSqlExpression.When> whens,
            @Nullable SqlExpression elseResult) {
        // Passing null as the input expression yields the searched CASE form, with the conditions
        // in each WHEN.
        return new CaseSqlExpression(null, whens, elseResult);
    }

    public static CaseSqlExpression.When when(SqlExpression condition, SqlExpression result) {
        return new CaseSqlExpression.When(condition, result);
    }
}
