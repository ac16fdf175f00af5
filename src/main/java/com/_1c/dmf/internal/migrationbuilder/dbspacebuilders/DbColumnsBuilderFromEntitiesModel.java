/*
 * Builds column projections at one position for every entity of a model. For each entity it looks
 * up the entity's table. If the entity has a parent, it adds a parent reference and a key field;
 * it then adds columns for each attribute and for each separator of the model. The type mapper
 * splits each value into column kinds, and each kind gets its own projection. The mapping decides
 * whether to create a column, give an existing column a projection at this position, or replace
 * the one there, so running again at the same position updates columns instead of duplicating
 * them.
 */
package com._1c.dmf.internal.migrationbuilder.dbspacebuilders;

import com._1c.dmf.internal.migrationbuilder.IChangesModelMapping;
import com._1c.dmf.internal.migrationbuilder.IDbSpaceBuilder;
import com._1c.dmf.internal.migrationbuilder.datatypemapping.DataTypeColumnKind;
import com._1c.dmf.internal.migrationbuilder.datatypemapping.IDataTypeMapper;
import com._1c.dmf.internal.migrationbuilder.dbmsfeature.ISqlColumnService;
import com._1c.dmf.internal.migrationbuilder.dbspace.DbPosition;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbColumn;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbColumnProjection;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbObjectFactory;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbSpace;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbTable;
import com._1c.dmf.model.entities.Attribute;
import com._1c.dmf.model.entities.CompatibilityMode;
import com._1c.dmf.model.entities.DataTypeKind;
import com._1c.dmf.model.entities.DataTypeList;
import com._1c.dmf.model.entities.EntitiesModel;
import com._1c.dmf.model.entities.Entity;
import com._1c.dmf.model.entities.Separator;
import com._1c.dmf.model.rowsources.EntityRowSource;
import com._1c.dmf.sql.SqlIdentifier;
import com.google.common.base.Preconditions;

import java.util.EnumSet;
import java.util.List;

/**
 * Adds the columns of a model's entity tables at a position; run again, replaces their projections there.
 */
public class DbColumnsBuilderFromEntitiesModel implements IDbSpaceBuilder {
    private final DbPosition position;
    private final EntitiesModel entitiesModel;
    private final CompatibilityMode compatibilityMode;
    private final IDbObjectFactory dbObjectFactory;
    private final IDataTypeMapper dataTypeMapper;
    private final ISqlColumnService columnService;

    public DbColumnsBuilderFromEntitiesModel(DbPosition position, EntitiesModel entitiesModel,
            CompatibilityMode compatibilityMode, IDbObjectFactory dbObjectFactory,
            IDataTypeMapper dataTypeMapper, ISqlColumnService columnService) {
        Preconditions.checkNotNull(position, "position must not be null");
        Preconditions.checkNotNull(entitiesModel, "entitiesModel must not be null");
        Preconditions.checkNotNull(compatibilityMode, "compatibilityMode must not be null");
        Preconditions.checkNotNull(dbObjectFactory, "dbObjectFactory must not be null");
        Preconditions.checkNotNull(dataTypeMapper, "dataTypeMapper must not be null");
        Preconditions.checkNotNull(columnService, "columnService must not be null");

        this.position = position;
        this.entitiesModel = entitiesModel;
        this.compatibilityMode = compatibilityMode;
        this.dbObjectFactory = dbObjectFactory;
        this.dataTypeMapper = dataTypeMapper;
        this.columnService = columnService;
    }

    @Override
    public void build(IDbSpace dbSpace, IChangesModelMapping mapping) {
        Preconditions.checkNotNull(dbSpace, "dbSpace must not be null");
        Preconditions.checkNotNull(mapping, "mapping must not be null");

        for (Entity entity : entitiesModel) {
            IDbTable table = mapping.getTableByEntity(entity);
            if (entity.hasParent()) {
                // For example, a parent named Doc gives Doc_IDRRef, which columnName turns into
                // _Doc_IDRRef when it maps to a single kind.
                String parentReference = entity.getParent().getName() + "_IDRRef";
                // Keyed by the parent entity, so the index builder later finds this column as
                // (table, parent, REF_ID). Its types come from the child's row source for that
                // column name.
                addColumns(table, mapping, entity.getParent(), parentReference,
                        new EntityRowSource(entity).getColumnTypes(parentReference), false, false);
                // Keyed by the entity itself with a binary-only type list; the index builder reads
                // it back as (table, entity, BINARY) for the internal key index.
                addColumns(table, mapping, entity, "KeyField",
                        new DataTypeList(EnumSet.of(DataTypeKind.BINARY), 0, 0, 0, 4, List.of()), false, false);
            }
            for (Attribute attribute : entity.getAttributes()) {
                // The attribute's nullable and primary-key flags apply to every column its kinds
                // produce.
                addColumns(table, mapping, attribute, attribute.getName(), attribute.getTypes(),
                        attribute.isNullable(), attribute.isPrimaryKey());
            }
            // Separators belong to the model, not the entity, so every entity's table gets one
            // column set for each separator.
            for (Separator separator : entitiesModel.getSeparators()) {
                addColumns(table, mapping, separator, separator.getName(), separator.getTypes(), false, false);
            }
        }
    }

    private void addColumns(IDbTable table, IChangesModelMapping mapping, Object key, String name,
            DataTypeList types, boolean nullable, boolean primaryKey) {
        List<DataTypeColumnKind> kinds = dataTypeMapper.getTypesMapping(types);
        for (DataTypeColumnKind kind : kinds) {
            // A new projection is built on each call, with nullability and primary key set on the
            // definition that the column service produces.
            IDbColumnProjection projection = dbObjectFactory.createDbColumn(columnName(name, kinds, kind),
                    columnService.attribute(kind, types, compatibilityMode)
                            .withNullable(nullable).withPrimaryKey(primaryKey));
            // The lookup key is (table, key object, kind), where the key object is an entity,
            // attribute or separator.
            IDbColumn column = mapping.getColumn(table, key, kind);
            if (column == null) {
                // First sighting: addColumn creates the column object around this projection, and
                // registering it lets later runs and the index builders find it.
                mapping.mapColumn(table.addColumn(position, projection), key, kind);
            } else if (column.presentIn(position)) {
                // Rerun at this position: only the projection is swapped, so the column object and
                // any index holding it remain valid.
                column.replaceProjection(position, projection);
            } else {
                // Column already known at another position: it gains a projection here, so one
                // object spans both positions.
                column.addProjection(position, projection);
            }
        }
    }

    /** {@code _<name>}, or {@code _<name>_<kind suffix>} where the value has several columns */
    static SqlIdentifier columnName(String name, List<DataTypeColumnKind> kinds, DataTypeColumnKind kind) {
        // For example, the name Price with kinds [TYPE, NUMERIC] gives _Price_TYPE and _Price_N,
        // while with only [NUMERIC] it gives _Price.
        return SqlIdentifier.name(kinds.size() == 1 ? "_" + name : "_" + name + "_" + switch (kind) {
            case TYPE -> "TYPE";
            case BINARY -> "B";
            case BOOLEAN -> "L";
            case DATETIME -> "T";
            case NUMERIC -> "N";
            case ROWVERSION -> "V";
            case STRING -> "S";
            case REF_TABLE_ID -> "RTRef";
            case REF_ID -> "RRRef";
        });
    }
}
