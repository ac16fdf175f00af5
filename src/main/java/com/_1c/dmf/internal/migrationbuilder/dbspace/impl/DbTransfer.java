/*
 * Holds the mutable description of one data transfer into a single target table: where rows come
 * from (a row source and optionally an SQL table source), an optional row filter with its SQL
 * form, and per-column value functions with optional SQL expressions. The map of column functions
 * is the master column set. SQL expressions can only be attached to columns already added, and
 * they are dropped when their column is removed. Intra-table mode is one-way: it is switched on
 * once with an UPDATE table reference, after which only that reference can be replaced.
 */
package com._1c.dmf.internal.migrationbuilder.dbspace.impl;

import com._1c.dmf.internal.migrationbuilder.dbspace.IDbColumn;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbTable;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbTransfer;
import com._1c.dmf.internal.migrationbuilder.specialsql.DbTableReference;
import com._1c.dmf.source.IRow;
import com._1c.dmf.source.Source;
import com._1c.dmf.sql.SqlExpression;
import com._1c.dmf.sql.TableSource;
import com._1c.dmf.sql.expressions.ConstantSqlExpression;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Реализация {@link IDbTransfer}.
 */
public class DbTransfer implements IDbTransfer {
    /**
     * Fixed at construction and never null; it also names the transfer in every precondition
     * message.
     */
    private IDbTable targetTable;
    /**
     * Starts false and can only become true, through setIntraTable.
     */
    private boolean intraTable;
    /**
     * Null until setIntraTable is called; never null again afterwards, because both setters reject
     * null.
     */
    private DbTableReference updateTableReference;
    private Source rowSource;
    private TableSource sqlRowSource;
    private Predicate<IRow> filter;
    private SqlExpression filterExpression;
    /**
     * Defines which columns the transfer fills; getColumns and hasColumn read only this map.
     */
    private Map<IDbColumn, Function<IRow, ConstantSqlExpression>> columnFunctions = Maps.newHashMap();
    /**
     * Optional SQL replacement per column; its keys stay a subset of columnFunctions through
     * setColumnExpression and removeColumn.
     */
    private Map<IDbColumn, SqlExpression> columnExpressions = Maps.newHashMap();

    /**
     * Создаёт трансфер, указывающий на {@code targetTable}. Флаг {@code intraTable} по умолчанию сбрасывается.
     *
     * @param targetTable целевая таблица для трансфера.
     */
    public DbTransfer(IDbTable targetTable) {
        Preconditions.checkNotNull(targetTable, "targetTable must not be null");

        this.targetTable = targetTable;
        this.intraTable = false;
    }

    @Override
    public IDbTable getTargetTable() {
        return targetTable;
    }

    @Override
    public boolean isIntraTable() {
        return intraTable;
    }

    @Override
    public DbTableReference getUpdateTableReference() {
        return updateTableReference;
    }

    /**
     * Устанавливает трансфер в режим переноса данных внутри таблицы. Ссылка на таблицу для UPDATE должна быть не
     * {@code null}. Её потом можно заменить с помощью {@link #setUpdateTableReference(DbTableReference)}.
     *
     * @param updateTableReference ссылка на таблицу для UPDATE.
     */
    public void setIntraTable(DbTableReference updateTableReference) {
        Preconditions.checkNotNull(updateTableReference, "updateTableReference must not be null");
        // A second call throws IllegalStateException even with the same reference;
        // setUpdateTableReference is the way to change it.
        Preconditions.checkState(!intraTable, "DbTransfer for table \"%s\" is already set to intra table", targetTable);

        intraTable = true;
        this.updateTableReference = updateTableReference;
    }

    /**
     * Заменяет для трансфера ссылку на таблицу для UPDATE. Допустимо только для трансфера внутри таблицы.
     *
     * @param updateTableReference новая ссылка на таблицу для UPDATE.
     */
    public void setUpdateTableReference(DbTableReference updateTableReference) {
        Preconditions.checkNotNull(updateTableReference, "updateTableReference must not be null");
        // Order is enforced: setIntraTable must be called first, otherwise this throws
        // IllegalStateException.
        Preconditions.checkState(intraTable, "DbTransfer for table \"%s\" is not intra table", targetTable);

        this.updateTableReference = updateTableReference;
    }

    @Override
    public Source getRowSource() {
        return rowSource;
    }

    @Override
    public boolean hasSqlRowSource() {
        return sqlRowSource != null;
    }

    @Override
    public TableSource getSqlRowSource() {
        // Throws IllegalStateException when no SQL source is set, so callers test hasSqlRowSource
        // first; passing null to setSqlRowSource restores that state.
        Preconditions.checkState(sqlRowSource != null, "DbTransfer for table \"%s\" does not have sqlRowSource",
                targetTable);

        return sqlRowSource;
    }

    @Override
    public void setRowSource(Source rowSource) {
        this.rowSource = rowSource;
    }

    @Override
    public void setSqlRowSource(TableSource sqlRowSource) {
        this.sqlRowSource = sqlRowSource;
    }

    @Override
    public Set<IDbColumn> getColumns() {
        // Returns the live key view of the HashMap, so later addColumn or removeColumn calls are
        // visible through the returned set.
        return columnFunctions.keySet();
    }

    @Override
    public boolean isFiltered() {
        return filter != null;
    }

    @Override
    public boolean hasFilterSqlExpression() {
        return filterExpression != null;
    }

    @Override
    public Predicate<IRow> getFilter() {
        return filter;
    }

    @Override
    public void setFilter(Predicate<IRow> filter) {
        this.filter = filter;
    }

    @Override
    public SqlExpression getFilterExpression() {
        return filterExpression;
    }

    @Override
    public void setFilterExpression(SqlExpression filterExpression) {
        // A filter expression is only accepted after setFilter has stored a non-null predicate;
        // the expression itself may be null.
        Preconditions.checkState(filter != null, "DbTransfer for table \"%s\" is not filtered", targetTable);

        this.filterExpression = filterExpression;
    }

    @Override
    public void deleteFilter() {
        filter = null;
        // Clears both fields together so the expression does not outlive its filter.
        filterExpression = null;
    }

    @Override
    public boolean hasColumn(IDbColumn column) {
        return columnFunctions.containsKey(column);
    }

    @Override
    public boolean hasSqlExpression(IDbColumn column) {
        return columnExpressions.containsKey(column);
    }

    @Override
    public Function<IRow, ConstantSqlExpression> getColumnFunction(IDbColumn column) {
        Preconditions.checkNotNull(column, "column must not be null");
        Preconditions.checkArgument(columnFunctions.containsKey(column),
                "This transfer for table \"%s\" does not contain function for column \"%s\".",
                targetTable, column);

        return columnFunctions.get(column);
    }

    @Override
    public SqlExpression getColumnExpression(IDbColumn column) {
        Preconditions.checkNotNull(column, "column must not be null");
        Preconditions.checkArgument(columnExpressions.containsKey(column),
                "This transfer for table \"%s\" does not contain expression for column \"%s\".",
                targetTable, column);

        return columnExpressions.get(column);
    }

    @Override
    public void setColumnExpression(IDbColumn column, SqlExpression expression) {
        Preconditions.checkNotNull(column, "column must not be null");
        // The check is made against columnFunctions, not columnExpressions: the column must first
        // be added with addColumn, and any existing expression is overwritten.
        Preconditions.checkArgument(columnFunctions.containsKey(column),
                "This transfer for table \"%s\" does not contain column \"%s\".",
                targetTable, column);

        columnExpressions.put(column, expression);
    }

    @Override
    public void addColumn(IDbColumn column, Function<IRow, ConstantSqlExpression> function) {
        Preconditions.checkNotNull(column, "column must not be null");
        Preconditions.checkNotNull(function, "function must not be null");

        // Adding a column that is already present replaces its function and keeps any SQL
        // expression already set for it.
        columnFunctions.put(column, function);
    }

    @Override
    public void removeColumn(IDbColumn column) {
        Preconditions.checkNotNull(column, "column must not be null");
        Preconditions.checkArgument(columnFunctions.containsKey(column),
                "This transfer for table \"%s\" does not contain column \"%s\".",
                targetTable, column);

        columnFunctions.remove(column);
        // Also removing the expression keeps the expression keys within the column set; the call
        // does nothing when no expression was set.
        columnExpressions.remove(column);
    }
}
