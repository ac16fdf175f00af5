/*
 * Merges a target-only table with the source-only table that feeds it, so the migration can keep
 * one table instead of creating and filling a new one. For each target-only table, the table's
 * transfers are examined. A merge candidate needs exactly one unfiltered, SQL-based transfer whose
 * row source resolves to a source-only table with the same name. Each candidate becomes a
 * TableMergePair holding column pairs and index pairs. Candidates that mergingConditions rejects
 * are dropped, the rest go through prepareMergingMap, and the resulting map is applied once
 * through dbSpace.merge.
 */
package com._1c.dmf.internal.migrationbuilder.optimizers.merging;

import com._1c.dmf.internal.migrationbuilder.IDbSpaceOptimizer;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbColumn;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbIndex;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbObject;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbSpace;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbTable;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbTransfer;
import com._1c.dmf.internal.migrationbuilder.dbspace.MergePair;
import com._1c.dmf.internal.migrationbuilder.dbspace.MergingMap;
import com._1c.dmf.internal.migrationbuilder.dbspace.TableMergePair;
import com._1c.dmf.internal.migrationbuilder.specialsql.DbColumnExpression;
import com._1c.dmf.internal.migrationbuilder.specialsql.DbTableReference;
import com._1c.dmf.sql.SqlExpression;
import com._1c.dmf.sql.TableSource;
import com._1c.dmf.sql.operators.JoinedTable;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * Optimizes db space by merging together target-only tables and source-only tables which are transferred to
 * them.
 */
public class MergeOptimizer implements IDbSpaceOptimizer {
	/**
	 * Every compatibility decision is delegated to this object: for column pairs, index pairs and
	 * whole tables, and for building the final map.
	 */
	private final IMergingConditions mergingConditions;

	public MergeOptimizer(IMergingConditions mergingConditions) {
		this.mergingConditions = mergingConditions;
	}

	@Override
	public Set<IDbTable> optimize(IDbSpace dbSpace) {
		dbSpace.merge(calculateMergingMap(dbSpace));
		return ImmutableSet.of();
	}

	private MergingMap<IDbTable, TableMergePair> calculateMergingMap(IDbSpace dbSpace) {
		// A target table drops out of the stream when no row source is found or when
		// canTablesBeMerged rejects its pair. prepareMergingMap also receives the whole space
		// along with the surviving pairs.
		return mergingConditions.prepareMergingMap(
			dbSpace.getTables().stream()
				.filter(IDbObject::presentOnlyInTarget)
				.map(targetTable -> findRowSourceToMerge(targetTable, dbSpace.getTransfers(targetTable))
					.map(tm -> createTableMergePair(tm.dbTransfer, tm.rowSource)))
				.filter(Optional::isPresent).map(Optional::get).filter(mergingConditions::canTablesBeMerged),
			dbSpace);
	}

	private TableMergePair createTableMergePair(IDbTransfer dbTransfer, DbTableReference dbTableSource) {
		// Columns are paired first because the index pairing below checks index columns against
		// this column map.
		MergingMap<IDbColumn, MergePair<IDbColumn>> columnMergingMap = columnsCanBeMerged(dbTableSource, dbTransfer);
		return new TableMergePair(
			dbTableSource.getDbTable(),
			columnMergingMap,
			indexesCanBeMerged(dbTableSource.getDbTable(), dbTransfer.getTargetTable(), columnMergingMap),
			dbTableSource,
			dbTransfer);
	}

	/**
	 * Find pair of (row-source, dbTransfer) to merge target table.
	 *
	 * Transfer should be a single unfiltered one and should initialize all its columns with SQL expressions.
	 * Its row source should be a source-only table with the same name as the target table.
	 */
	private Optional<RowSourceToMerge> findRowSourceToMerge(IDbTable dbTable, Collection<IDbTransfer> transfers) {
		// Zero transfers or more than one transfer yield no candidate. For example, a target table
		// filled from two transfers is never merged.
		if (transfers.size() == 1) {
			IDbTransfer dbTransfer = Iterables.getOnlyElement(transfers);
			// A candidate also requires that every transfer column is set by an SQL expression.
			// Any column without one rules out the merge.
			if (!dbTransfer.isFiltered() && dbTransfer.hasSqlRowSource() &&
				dbTransfer.getColumns().stream().allMatch(dbTransfer::hasSqlExpression))
				return findRowSourceInTableSource(dbTransfer.getSqlRowSource())
					.filter(tr -> tr.getDbTable().presentOnlyInSource())
					.filter(tr -> dbTable.onTarget().getName().equals(tr.getDbTable().onSource().getName()))
					.map(tr -> new RowSourceToMerge(tr, dbTransfer));
		}
		return Optional.empty();
	}

	/**
	 * Find single source table in table source of transfer.
	 * It should be either a DbTableReference or a DbTableReference left joined to some other tables.
	 */
	private Optional<DbTableReference> findRowSourceInTableSource(TableSource tableSource) {
		// Only the left side of LEFT joins is followed. For ((A LEFT JOIN B) LEFT JOIN C) the
		// recursion reaches A LEFT JOIN B and then A. Inner, right or other joins give no result.
		if (tableSource instanceof DbTableReference)
			return Optional.of((DbTableReference)tableSource);
		if (tableSource instanceof JoinedTable
			&& ((JoinedTable) tableSource).getJoinType().equals(JoinedTable.JoinType.LEFT))
			return findRowSourceInTableSource(((JoinedTable) tableSource).getLeftSource());
		return Optional.empty();
	}

	/**
	 * Collects target columns of the target table that have a compatible column of the source-only table.
	 *
	 * A computed target column is matched with any compatible source column; any other target column should be
	 * copied by the transfer directly from a compatible source column
	 */
	private MergingMap<IDbColumn, MergePair<IDbColumn>> columnsCanBeMerged(DbTableReference rowSource,
		IDbTransfer dbTransfer) {
		// Each target column yields at most one pair, and target columns with no compatible source
		// column are simply absent from the map.
		return dbTransfer.getTargetTable().getColumns().stream()
			.filter(IDbObject::presentInTarget)
			.map(column -> column.onTarget().isComputed() ?
				findComputedColumnToMerge(rowSource, column) :
				findColumnToMergeInExpression(rowSource, dbTransfer, column))
			.filter(Optional::isPresent).map(Optional::get)
			.collect(MergingMap.toMergingMap());
	}

	private MergingMap<IDbIndex, MergePair<IDbIndex>> indexesCanBeMerged(IDbTable sourceTable, IDbTable targetTable,
		MergingMap<IDbColumn, MergePair<IDbColumn>> columnsMergingMap) {

		// Index pairing is greedy. Each target index takes the first acceptable index still in
		// notMerged, in the unspecified iteration order of the HashSet.
		List<MergePair<IDbIndex>> result = Lists.newArrayList();
		Set<IDbIndex> notMerged = Sets.newHashSet(sourceTable.getIndexes());
		for (IDbIndex index : targetTable.getIndexes()) {
			Iterator<IDbIndex> it = notMerged.iterator();
			while (it.hasNext()) {
				IDbIndex sourceIndex = it.next();
				MergePair<IDbIndex> mergePair = new MergePair<>(sourceIndex, index);
				if (mergingConditions.canIndexesBeMerged(mergePair, columnsMergingMap)) {
					result.add(mergePair);
					// Removing the paired source index keeps it from being matched to a second
					// target index.
					it.remove();
					// Stopping at the first match gives each target index at most one source
					// partner.
					break;
				}
			}
		}
		return result.stream().collect(MergingMap.toMergingMap());
	}

	private Optional<MergePair<IDbColumn>> findComputedColumnToMerge(DbTableReference rowSource, IDbColumn column) {
		// The search covers all columns of the source table, whatever the transfer's expressions
		// are. findAny may return any of several compatible columns.
		return rowSource.getDbTable().getColumns().stream()
			.map(c -> new MergePair<>(c, column))
			.filter(mergingConditions::isCompatibleColumns)
			.findAny();
	}

	private Optional<MergePair<IDbColumn>> findColumnToMergeInExpression(DbTableReference rowSource,
		IDbTransfer dbTransfer, IDbColumn column) {
		// A non-computed target column is paired only when the transfer copies it as a bare column
		// reference from this exact row source. A column taken from a joined table, or from a
		// computed expression, gives no pair.
		if (dbTransfer.hasSqlExpression(column)) {
			SqlExpression expression = dbTransfer.getColumnExpression(column);
			if (expression instanceof DbColumnExpression
				&& ((DbColumnExpression) expression).getTableReference().equals(rowSource)) {
				MergePair<IDbColumn> mergePair =
					new MergePair<>(((DbColumnExpression) expression).getDbColumn(), column);
				if (mergingConditions.isCompatibleColumns(mergePair))
					return Optional.of(mergePair);
			}
		}
		return Optional.empty();
	}

	/**
	 * Carries the row source and its transfer from findRowSourceToMerge to createTableMergePair.
	 */
	private static class RowSourceToMerge {
		private final DbTableReference rowSource;
		private final IDbTransfer dbTransfer;

		private RowSourceToMerge(DbTableReference rowSource, IDbTransfer dbTransfer) {
			this.rowSource = rowSource;
			this.dbTransfer = dbTransfer;
		}
	}
}
