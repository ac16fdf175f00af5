/*
 * For each table present in the target and filled by exactly one transfer, looks for columns that
 * exist only in the target, are non-nullable and have no default, and whose transfer expression
 * ConstantDetector.isConstant accepts. Such a column takes that expression as its default and is
 * dropped from the transfer. Returns an empty set of tables.
 */
package com._1c.dmf.internal.migrationbuilder.optimizers;

import com._1c.dmf.internal.migrationbuilder.IDbSpaceOptimizer;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbColumn;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbSpace;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbTable;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbTransfer;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;

import java.util.Collection;
import java.util.Set;

/**
 * Optimizer, which add constraint for newly created columns.
 *
 */
public class NewColumnsOptimizer
	implements IDbSpaceOptimizer
{
	@Override
	public Set<IDbTable> optimize(IDbSpace pDbSpace)
	{
		for (IDbTable dbTable : pDbSpace.getTables())
		{
			Collection<IDbTransfer> transfers = pDbSpace.getTransfers(dbTable);
			// Tables with zero or several transfers are skipped because getOnlyElement below needs
			// exactly one.
			if (!dbTable.presentInTarget() || transfers.size() != 1)
			{
				continue;
			}

			IDbTransfer dbSqlTransfer = Iterables.getOnlyElement(transfers);
			for (IDbColumn dbColumn : dbTable.getColumns())
			{
				if (!dbColumn.presentOnlyInTarget() || dbColumn.onTarget().getColumnDefinition().isNullable()
					|| dbColumn.onTarget().getColumnDefinition().getDefaultExpression() != null)
				{
					continue;
				}
				// hasSqlExpression is checked first, so getColumnExpression is only called for
				// columns that have an expression.
				if (dbSqlTransfer.hasSqlExpression(dbColumn) && ConstantDetector.isConstant(dbSqlTransfer.getColumnExpression(dbColumn)))
				{
					dbColumn.onTarget().setColumnDefinition(
						dbColumn.onTarget().getColumnDefinition().withDefault(dbSqlTransfer.getColumnExpression(dbColumn)));

					// After this the transfer no longer supplies the column, and the target column
					// gets its value from the default just set.
					dbSqlTransfer.removeColumn(dbColumn);
				}
			}
		}

		return ImmutableSet.of();
	}
}
