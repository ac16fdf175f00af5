/*
 * Decides whether any row of a table meets a condition by running a one-row probe query against
 * the source database. Before the query runs, a cloning visitor replaces db column and table
 * references with their source-side names. Any object absent from the source makes it throw
 * instead.
 */
package com._1c.dmf.internal.migrationbuilder.optimizers;

import com._1c.dmf.internal.migrationbuilder.dbspace.IDbColumn;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbTable;
import com._1c.dmf.internal.migrationbuilder.specialsql.SpecialCloneSqlVisitor;
import com._1c.dmf.sql.ISqlRowSet;
import com._1c.dmf.sql.SqlExpression;
import com._1c.dmf.sql.TableSource;
import com._1c.dmf.sql.expressions.SqlExpressions;
import com._1c.dmf.sql.operators.AliasedTableSource;
import com._1c.dmf.sql.operators.SelectOperator;
import com._1c.dmf.sql.operators.SqlOperators;
import com._1c.dmf.sqlframework.ISqlConnection;
import com.google.common.base.Preconditions;

import java.util.Collections;

/**
 * Проверяет наличие данных по указанному справочнику
 */
public class DataChecker extends SpecialCloneSqlVisitor
{
	/**
	 * Проверяет присутствуют ли данные в указанной таблице при условии, что все табличные источники берем из источников.
	 * Все SQL-выражения для табличных и колоночных ссылок они заменены
	 * @param tableSource проверяемая таблица
	 */
	public static boolean isNoDataInSource(TableSource tableSource, SqlExpression condition, ISqlConnection connection)
	{
		// Selects the constant 0 as col with LIMIT 1, so at most one row comes back whatever the
		// table size.
		SelectOperator checkQuery = SqlOperators
				.select(SqlOperators.columns(SqlOperators.assign("col", SqlExpressions.constant(0))),
						SqlOperators.from(tableSource), SqlOperators.where(condition))
				.limit(1);
		try (ISqlRowSet rowSet = connection.executeQuery(terminateNames(checkQuery), Collections.emptyMap()))
		{
			// True exactly when the probe returns no row, that is, when no row meets the
			// condition.
			return !rowSet.next();
		}
	}
	
	private static SelectOperator terminateNames(SelectOperator select)
	{
		return (SelectOperator)new NamesTerminator().visit(select);
	}
		
	private static class NamesTerminator extends SpecialCloneSqlVisitor
	{
		@Override
		protected SqlExpression visitDbColumnExpression(TableSource visitedTableReference,
				IDbColumn dbColumn)
		{
			// Columns missing from the source cannot be queried there, so they fail with
			// IllegalArgumentException before any SQL runs.
			Preconditions.checkArgument(dbColumn.presentInSource(), "All columns must be present in source");
			// The column is re-bound to the visited table source under its source name, and the
			// cast expects that source to carry an alias.
			return SqlExpressions.column((AliasedTableSource)visitedTableReference, dbColumn.onSource().getName());
		}
		
		@Override
		protected TableSource visitDbTableReference(IDbTable table)
		{
			Preconditions.checkArgument(table.presentInSource(), "All table be present in source");
			return SqlOperators.table(table.onSource().getName());
		}
	}
}
