/*
 * Accepts no type difference, so ColumnTypesOptimizer using it leaves every column type unchanged.
 */
package com._1c.dmf.internal.migrationbuilder.optimizers.merging;

import com._1c.dmf.sql.SqlType;

public class NoTypeOptimization implements ITypeOptimization {
	@Override
	public boolean isAcceptableTypeDifference(SqlType targetType, SqlType sourceType) {
		return false;
	}
}
