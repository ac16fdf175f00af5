package com._1c.dmf.internal.migrationbuilder.optimizers.merging;

import com._1c.dmf.internal.migrationbuilder.dbspace.IDbColumn;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbIndex;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbSpace;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbTable;
import com._1c.dmf.internal.migrationbuilder.dbspace.MergePair;
import com._1c.dmf.internal.migrationbuilder.dbspace.MergingMap;
import com._1c.dmf.internal.migrationbuilder.dbspace.TableMergePair;

import java.util.stream.Stream;

/**
 * Decides which source-only objects {@link MergeOptimizer} merges with target-only ones.
 */
public interface IMergingConditions {
	boolean canTablesBeMerged(TableMergePair tableMergePair);

	boolean isCompatibleColumns(MergePair<IDbColumn> columnMergePair);

	boolean canIndexesBeMerged(MergePair<IDbIndex> indexMergePair,
		MergingMap<IDbColumn, MergePair<IDbColumn>> columnsMergingMap);

	/**
	 * Choose the table pairs to merge among those that can be merged
	 */
	MergingMap<IDbTable, TableMergePair> prepareMergingMap(Stream<TableMergePair> tableMergePairs, IDbSpace dbSpace);
}
