/*
 * Declares one creation method per db space builder kind. Methods taking a position choose the
 * source or target side of the migration, and the compatibility-mode methods also pass a mode. The
 * two database methods take the data source to read from.
 */
package com._1c.dmf.internal.migrationbuilder.dbspacebuilders;

import com._1c.dmf.internal.migrationbuilder.IDbSpaceBuilder;
import com._1c.dmf.internal.migrationbuilder.dbspace.DbPosition;
import com._1c.dmf.model.entities.CompatibilityMode;
import com._1c.dmf.sqlframework.ISqlDataSource;

/**
 * Creates the db space builders of the build phases.
 */
public interface IDbSpaceBuilderFactory {
    IDbSpaceBuilder createDbTablesBuilderFromEntitiesModel(DbPosition position);

    IDbSpaceBuilder createDbTableGroupsBuilder(DbPosition position);

    IDbSpaceBuilder createDbColumnsBuilderFromEntitiesModel(DbPosition position, CompatibilityMode compatibilityMode);

    IDbSpaceBuilder createDbIndexesBuilderFromEntities(DbPosition position, CompatibilityMode compatibilityMode);

    IDbSpaceBuilder createTemporaryTablesBuilder();

    IDbSpaceBuilder createSourceSeparatorColumnsBuilder();

    IDbSpaceBuilder createDbTransferBuilder();

    IDbSpaceBuilder createTemporaryTablesTransferBuilder();

    IDbSpaceBuilder createInternalKeyColumnTransferBuilder();

    IDbSpaceBuilder createDbControlsBuilder();

    /**
     * Unlike the entities-model methods, this takes no position; the builder works from the given
     * data source.
     */
    IDbSpaceBuilder createDbColumnsBuilderFromDatabase(ISqlDataSource dataSource);

    IDbSpaceBuilder createDbIndexesBuilderFromDatabase(ISqlDataSource dataSource);
}
