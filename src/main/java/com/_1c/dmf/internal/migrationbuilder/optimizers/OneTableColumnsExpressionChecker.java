/*
 * Checks whether an SQL expression reads only source-present columns, and only through one given
 * table reference. Results are combined with logical AND starting from true, so a single other
 * table reference or a column absent from the source makes the whole result false.
 */
package com._1c.dmf.internal.migrationbuilder.optimizers;

import com._1c.dmf.internal.migrationbuilder.dbspace.IDbColumn;
import com._1c.dmf.internal.migrationbuilder.specialsql.DbTableReference;
import com._1c.dmf.internal.migrationbuilder.specialsql.SpecialSqlAggregator;
import com._1c.dmf.sql.SqlExpression;
import com._1c.dmf.sql.TableSource;

import javax.annotation.Nullable;

/**
 * Checked, if sql expression use the only columns from only one table.
 *
 */
public class OneTableColumnsExpressionChecker
	extends SpecialSqlAggregator<Boolean>
{

	private final DbTableReference sourceTable;

	public static boolean columnExpressionsOnlyFrom(DbTableReference pSourceTable, SqlExpression pSqlExpression)
	{
		// A table missing from the source fails at once, without visiting the expression.
		return pSourceTable.getDbTable().presentInSource()
			&& new OneTableColumnsExpressionChecker(pSourceTable).visit(pSqlExpression);
	}

	protected OneTableColumnsExpressionChecker(DbTableReference pSourceTable)
	{
		super(true, (a, b) -> a && b);
		sourceTable = pSourceTable;
	}

	@Override
	public Boolean visit(@Nullable TableSource pTableSource)
	{
		if (pTableSource instanceof DbTableReference)
		{
			// A table reference passes only if it equals the given one; other kinds of table
			// source are passed on to the base class.
			return pTableSource.equals(sourceTable);
		}
		return super.visit(pTableSource);
	}

	@Override
	protected Boolean visitDbColumnExpression(Boolean pVisitedTableReference, IDbColumn pDbColumn)
	{
		// The first argument is ignored, so only the column's presence in the source decides.
		return pDbColumn.presentInSource();
	}

}
