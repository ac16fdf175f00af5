/*
 * Creates a new db space builder for each build phase, wired with the dependencies injected here.
 * All builders share one changes model. Position-dependent builders get its source or target
 * entities model through model. The temporary-table, transfer and control builders get the whole
 * changes model, and the separator-columns builder gets only the source model. The two database
 * builders get the data source the caller passes in. No builder is cached: each call constructs a
 * fresh instance.
 */
package com._1c.dmf.internal.migrationbuilder.dbspacebuilders;

import com._1c.dmf.internal.migrationbuilder.IDbSpaceBuilder;
import com._1c.dmf.internal.migrationbuilder.datatypemapping.IDataTypeMapper;
import com._1c.dmf.internal.migrationbuilder.dbmsfeature.ISqlColumnService;
import com._1c.dmf.internal.migrationbuilder.dbspace.DbPosition;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbObjectFactory;
import com._1c.dmf.internal.migrationbuilder.dbspacebuilders.naming.IIndexNamesService;
import com._1c.dmf.internal.migrationbuilder.dbspacebuilders.naming.ITableNamesService;
import com._1c.dmf.internal.migrationbuilder.evaluation.ISqlEvaluationContextFactory;
import com._1c.dmf.model.changes.ChangesModel;
import com._1c.dmf.model.entities.CompatibilityMode;
import com._1c.dmf.model.entities.EntitiesModel;
import com._1c.dmf.sqlframework.ISqlDataSource;
import com.google.common.base.Preconditions;

import javax.inject.Inject;

/**
 * Implementation of {@link IDbSpaceBuilderFactory}.
 */
public class DbSpaceBuilderFactory implements IDbSpaceBuilderFactory {
    /**
     * Holds the source and target entities models; every builder created here reads from this one
     * instance.
     */
    private final ChangesModel changesModel;
    private final IDbObjectFactory dbObjectFactory;
    private final ITableNamesService tableNamesService;
    private final IIndexNamesService indexNamesService;
    private final IDataTypeMapper dataTypeMapper;
    private final ISqlColumnService columnService;
    private final ISqlEvaluationContextFactory contextFactory;

    @Inject
    public DbSpaceBuilderFactory(ChangesModel changesModel, IDbObjectFactory dbObjectFactory,
            ITableNamesService tableNamesService, IIndexNamesService indexNamesService,
            IDataTypeMapper dataTypeMapper, ISqlColumnService columnService,
            ISqlEvaluationContextFactory contextFactory) {
        // Failing here with a NullPointerException that names the parameter exposes a missing
        // binding when the factory is built, before any builder is requested.
        Preconditions.checkNotNull(changesModel, "changesModel must not be null");
        Preconditions.checkNotNull(dbObjectFactory, "dbObjectFactory must not be null");
        Preconditions.checkNotNull(tableNamesService, "tableNamesService must not be null");
        Preconditions.checkNotNull(indexNamesService, "indexNamesService must not be null");
        Preconditions.checkNotNull(dataTypeMapper, "dataTypeMapper must not be null");
        Preconditions.checkNotNull(columnService, "columnService must not be null");
        Preconditions.checkNotNull(contextFactory, "contextFactory must not be null");

        this.changesModel = changesModel;
        this.dbObjectFactory = dbObjectFactory;
        this.tableNamesService = tableNamesService;
        this.indexNamesService = indexNamesService;
        this.dataTypeMapper = dataTypeMapper;
        this.columnService = columnService;
        this.contextFactory = contextFactory;
    }

    /**
     * Passes in the entities model of the given position, so SOURCE and TARGET calls produce
     * builders over different models.
     */
    @Override
    public IDbSpaceBuilder createDbTablesBuilderFromEntitiesModel(DbPosition position) {
        return new DbTablesBuilderFromEntitiesModel(position, model(position), dbObjectFactory, tableNamesService);
    }

    @Override
    public IDbSpaceBuilder createDbTableGroupsBuilder(DbPosition position) {
        return new DbTableGroupsBuilder(position, model(position));
    }

    /**
     * The compatibility mode is only handed through to the builder; this factory does not check
     * it.
     */
    @Override
    public IDbSpaceBuilder createDbColumnsBuilderFromEntitiesModel(DbPosition position, CompatibilityMode mode) {
        return new DbColumnsBuilderFromEntitiesModel(position, model(position), mode, dbObjectFactory, dataTypeMapper,
                columnService);
    }

    @Override
    public IDbSpaceBuilder createDbIndexesBuilderFromEntities(DbPosition position, CompatibilityMode mode) {
        return new DbIndexesBuilderFromEntities(position, model(position), mode, dbObjectFactory, dataTypeMapper,
                indexNamesService);
    }

    /**
     * Not bound to a position: it receives the whole changes model rather than one side of it.
     */
    @Override
    public IDbSpaceBuilder createTemporaryTablesBuilder() {
        return new TemporaryTablesBuilder(changesModel, dbObjectFactory, dataTypeMapper, columnService);
    }

    @Override
    public IDbSpaceBuilder createSourceSeparatorColumnsBuilder() {
        // Always built over the source entities model, whatever the target side holds.
        return new SourceSeparatorColumnsBuilder(changesModel.getSource(), dbObjectFactory, dataTypeMapper,
                columnService);
    }

    @Override
    public IDbSpaceBuilder createDbTransferBuilder() {
        return new DbTransferBuilder(changesModel, dataTypeMapper, contextFactory);
    }

    @Override
    public IDbSpaceBuilder createTemporaryTablesTransferBuilder() {
        return new TemporaryTablesTransferBuilder(changesModel, dataTypeMapper, contextFactory);
    }

    @Override
    public IDbSpaceBuilder createInternalKeyColumnTransferBuilder() {
        // Takes no dependencies at all, unlike the other builders.
        return new InternalKeyColumnTransferBuilder();
    }

    @Override
    public IDbSpaceBuilder createDbControlsBuilder() {
        return new DbControlsBuilder(changesModel, dataTypeMapper, contextFactory);
    }

    /**
     * The data source comes from each call rather than from injection, so one factory can read
     * different databases.
     */
    @Override
    public IDbSpaceBuilder createDbColumnsBuilderFromDatabase(ISqlDataSource dataSource) {
        return new DbColumnDefinitionsFromDatabase(dataSource);
    }

    @Override
    public IDbSpaceBuilder createDbIndexesBuilderFromDatabase(ISqlDataSource dataSource) {
        return new DbIndexesBuilderFromDatabase(dataSource, dbObjectFactory);
    }

    /**
     * Any position other than SOURCE, including null, selects the target model.
     */
    private EntitiesModel model(DbPosition position) {
        return position == DbPosition.SOURCE ? changesModel.getSource() : changesModel.getTarget();
    }
}
