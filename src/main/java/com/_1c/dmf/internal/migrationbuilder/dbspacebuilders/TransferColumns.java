/*
 * Registers each transfer column and the filter twice: as an SQL expression, and as a function
 * over rows of a generated row source. updateRowSource builds that row source as a select that
 * aliases each column expression by its target column name and the filter as _filter. These are
 * the names the row functions read back.
 */
package com._1c.dmf.internal.migrationbuilder.dbspacebuilders;

import com._1c.dmf.internal.migrationbuilder.dbspace.IDbColumn;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbTransfer;
import com._1c.dmf.source.Source;
import com._1c.dmf.sql.SqlExpression;
import com._1c.dmf.sql.SqlType;
import com._1c.dmf.sql.expressions.SqlExpressions;
import com._1c.dmf.sql.operators.Assignment;
import com._1c.dmf.sql.operators.SqlOperators;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * Fills a transfer both ways: SQL expressions, and a row source whose rows the column functions and the filter read.
 */
final class TransferColumns {
    private static final String FILTER_COLUMN = "_filter";

    private TransferColumns() {
    }

    static void addColumn(IDbTransfer transfer, IDbColumn column, SqlExpression expression) {
        String name = columnName(column);
        SqlType type = column.onTarget().getColumnDefinition().getSqlType();
        // The row value is wrapped as a constant of the target column's SQL type.
        transfer.addColumn(column, row -> SqlExpressions.constant(type, row.getValue(name)));
        transfer.setColumnExpression(column, expression);
    }

    static void setFilter(IDbTransfer transfer, SqlExpression condition) {
        // Only a value equal to Boolean.TRUE passes; rows whose _filter value is null or false are
        // dropped.
        transfer.setFilter(row -> Boolean.TRUE.equals(row.getValue(FILTER_COLUMN)));
        transfer.setFilterExpression(condition);
    }

    /**
     * Make the row source select every column expression and the filter condition from the SQL row source.
     */
    static void updateRowSource(IDbTransfer transfer) {
        List<Assignment> columns = Lists.newArrayList();
        for (IDbColumn column : transfer.getColumns()) {
            columns.add(SqlOperators.assign(columnName(column), transfer.getColumnExpression(column)));
        }
        if (transfer.hasFilterSqlExpression()) {
            columns.add(SqlOperators.assign(FILTER_COLUMN, transfer.getFilterExpression()));
        }
        // Call this after the last addColumn or setFilter, and again after any later one;
        // otherwise the new column or filter is missing from the row source.
        transfer.setRowSource(new Source(SqlOperators.select(columns, SqlOperators.from(transfer.getSqlRowSource()))));
    }

    private static String columnName(IDbColumn column) {
        return column.onTarget().getName().toString();
    }
}
