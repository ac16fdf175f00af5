/*
 * Drops a transfer's WHERE filter when a probe query finds no source row that fails it. Only
 * transfers reading a DbTableReference, whose filter refers to that table alone, are checked. One
 * connection is used for the whole pass. The target tables of transfers that lost their filter are
 * returned.
 */
package com._1c.dmf.internal.migrationbuilder.optimizers;

import com._1c.dmf.internal.migrationbuilder.IDbSpaceOptimizer;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbSpace;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbTable;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbTransfer;
import com._1c.dmf.internal.migrationbuilder.specialsql.DbTableReference;
import com._1c.dmf.sql.SqlExpression;
import com._1c.dmf.sql.expressions.SqlExpressions;
import com._1c.dmf.sqlframework.ISqlConnection;
import com._1c.dmf.sqlframework.ISqlDataSource;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.util.Set;

/**
 * Убирает WHERE-выражение, которому удовлетворяют все строки исходной таблицы.
 */
public class FilterOnDataOptimizer implements IDbSpaceOptimizer
{

    private final ISqlDataSource sqlDataSource;

    public FilterOnDataOptimizer(ISqlDataSource sqlDataSource)
    {
        Preconditions.checkNotNull(sqlDataSource, "sqlDataSource must not be null");
        this.sqlDataSource = sqlDataSource;
    }

    /**
     * Returns the target tables of transfers whose filter was removed, or an empty set when none
     * were.
     */
    @SuppressWarnings("resource")
    @Override
    public Set<IDbTable> optimize(IDbSpace dbSpace)
    {
        Set<IDbTable> optimizedTables = Sets.newHashSet();

        try (ISqlConnection connection = sqlDataSource.getSqlConnection())
        {
            for (IDbTransfer dbTransfer : dbSpace.getTransfers())
            {
                // Transfers without a row source or without a filter are skipped before any cast
                // or query.
                if (dbTransfer.hasSqlRowSource() && dbTransfer.hasFilterSqlExpression()
                        && dbTransfer.getSqlRowSource() instanceof DbTableReference)
                {
                    DbTableReference dbTableReference = (DbTableReference)dbTransfer.getSqlRowSource();
                    SqlExpression filter = dbTransfer.getFilterExpression();
                    // The column check runs first, so no query is sent for filters touching other
                    // tables. The probe then searches for NOT filter, so for example deleted=0 is
                    // dropped when no row matches NOT (deleted=0).
                    if (OneTableColumnsExpressionChecker.columnExpressionsOnlyFrom(dbTableReference, filter)
                            && DataChecker.isNoDataInSource(dbTableReference, SqlExpressions.not(filter), connection))
                    {
                        // The filter is removed from the transfer itself, and its target table is
                        // reported as changed.
                        dbTransfer.deleteFilter();
                        optimizedTables.add(dbTransfer.getTargetTable());
                    }
                }
            }
        }
        return optimizedTables;
    }

}
