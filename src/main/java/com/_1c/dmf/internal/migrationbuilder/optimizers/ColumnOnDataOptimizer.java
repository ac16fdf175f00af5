/*
 * Handles transfers that read from a single db table reference, finding column expressions that
 * are searched CASEs with a plain column in ELSE and, in each branch, a constant or a nested CASE
 * resolving to that same column. It ORs together every condition under which any WHEN branch could
 * fire and runs one probe on the source. If no row matches, each candidate column's expression is
 * replaced by its ELSE column. One connection serves the whole pass, and the target tables of
 * changed transfers are returned.
 */
package com._1c.dmf.internal.migrationbuilder.optimizers;

import com._1c.dmf.common.Pair;
import com._1c.dmf.internal.migrationbuilder.IDbSpaceOptimizer;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbColumn;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbSpace;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbTable;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbTransfer;
import com._1c.dmf.internal.migrationbuilder.specialsql.DbColumnExpression;
import com._1c.dmf.internal.migrationbuilder.specialsql.DbTableReference;
import com._1c.dmf.sql.SqlExpression;
import com._1c.dmf.sql.expressions.CaseSqlExpression;
import com._1c.dmf.sql.expressions.SqlExpressions;
import com._1c.dmf.sqlframework.ISqlConnection;
import com._1c.dmf.sqlframework.ISqlDataSource;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Прорабатывает условные CASE-выражения и удаляет из них вложения, для которых нет данных в источнике.
 */
public class ColumnOnDataOptimizer implements IDbSpaceOptimizer
{

    private final ISqlDataSource sqlDataSource;

    public ColumnOnDataOptimizer(ISqlDataSource sqlDataSource)
    {
        this.sqlDataSource = sqlDataSource;
    }

    /**
     * Returns the target tables of transfers whose column expressions were replaced, or an empty
     * set when none were.
     */
    @SuppressWarnings("resource")
    @Override
    public Set<IDbTable> optimize(IDbSpace dbSpace)
    {
        Set<IDbTable> optimizedTables = Sets.newHashSet();

        // The same connection runs every probe query and is closed when the loop ends or throws.
        try (ISqlConnection connection = sqlDataSource.getSqlConnection())
        {
            for (IDbTransfer dbTransfer : dbSpace.getTransfers())
            {
                // Only DbTableReference sources are handled, because the probe query selects from
                // that table alone.
                if (dbTransfer.hasSqlRowSource() && dbTransfer.getSqlRowSource() instanceof DbTableReference)
                {
                    DbTableReference dbTableReference = (DbTableReference)dbTransfer.getSqlRowSource();
                    List<Pair<IDbColumn, DbColumnExpression>> columns = Lists.newArrayList();
                    // Stays null until a candidate column is found; if it is still null after the
                    // loop, no probe query runs for this transfer.
                    SqlExpression condition = null;

                    for (IDbColumn dbColumn : dbTransfer.getColumns())
                    {
                        if (dbTransfer.hasSqlExpression(dbColumn))
                        {
                            SqlExpression expression = dbTransfer.getColumnExpression(dbColumn);
                            // Expressions using columns of any other table are skipped, since the
                            // probe query has only this table in FROM.
                            if (OneTableColumnsExpressionChecker.columnExpressionsOnlyFrom(dbTableReference,
                                                                                           expression))
                            {
                                // Non-null only for a searched CASE with constant or matching
                                // nested results and a column in ELSE.
                                DbColumnExpression columnExpression = columnForDataLossExpression(expression);

                                if (columnExpression != null)
                                {
                                    SqlExpression conditionForColumn = createCheckExpression(expression);
                                    // Candidate conditions are OR-ed; for example, WHEN x=1 in one
                                    // column and WHEN y=2 in another give x=1 OR y=2, so a single
                                    // empty probe clears every candidate at once.
                                    condition = condition == null ? conditionForColumn
                                                                  : SqlExpressions.or(condition, conditionForColumn);
                                    columns.add(Pair.pair(dbColumn, columnExpression));
                                }
                            }
                        }
                    }

                    // No source row meets any WHEN condition, so every row would fall through to
                    // ELSE and the CASE can be replaced by that column.
                    if (condition != null && DataChecker.isNoDataInSource(dbTableReference, condition, connection))
                    {
                        for (Pair<IDbColumn, DbColumnExpression> pair : columns)
                        {
                            dbTransfer.setColumnExpression(pair.getFirst(), pair.getSecond());
                            optimizedTables.add(dbTransfer.getTargetTable());
                        }
                    }
                }
            }
        }
        return optimizedTables;
    }

    /**
     * Находит выражение, в котором допускается DataLoss и возвращает колонку, через которую выборку нужно
     * заменить таким образом, чтобы данные не терялись.
     */
    @Nullable
    private DbColumnExpression columnForDataLossExpression(SqlExpression expression)
    {
        // Only CASE expressions can qualify.
        if (!(expression instanceof CaseSqlExpression))
        {
            return null;
        }
        CaseSqlExpression caseExpression = (CaseSqlExpression)expression;
        // A simple CASE, which has an input expression, or an ELSE that is not a direct column
        // reference disqualifies the expression.
        if (caseExpression.getInputExpression() != null
                || !(caseExpression.getElseResultExpression() instanceof DbColumnExpression))
        {
            return null;
        }

        for (CaseSqlExpression.When when : caseExpression.getWhens())
        {
            if (when.getResultExpression() instanceof CaseSqlExpression)
            {
                // A nested CASE qualifies only if it recursively resolves to the same ELSE column;
                // a nested null result fails this comparison.
                if (!caseExpression.getElseResultExpression().equals(
                        columnForDataLossExpression(when.getResultExpression())))
                {
                    return null;
                }
            }
            else if (!ConstantDetector.isConstant(when.getResultExpression()))
            {
                // Any branch result that is neither a nested CASE nor a constant rejects the whole
                // expression.
                return null;
            }
        }
        return (DbColumnExpression)caseExpression.getElseResultExpression();
    }

    /**
     * Создает условие, при котором данные в каком-то потомке данного CASE присутствуют.
     */
    private SqlExpression createCheckExpression(SqlExpression expression)
    {
        SqlExpression result = null;
        // The cast holds because callers pass only expressions already accepted by
        // columnForDataLossExpression, or nested CASEs taken from them.
        for (CaseSqlExpression.When when : ((CaseSqlExpression)expression).getWhens())
        {
            SqlExpression condition = when.getBooleanExpression();
            if (when.getResultExpression() instanceof CaseSqlExpression)
            {
                // An inner WHEN can fire only when the outer WHEN holds, so the two are AND-ed,
                // giving for example a AND (b OR c).
                condition = SqlExpressions.and(condition, createCheckExpression(when.getResultExpression()));
            }
            // Branch conditions are OR-ed together; with no WHENs the result stays null.
            result = result == null ? condition : SqlExpressions.or(result, condition);
        }
        return result;
    }

}
