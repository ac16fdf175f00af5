/*
 * Gives every temporary table of the db space one temporary column per column kind of each
 * source-model separator, and records each column in the mapping under its separator and kind.
 * Column names come from DbColumnsBuilderFromEntitiesModel.columnName, and definitions come from
 * the SQL column service with the source model's compatibility mode. Later lookups of a separator
 * column on a temporary table, as in EvaluatingBuilder.addSeparators, rely on these mappings.
 */
package com._1c.dmf.internal.migrationbuilder.dbspacebuilders;

import com._1c.dmf.internal.migrationbuilder.IChangesModelMapping;
import com._1c.dmf.internal.migrationbuilder.IDbSpaceBuilder;
import com._1c.dmf.internal.migrationbuilder.datatypemapping.DataTypeColumnKind;
import com._1c.dmf.internal.migrationbuilder.datatypemapping.IDataTypeMapper;
import com._1c.dmf.internal.migrationbuilder.dbmsfeature.ISqlColumnService;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbObjectFactory;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbSpace;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbTable;
import com._1c.dmf.model.entities.EntitiesModel;
import com._1c.dmf.model.entities.Separator;
import com.google.common.base.Preconditions;

import java.util.List;

/**
 * Adds to every temporary table temporary columns for the source model's separators.
 */
public class SourceSeparatorColumnsBuilder implements IDbSpaceBuilder {
    private final EntitiesModel sourceModel;
    private final IDbObjectFactory dbObjectFactory;
    private final IDataTypeMapper dataTypeMapper;
    private final ISqlColumnService columnService;

    public SourceSeparatorColumnsBuilder(EntitiesModel sourceModel, IDbObjectFactory dbObjectFactory,
            IDataTypeMapper dataTypeMapper, ISqlColumnService columnService) {
        Preconditions.checkNotNull(sourceModel, "sourceModel must not be null");
        Preconditions.checkNotNull(dbObjectFactory, "dbObjectFactory must not be null");
        Preconditions.checkNotNull(dataTypeMapper, "dataTypeMapper must not be null");
        Preconditions.checkNotNull(columnService, "columnService must not be null");

        this.sourceModel = sourceModel;
        this.dbObjectFactory = dbObjectFactory;
        this.dataTypeMapper = dataTypeMapper;
        this.columnService = columnService;
    }

    @Override
    public void build(IDbSpace dbSpace, IChangesModelMapping mapping) {
        Preconditions.checkNotNull(dbSpace, "dbSpace must not be null");
        Preconditions.checkNotNull(mapping, "mapping must not be null");

        // With no temporary tables or no source separators, the builder changes nothing.
        for (IDbTable table : dbSpace.getTables()) {
            if (!table.isTemporary()) {
                continue;
            }
            for (Separator separator : sourceModel.getSeparators()) {
                // The kinds are computed once per separator. They drive the loop and are also
                // passed whole to columnName together with the current kind.
                List<DataTypeColumnKind> kinds = dataTypeMapper.getTypesMapping(separator.getTypes());
                for (DataTypeColumnKind kind : kinds) {
                    mapping.mapColumn(table.addTemporaryColumn(dbObjectFactory.createDbColumn(
                            DbColumnsBuilderFromEntitiesModel.columnName(separator.getName(), kinds, kind),
                            columnService.attribute(kind, separator.getTypes(), sourceModel.getCompatibilityMode()))),
                            separator, kind);
                }
            }
        }
    }
}
