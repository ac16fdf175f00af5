/*
 * Merge conditions that accept only exact matches. Columns must agree in name, computed flag and
 * definition, and indexes must pass the rename check and have equal names. A table pair qualifies
 * only when every column and index of both tables can be merged and the primary key check passes,
 * and the merging map keeps every pair offered.
 */
package com._1c.dmf.internal.migrationbuilder.optimizers.merging;

import com._1c.dmf.internal.migrationbuilder.dbspace.IDbColumn;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbColumnProjection;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbIndex;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbSpace;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbTable;
import com._1c.dmf.internal.migrationbuilder.dbspace.MergePair;
import com._1c.dmf.internal.migrationbuilder.dbspace.MergingMap;
import com._1c.dmf.internal.migrationbuilder.dbspace.TableMergePair;

import java.util.stream.Stream;

/**
 * Phase 1 merging conditions: merges only tables, columns and indexes that are identical in source and target.
 */
public class IdenticalMergingConditions implements IMergingConditions {

	@Override
	public boolean canTablesBeMerged(TableMergePair tableMergePair) {
		IDbTable source = tableMergePair.getFromSource();
		IDbTable target = tableMergePair.getFromTarget();
		MergingMap<IDbColumn, MergePair<IDbColumn>> columns = tableMergePair.getColumnsMergingMap();
		MergingMap<IDbIndex, MergePair<IDbIndex>> indexes = tableMergePair.getIndexesMergingMap();
		// One unmergeable column or index on either side blocks the whole table. The checks run
		// columns first, then indexes, and the primary key check only runs last.
		return source.getColumns().stream().allMatch(columns::canBeMerged)
			&& target.getColumns().stream().allMatch(columns::canBeMerged)
			&& source.getIndexes().stream().allMatch(indexes::canBeMerged)
			&& target.getIndexes().stream().allMatch(indexes::canBeMerged)
			&& MergingConditionUtils.primaryKeyCanBeMerged(tableMergePair);
	}

	@Override
	public boolean isCompatibleColumns(MergePair<IDbColumn> columnMergePair) {
		// The projection check runs first; if it fails, the name and definition are never read.
		if (!MergingConditionUtils.checkProjections(columnMergePair)) {
			return false;
		}
		IDbColumnProjection source = columnMergePair.getFromSource().onSource();
		IDbColumnProjection target = columnMergePair.getFromTarget().onTarget();
		// For example, two columns with the same name and definition are still incompatible if
		// only one of them is computed.
		return source.getName().equals(target.getName())
			&& source.isComputed() == target.isComputed()
			&& source.getColumnDefinition().equals(target.getColumnDefinition());
	}

	@Override
	public boolean canIndexesBeMerged(MergePair<IDbIndex> indexMergePair,
		MergingMap<IDbColumn, MergePair<IDbColumn>> columnsMergingMap) {
		// The rename check runs first, so names are compared only for pairs that pass it.
		return MergingConditionUtils.indexCanRename(indexMergePair, columnsMergingMap)
			&& indexMergePair.getFromSource().onSource().getName()
				.equals(indexMergePair.getFromTarget().onTarget().getName());
	}

	@Override
	public MergingMap<IDbTable, TableMergePair> prepareMergingMap(Stream<TableMergePair> tableMergePairs,
		IDbSpace dbSpace) {
		// Every offered pair is collected, and no choice among pairs is made here.
		return tableMergePairs.collect(MergingMap.toMergingMap());
	}
}
