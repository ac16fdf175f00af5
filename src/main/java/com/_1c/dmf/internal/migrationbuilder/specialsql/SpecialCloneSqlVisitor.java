/*
 * Lets a clone visitor handle DbColumnExpression and DbTableReference nodes before handing every
 * other node to CloneSqlVisitor. A column expression is rebuilt in two steps: its table reference
 * is visited first, then the visited result is passed with the column to visitDbColumnExpression.
 * Subclasses override the two protected hooks to swap in other tables or columns, and the rest of
 * the tree keeps the base cloning.
 */
package com._1c.dmf.internal.migrationbuilder.specialsql;

import com._1c.dmf.internal.migrationbuilder.dbspace.IDbColumn;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbTable;
import com._1c.dmf.sql.SqlExpression;
import com._1c.dmf.sql.TableSource;
import com._1c.dmf.sqlframework.visitor.CloneSqlVisitor;

import javax.annotation.Nullable;

/**
 * Clone visitor that also clones db table references and db column expressions, through overridable hooks.
 */
public class SpecialCloneSqlVisitor extends CloneSqlVisitor {

    @Nullable
    @Override
    public SqlExpression visit(@Nullable SqlExpression expression) {
        if (expression instanceof DbColumnExpression) {
            DbColumnExpression columnExpression = (DbColumnExpression) expression;
            // The reference is visited rather than reused, so the new column expression points at
            // the reference this visitor produced instead of the original one.
            return visitDbColumnExpression(visit(columnExpression.getTableReference()),
                    columnExpression.getDbColumn());
        }
        return super.visit(expression);
    }

    @Override
    protected TableSource cloneTableSource(TableSource tableSource) {
        if (tableSource instanceof DbTableReference) {
            // By default each DbTableReference becomes a fresh reference over the same IDbTable.
            return visitDbTableReference(((DbTableReference) tableSource).getDbTable());
        }
        return super.cloneTableSource(tableSource);
    }

    /**
     * The cast expects visitDbTableReference to have returned a DbTableReference. An override that
     * returns another TableSource makes this throw ClassCastException unless this hook is
     * overridden as well.
     */
    protected SqlExpression visitDbColumnExpression(TableSource visitedTableReference, IDbColumn dbColumn) {
        return new DbColumnExpression((DbTableReference) visitedTableReference, dbColumn);
    }

    protected TableSource visitDbTableReference(IDbTable dbTable) {
        return new DbTableReference(dbTable);
    }
}
