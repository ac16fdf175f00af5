/*
 * Inlines the temporary columns of tables that are filled by a single intra-table transfer. Each
 * temporary column whose expression passes UsedTablesCollector.checkUsedTables for its own table
 * is dropped from the transfer and from the table, and its expression is kept. If any index still
 * projects one of these columns, a MigrationBuilderException lists those indexes. Otherwise all
 * SQL of the space goes through ColumnReplacer, which swaps each reference to a removed column for
 * a copy of its expression bound to the referring table reference. Returns an empty set.
 */
package com._1c.dmf.internal.migrationbuilder.optimizers;

import com._1c.dmf.internal.migrationbuilder.IDbSpaceOptimizer;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbColumn;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbIndex;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbIndexProjection;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbObject;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbSpace;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbTable;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbTransfer;
import com._1c.dmf.internal.migrationbuilder.specialsql.DbColumnExpression;
import com._1c.dmf.internal.migrationbuilder.specialsql.DbTableReference;
import com._1c.dmf.internal.migrationbuilder.specialsql.SpecialCloneSqlVisitor;
import com._1c.dmf.migrationbuilder.MigrationBuilderException;
import com._1c.dmf.sql.SqlExpression;
import com._1c.dmf.sql.TableSource;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class ReduceTemporaryColumnsForIntraTableTransfersOptimizer
	implements IDbSpaceOptimizer
{

	@Override
	public Set<IDbTable> optimize(IDbSpace pDbSpace)
	{

		// Filled across all tables, so the final rewrite covers references from any table's SQL.
		Map<IDbColumn, SqlExpression> columnToReduce = Maps.newHashMap();

		for (IDbTable dbTable : pDbSpace.getTables())
		{
			Collection<IDbTransfer> transfers = pDbSpace.getTransfers(dbTable);

			// Zero or several transfers are skipped because getOnlyElement below needs exactly
			// one.
			if (transfers.size() != 1)
			{
				continue;
			}
			IDbTransfer dbTransfer = Iterables.getOnlyElement(transfers);
			if (!dbTransfer.isIntraTable())
			{
				continue;
			}
			// The columns are gathered into a list first, because the loop below removes columns
			// from the table being streamed.
			List<IDbColumn> columnFromTableToReduce =
				dbTable.getColumns()
					.stream()
					.filter(IDbObject::isTemporary)
					.filter(dbTransfer::hasSqlExpression)
					.filter(dbColumn -> UsedTablesCollector.checkUsedTables(dbTransfer.getColumnExpression(dbColumn), dbTable))
					.collect(Collectors.toList());

			for (IDbColumn dbColumn : columnFromTableToReduce)
			{
				// The expression is taken before the column is removed from the transfer.
				columnToReduce.put(dbColumn, dbTransfer.getColumnExpression(dbColumn));
				dbTransfer.removeColumn(dbColumn);
				dbTable.removeColumn(dbColumn);
			}

		}

		// This check runs after all columns are removed but before any SQL is rewritten.
		List<IDbIndex> indexesWithReducedColumns = indexesWithColumns(pDbSpace, columnToReduce.keySet());

		if (!indexesWithReducedColumns.isEmpty())
		{
			throw new MigrationBuilderException(IMessagesList.Messages.indexes_contain_temporary_columns(
				Joiner.on(", ").join(indexesWithReducedColumns)));
		}

		pDbSpace.processSql(new ColumnReplacer(columnToReduce));

		return ImmutableSet.of();
	}

	/**
	 * Goes through every projection column of every index of every table. The result.contains test
	 * keeps each index only once, in the order first seen; for example, an index holding two
	 * reduced columns is listed once.
	 */
	private List<IDbIndex> indexesWithColumns(IDbSpace pDbSpace, Set<IDbColumn> pColumns)
	{
		List<IDbIndex> result = Lists.newArrayList();
		for (IDbTable dbTable : pDbSpace.getTables())
		{
			for (IDbIndex dbIndex : dbTable.getIndexes())
			{
				for (IDbIndexProjection indexProjection : dbIndex.getProjections())
				{
					for (IDbColumn dbColumn : indexProjection.getColumns())
					{
						if (pColumns.contains(dbColumn) && !result.contains(dbIndex))
						{
							result.add(dbIndex);
						}
					}
				}
			}
		}
		return result;
	}

	private static class ColumnReplacer
		extends SpecialCloneSqlVisitor
	{

		private final Map<IDbColumn, SqlExpression> columnToReplace;

		private ColumnReplacer(Map<IDbColumn, SqlExpression> pColumnToReplace)
		{
			columnToReplace = pColumnToReplace;
		}

		@Override
		protected SqlExpression visitDbColumnExpression(TableSource pVisitedTableReference, IDbColumn pDbColumn)
		{
			if (columnToReplace.containsKey(pDbColumn))
			{
				// A new TableReferenceReplacer is made for each occurrence because its replaced
				// flag allows only one table reference. The clone of the stored expression then
				// points at the referring table reference rather than the one in the transfer.
				return new TableReferenceReplacer((DbTableReference) pVisitedTableReference)
					.visit(columnToReplace.get(pDbColumn));
			}
			// Columns that are not reduced are rebuilt on the same table reference.
			return new DbColumnExpression((DbTableReference) pVisitedTableReference, pDbColumn);
		}

	}

	private static class TableReferenceReplacer
		extends SpecialCloneSqlVisitor
	{

		private final DbTableReference replaceTo;

		/**
		 * Set on the first replacement; a second table reference in the same expression then
		 * raises an exception.
		 */
		private boolean replaced = false;

		TableReferenceReplacer(DbTableReference pReplaceTo)
		{
			replaceTo = pReplaceTo;
		}

		@Override
		protected SqlExpression visitDbColumnExpression(TableSource pVisitedTableReference, IDbColumn pDbColumn)
		{
			return new DbColumnExpression((DbTableReference) pVisitedTableReference, pDbColumn);
		}

		@Override
		protected TableSource visitDbTableReference(IDbTable pDbTable)
		{
			// A reference to any other table fails, because the expression could not be bound to
			// the single referring table reference.
			if (!replaceTo.getDbTable().equals(pDbTable))
			{
				throw new MigrationBuilderException(IMessagesList.Messages
					.temporary_column_expression_contains_reference_to_another_table(pDbTable));
			}
			if (replaced)
			{
				throw new MigrationBuilderException(IMessagesList.Messages
					.temporary_column_expression_contains_different_references_to_table(pDbTable));
			}
			replaced = true;
			return replaceTo;
		}

	}
}
