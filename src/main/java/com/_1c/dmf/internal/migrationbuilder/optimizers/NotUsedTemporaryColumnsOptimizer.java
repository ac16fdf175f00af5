/*
 * Removes temporary columns that no SQL in the space reads. A collector first walks every transfer
 * (row source, SQL row source, filter and per-column expressions) and every control source, and
 * records each temporary column it meets as a column expression. Removal starts only after this
 * full pass, so a column read by another table's transfer is already recorded before any table is
 * pruned. Each unused temporary column is removed from those transfers of its table that list it,
 * and then from the table. Returns an empty set.
 */
package com._1c.dmf.internal.migrationbuilder.optimizers;

import com._1c.dmf.internal.migrationbuilder.IDbSpaceOptimizer;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbColumn;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbControl;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbObject;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbSpace;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbTable;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbTransfer;
import com._1c.dmf.internal.migrationbuilder.specialsql.SpecialSqlAggregator;
import com._1c.dmf.sourceframework.visitor.SqlSourceAggregator;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class NotUsedTemporaryColumnsOptimizer
	implements IDbSpaceOptimizer
{

	@Override
	public Set<IDbTable> optimize(IDbSpace pDbSpace)
	{

		TemporaryColumnsCollector collector = new TemporaryColumnsCollector();

		// Collection must cover all transfers and controls before anything is removed, or a column
		// read elsewhere could be dropped.
		pDbSpace.getTransfers().forEach(collector::collectFromDbTransfer);
		pDbSpace.getControls().forEach(collector::collectFromDbControl);

		for (IDbTable dbTable : pDbSpace.getTables())
		{
			// The columns are gathered into a list first, so the table's columns are not changed
			// while they are being streamed.
			List<IDbColumn> columnsToRemove = dbTable.getColumns().stream()
				.filter(dbColumn -> dbColumn.isTemporary() && !collector.usedTemporaryColumns.contains(dbColumn))
				.collect(Collectors.toList());

			for (IDbColumn dbColumn : columnsToRemove)
			{
				for (IDbTransfer dbTransfer : pDbSpace.getTransfers(dbTable))
				{
					// removeColumn is called only on transfers that actually list the column.
					if (dbTransfer.getColumns().contains(dbColumn))
					{
						dbTransfer.removeColumn(dbColumn);
					}
				}
				dbTable.removeColumn(dbColumn);
			}
		}

		// Runs the same filter again over every table and removes any unused temporary column that
		// is still present, this time from the table only.
		pDbSpace.getTables().forEach(table -> table.getColumns().stream()
			.filter(IDbObject::isTemporary)
			.filter(column -> !collector.usedTemporaryColumns.contains(column))
			.forEach(table::removeColumn));

		return ImmutableSet.of();
	}

	private class TemporaryColumnsCollector
	{

		/**
		 * Shared between the aggregator callback, which adds to it, and optimize, which reads it
		 * once collection has finished.
		 */
		private Set<IDbColumn> usedTemporaryColumns = Sets.newConcurrentHashSet();

		private SpecialSqlAggregator<Void> collector;

		protected TemporaryColumnsCollector()
		{
			// The aggregator carries no result: its initial value is null and its combiner yields
			// null. It is used only for its side effect of recording the temporary columns it
			// meets.
			collector = new SpecialSqlAggregator<Void>(null, (v1, v2) -> null)
			{

				@Override
				protected Void visitDbColumnExpression(Void visitedTableReference, IDbColumn dbColumn)
				{
					if (dbColumn.isTemporary())
					{
						usedTemporaryColumns.add(dbColumn);
					}
					return null;
				}
			};
		}

		public void collectFromDbTransfer(IDbTransfer dbTransfer)
		{

			// The row source is walked by a SqlSourceAggregator built around the collector. The
			// SQL row source, filter and column expressions below are visited by the collector
			// directly.
			new SqlSourceAggregator<>(collector).visit(dbTransfer.getRowSource());

			// The SQL row source and the filter are optional and are visited only when present.
			if (dbTransfer.hasSqlRowSource())
			{
				collector.visit(dbTransfer.getSqlRowSource());
			}
			if (dbTransfer.hasFilterSqlExpression())
			{
				collector.visit(dbTransfer.getFilterExpression());
			}
			// Only columns that have an SQL expression are visited, since the others have nothing
			// to read.
			dbTransfer.getColumns()
				.stream()
				.filter(dbTransfer::hasSqlExpression)
				.map(dbTransfer::getColumnExpression)
				.forEach(collector::visit);
		}

		public void collectFromDbControl(IDbControl dbControl)
		{
			new SqlSourceAggregator<>(collector).visit(dbControl.getControlSource());
		}
	}
}
