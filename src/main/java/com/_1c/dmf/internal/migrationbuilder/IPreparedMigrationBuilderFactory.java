package com._1c.dmf.internal.migrationbuilder;

import com._1c.dmf.migrationbuilder.MigrationConfiguration;
import com._1c.dmf.model.changes.ChangesModel;
import com._1c.dmf.sqlframework.ISqlDataSource;

/**
 * Creates prepared migration builders
 */
public interface IPreparedMigrationBuilderFactory
{
	/**
	 * A builder of the changes model's migration for the database of the data source
	 */
	IPreparedMigrationBuilder create(
		ChangesModel changesModel,
		ISqlDataSource sqlDataSource,
		MigrationConfiguration configuration);
}
