/*
 * Folds a value of type T over an SQL tree, adding DbColumnExpression and DbTableReference
 * handling to BaseSqlAggregator. For a column expression, the table reference is aggregated first.
 * That result goes to visitDbColumnExpression, and the two values are merged with combine. A
 * reference goes straight to visitDbTableReference with its table. Both hooks return the default
 * value unless overridden, so by default these nodes contribute only that default to the fold.
 */
package com._1c.dmf.internal.migrationbuilder.specialsql;

import com._1c.dmf.internal.migrationbuilder.dbspace.IDbColumn;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbTable;
import com._1c.dmf.sql.SqlExpression;
import com._1c.dmf.sql.TableSource;
import com._1c.dmf.sqlframework.visitor.BaseSqlAggregator;

import java.util.function.BinaryOperator;

import javax.annotation.Nullable;

/**
 * Aggregator that also walks db table references and db column expressions, through overridable hooks.
 */
public class SpecialSqlAggregator<T> extends BaseSqlAggregator<T> {

    public SpecialSqlAggregator(@Nullable T defaultValue, BinaryOperator<T> combiner) {
        super(defaultValue, combiner);
    }

    @Override
    public T visit(@Nullable SqlExpression expression) {
        if (expression instanceof DbColumnExpression) {
            DbColumnExpression columnExpression = (DbColumnExpression) expression;
            // The reference result is computed once and used twice: as hook input, so an override
            // can see what its table yielded, and as the left operand of combine.
            T visitedTableReference = visit(columnExpression.getTableReference());
            return combine(visitedTableReference,
                    visitDbColumnExpression(visitedTableReference, columnExpression.getDbColumn()));
        }
        return super.visit(expression);
    }

    @Override
    public T visit(@Nullable TableSource tableSource) {
        if (tableSource instanceof DbTableReference) {
            // Only the reference's IDbTable is passed to the hook, and the base visitor is not
            // called for these references.
            return visitDbTableReference(((DbTableReference) tableSource).getDbTable());
        }
        return super.visit(tableSource);
    }

    /**
     * Default hook: returns getDefaultValue() and ignores both arguments.
     */
    protected T visitDbColumnExpression(T visitedTableReference, IDbColumn dbColumn) {
        return getDefaultValue();
    }

    protected T visitDbTableReference(IDbTable dbTable) {
        return getDefaultValue();
    }
}
