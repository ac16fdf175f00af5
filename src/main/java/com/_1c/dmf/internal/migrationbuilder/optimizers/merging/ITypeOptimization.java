package com._1c.dmf.internal.migrationbuilder.optimizers.merging;

import com._1c.dmf.sql.SqlType;

/**
 * Decides whether ColumnTypesOptimizer may overwrite a target column type with the source column
 * type.
 */
public interface ITypeOptimization {
	/**
	 * Check if the target column type may be replaced with the source column type.
	 *
	 * @param targetSqlType type of the target column
	 * @param sourceSqlType type of the source column
	 */
	boolean isAcceptableTypeDifference(SqlType targetSqlType, SqlType sourceSqlType);
}
