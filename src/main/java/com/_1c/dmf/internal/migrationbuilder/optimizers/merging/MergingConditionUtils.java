/*
 * Static predicates for judging whether a source-side column, index or primary key can be merged
 * with its target-side counterpart. columnCanBeMerged and indexCanRename both begin with
 * checkProjections. They then compare column definitions through a caller-supplied predicate, or
 * compare index flags and columns against a column merging map.
 */
package com._1c.dmf.internal.migrationbuilder.optimizers.merging;

import com._1c.dmf.common.StreamUtils;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbColumn;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbColumnProjection;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbIndex;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbIndexProjection;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbObject;
import com._1c.dmf.internal.migrationbuilder.dbspace.MergePair;
import com._1c.dmf.internal.migrationbuilder.dbspace.MergingMap;
import com._1c.dmf.internal.migrationbuilder.dbspace.TableMergePair;
import com._1c.dmf.sql.operators.ColumnDefinition;

import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public final class MergingConditionUtils {
	private MergingConditionUtils() {

	}

	public static boolean checkProjections(MergePair<? extends IDbObject<?>> mergePair) {
		// Both objects must be non-temporary, the first must exist only in the source, and the
		// second only in the target.
		return !mergePair.getFromSource().isTemporary()
			&& mergePair.getFromSource().presentOnlyInSource()
			&& !mergePair.getFromTarget().isTemporary()
			&& mergePair.getFromTarget().presentOnlyInTarget();
	}

	public static boolean columnCanBeMerged(MergePair<IDbColumn> columnMergePair,
		Predicate<MergePair<ColumnDefinition>> compareColumnDefinition) {
		IDbColumnProjection source = columnMergePair.getFromSource().onSource();
		IDbColumnProjection target = columnMergePair.getFromTarget().onTarget();
		ColumnDefinition sourceDef = source.getColumnDefinition();
		ColumnDefinition targetDef = target.getColumnDefinition();

		/* Source default is not compared when the target column has no default */
		if (!targetDef.hasDefault()) {
			// For example, a source column with a default and a target column without one still
			// compare equal here. A target default is compared against the source definition
			// unchanged.
			sourceDef = sourceDef.withoutDefault();
		}

		// Computed flags must agree before the definitions are compared, and how the definitions
		// are compared is left to the caller's predicate.
		return checkProjections(columnMergePair)
			&& source.isComputed() == target.isComputed()
			&& compareColumnDefinition.test(new MergePair<>(sourceDef, targetDef));
	}

	public static boolean indexCanRename(MergePair<IDbIndex> indexMergePair,
		MergingMap<IDbColumn, MergePair<IDbColumn>> columnsMergingMap) {
		IDbIndexProjection source = indexMergePair.getFromSource().onSource();
		IDbIndexProjection target = indexMergePair.getFromTarget().onTarget();

		// Uniqueness and clustering must match, and columnsMergingMap must report the source index
		// columns as merged with the target index columns.
		return checkProjections(indexMergePair)
			&& source.isUnique() == target.isUnique()
			&& target.isClustered() == source.isClustered()
			&& columnsMergingMap.areCollectionsMerged(source.getColumns(), target.getColumns());
	}

	public static boolean primaryKeyCanBeMerged(TableMergePair tableMergePair) {
		// Primary key columns are paired by position in getColumns order. A pair missing either
		// side fails. Otherwise the source key column's merged partner must equal the target key
		// column at that position, and allMatch is true on an empty stream.
		return StreamUtils.zip(
			tableMergePair.getFromSource().getColumns().stream()
				.filter(column -> column.onSource().getColumnDefinition().isPrimaryKey())
				.collect(Collectors.toList()),

			tableMergePair.getFromTarget().getColumns().stream()
				.filter(column -> column.onTarget().getColumnDefinition().isPrimaryKey())
				.collect(Collectors.toList())
		)
			.allMatch(
				pair -> pair.getFirst() != null && pair.getSecond() != null
					&& Objects.equals(
					tableMergePair.getColumnsMergingMap().mergedWith(pair.getFirst()), pair.getSecond()
				)
			);
	}
}
