/*
 * Brings target column types into line with the source where the injected ITypeOptimization allows
 * it. For each table present in the target, every column present on both sides has its source and
 * target SQL types compared. When the difference is accepted, the target column definition is
 * replaced by the same definition carrying the source type. Changes are written back through
 * setColumnDefinition on the target projection.
 */
package com._1c.dmf.internal.migrationbuilder.optimizers.merging;

import com._1c.dmf.internal.migrationbuilder.IDbSpaceOptimizer;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbColumn;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbSpace;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbTable;
import com._1c.dmf.sql.SqlType;
import com._1c.dmf.sql.operators.ColumnDefinition;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

/**
 * Replace type in the target column definition with source one, if the type difference
 * is accepted by {@link ITypeOptimization}.
 */
public class ColumnTypesOptimizer implements IDbSpaceOptimizer {
	private final ITypeOptimization typeOptimization;

	public ColumnTypesOptimizer(ITypeOptimization typeOptimization) {
		this.typeOptimization = typeOptimization;
	}

	@Override
	public Set<IDbTable> optimize(IDbSpace dbSpace) {
		for (IDbTable dbTable : dbSpace.getTables()) {
			if (dbTable.presentInTarget()) {
				for (IDbColumn dbColumn : dbTable.getColumns()) {
					// Columns that exist on only one side have nothing to compare against, so they
					// are skipped.
					if (dbColumn.presentInTarget() && dbColumn.presentInSource()) {
						ColumnDefinition targetDefinition = dbColumn.onTarget().getColumnDefinition();
						SqlType sourceSqlType = dbColumn.onSource().getColumnDefinition().getSqlType();
						if (typeOptimization.isAcceptableTypeDifference(targetDefinition.getSqlType(),
								sourceSqlType)) {
							dbColumn.onTarget()
									.setColumnDefinition(
											targetDefinition.withSqlType(sourceSqlType));
						}
					}
				}
			}
		}
		// The empty set is always returned, because every change is made in place on the column
		// projections.
		return ImmutableSet.of();
	}

}
