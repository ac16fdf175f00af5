/*
 * Redirects reads of a temporary column to a non-temporary column of the same table that every
 * transfer of that table fills with an equal expression. For each temporary column, the first
 * transfer of its table that has an SQL row source proposes a candidate through
 * candidateToReplace. The candidate is kept only if all transfers of the table give both columns
 * equal expressions. ColumnReplacer then applies the resulting map to all SQL of the space, while
 * the temporary columns stay in their tables. Returns an empty set.
 */
package com._1c.dmf.internal.migrationbuilder.optimizers;

import com._1c.dmf.common.Pair;
import com._1c.dmf.internal.migrationbuilder.IDbSpaceOptimizer;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbColumn;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbObject;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbSpace;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbTable;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbTransfer;
import com._1c.dmf.internal.migrationbuilder.specialsql.DbColumnExpression;
import com._1c.dmf.internal.migrationbuilder.specialsql.DbTableReference;
import com._1c.dmf.internal.migrationbuilder.specialsql.SpecialCloneSqlVisitor;
import com._1c.dmf.sql.SqlExpression;
import com._1c.dmf.sql.TableSource;
import com.google.common.collect.ImmutableSet;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public class ReduceTemporaryColumnsOptimizer
	implements IDbSpaceOptimizer
{

	@Override
	public Set<IDbTable> optimize(IDbSpace pDbSpace)
	{

		// Example: if temporary column T and column C are both computed as a.x + 1 in every
		// transfer of their table, the map gets the entry T -> C. If any transfer lacks an
		// expression for either column, or the two expressions differ, T gets no entry.
		Map<IDbColumn, IDbColumn> replacementMap =
			pDbSpace.getTables()
				.stream()
				.flatMap(dbTable -> dbTable.getColumns()
					.stream()
					.filter(IDbObject::isTemporary)
					.map(tempColumn -> pDbSpace.getTransfers(dbTable).stream()
						.filter(IDbTransfer::hasSqlRowSource)
						.findFirst()
						.filter(transfer -> transfer.hasSqlExpression(tempColumn))
						.flatMap(transfer -> candidateToReplace(tempColumn, transfer))
						.filter(column -> pDbSpace.getTransfers(dbTable).stream()
							.allMatch(
								transfer -> transfer.hasSqlExpression(tempColumn) && transfer.hasSqlExpression(column) && transfer
									.getColumnExpression(tempColumn).equals(
										transfer.getColumnExpression(column))))
						.map(replaceColumn -> Pair.pair(tempColumn, replaceColumn))

					).filter(Optional::isPresent).map(Optional::get))
				.collect(Collectors.<Pair<IDbColumn, IDbColumn>, IDbColumn, IDbColumn> toMap(
					Pair::getFirst, Pair::getSecond));

		pDbSpace.processSql(new ColumnReplacer(replacementMap));
		return ImmutableSet.of();
	}

	/**
	 * Returns the first column, in getColumns order, that is neither the temporary column itself
	 * nor temporary, has an expression, and whose expression equals the temporary column's by
	 * SqlExpression.equals.
	 */
	private Optional<IDbColumn> candidateToReplace(IDbColumn pTempColumn, IDbTransfer pTransfer)
	{
		SqlExpression tempColumnExpression = pTransfer.getColumnExpression(pTempColumn);
		return pTransfer.getColumns().stream()
			.filter(column -> column != pTempColumn)
			.filter(column -> !column.isTemporary())
			.filter(pTransfer::hasSqlExpression)
			.filter(column -> pTransfer.getColumnExpression(column).equals(tempColumnExpression))
			.findFirst();
	}

	private static class ColumnReplacer
		extends SpecialCloneSqlVisitor
	{
		private final Map<IDbColumn, IDbColumn> replacementMap;

		private ColumnReplacer(Map<IDbColumn, IDbColumn> pReplacementMap)
		{
			replacementMap = pReplacementMap;
		}

		@Override
		protected SqlExpression visitDbColumnExpression(TableSource pVisitedTableReference, IDbColumn pDbColumn)
		{
			// The replacement column comes from the same table as the mapped one, so it is placed
			// on the same table reference. Unmapped columns are cloned by the base class.
			if (replacementMap.containsKey(pDbColumn))
			{
				return new DbColumnExpression((DbTableReference) pVisitedTableReference, replacementMap.get(pDbColumn));
			}
			return super.visitDbColumnExpression(pVisitedTableReference, pDbColumn);
		}
	}
}
