package com._1c.dmf.internal.migrationbuilder.dbspace;

import com._1c.dmf.internal.migrationbuilder.specialsql.DbTableReference;
import com._1c.dmf.source.IRow;
import com._1c.dmf.source.Source;
import com._1c.dmf.sql.SqlExpression;
import com._1c.dmf.sql.TableSource;
import com._1c.dmf.sql.expressions.ConstantSqlExpression;

import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.annotation.Nullable;

/**
 * Loads rows into the target table. The row source, the filter and each column value have two
 * forms: one evaluated per IRow, and an SQL form. Callers in DbSpace read getSqlRowSource only
 * after hasSqlRowSource and getFilterExpression only after isFiltered and hasFilterSqlExpression.
 * They read getColumnExpression only after hasSqlExpression and getUpdateTableReference only for
 * intra-table transfers. Code that reads these getters should keep the same checks.
 */
public interface IDbTransfer {

    /**
     * Get target table of transfer
     */
    IDbTable getTargetTable();

    /**
     * Determine whether the transfer is intra-table transfer, that is transfer, which target and source are in one table
     */
    boolean isIntraTable();

    /**
     * Get update table reference for intra-table transfer
     */
    @Nullable
    DbTableReference getUpdateTableReference();

    /**
     * Get row source
     */
    @Nullable
    Source getRowSource();

    /**
     * Check if transfer has row source, which can be transformed to sql
     */
    boolean hasSqlRowSource();

    /**
     * Get row source reformulated to SQL
     */
    TableSource getSqlRowSource();

    /**
     * Set row source
     */
    void setRowSource(Source rowSource);

    /**
     * Set row source reformulated to SQL
     */
    void setSqlRowSource(TableSource rowSource);

    /**
     * Get columns to which transfer load some data
     */
    Set<IDbColumn> getColumns();

    /**
     * Check if rows are filtered before sent to update
     */
    boolean isFiltered();

    /**
     * Check if filter is made of sql expressions
     */
    boolean hasFilterSqlExpression();

    /**
     * Get common filter for all the rows
     */
    @Nullable
    Predicate<IRow> getFilter();

    /**
     * Set common filter for all the rows
     */
    void setFilter(Predicate<IRow> filter);

    /**
     * Get filter's sql expression
     */
    @Nullable
    SqlExpression getFilterExpression();

    /**
     * Set filter's sql expression
     */
    void setFilterExpression(SqlExpression sqlExpression);

    /**
     * Delete a filter on the rows
     */
    void deleteFilter();

    /**
     * Check if transfer update specified db column
     */
    boolean hasColumn(IDbColumn column);

    /**
     * Check if transfer update specified db column with sql expression
     */
    boolean hasSqlExpression(IDbColumn column);

    /**
     * Get function for calculating value for corresponding db column
     */
    Function<IRow, ConstantSqlExpression> getColumnFunction(IDbColumn column);

    /**
     * Get sql expression computing value for column
     */
    SqlExpression getColumnExpression(IDbColumn column);

    /**
     * Set transfer expression for column
     */
    void setColumnExpression(IDbColumn column, SqlExpression sqlExpression);

    /**
     * Add DbColumn to this transfer
     */
    void addColumn(IDbColumn column, Function<IRow,ConstantSqlExpression> columnFunction);

    /**
     * Remove dbColumn from this transfer
     */
    void removeColumn(IDbColumn column);


}
