/*
 * Declares conversion of a db space into a migration model, taking tables already used and
 * returning the model with used tables.
 */
package com._1c.dmf.internal.migrationbuilder.dbspaceconvertor;

import com._1c.dmf.internal.migrationbuilder.dbspace.IDbSpace;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbTable;
import com._1c.dmf.model.migration.MigrationModel;

import java.util.Set;

public interface IDbSpaceConverter
{
	WithUsedDbTables<MigrationModel> convertToMigrationModel(IDbSpace dbSpace, Set<IDbTable> alreadyUsedTables);
}
