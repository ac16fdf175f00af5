/*
 * Builds index projections at one position for each entity table of a model. First comes a unique
 * clustered key index, then one index for each declared entity index. An entity with a parent gets
 * an internal key index over the parent reference and key field. Otherwise, an entity with
 * primary-key attributes gets a hash reference index over their columns, and an entity with
 * neither gets no key index. Each new projection is compared, names aside, with indexes that
 * existed at the position before this entity was processed: a match has its projection replaced,
 * and otherwise a new index is added.
 */
package com._1c.dmf.internal.migrationbuilder.dbspacebuilders;

import com._1c.dmf.internal.migrationbuilder.IChangesModelMapping;
import com._1c.dmf.internal.migrationbuilder.IDbSpaceBuilder;
import com._1c.dmf.internal.migrationbuilder.datatypemapping.DataTypeColumnKind;
import com._1c.dmf.internal.migrationbuilder.datatypemapping.IDataTypeMapper;
import com._1c.dmf.internal.migrationbuilder.dbspace.DbPosition;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbColumn;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbIndex;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbIndexProjection;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbObjectFactory;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbSpace;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbTable;
import com._1c.dmf.internal.migrationbuilder.dbspacebuilders.naming.IIndexNamesService;
import com._1c.dmf.model.entities.Attribute;
import com._1c.dmf.model.entities.CompatibilityMode;
import com._1c.dmf.model.entities.EntitiesModel;
import com._1c.dmf.model.entities.Entity;
import com._1c.dmf.model.entities.Index;
import com._1c.dmf.sql.SqlIdentifier;
import com.google.common.base.Preconditions;

import java.util.List;

/**
 * Adds the indexes of a model's entity tables at a position; run again, replaces the projections there of
 * indexes equal but for names.
 */
public class DbIndexesBuilderFromEntities implements IDbSpaceBuilder {
    private final DbPosition position;
    private final EntitiesModel entitiesModel;
    private final CompatibilityMode compatibilityMode;
    private final IDbObjectFactory dbObjectFactory;
    private final IDataTypeMapper dataTypeMapper;
    private final IIndexNamesService indexNamesService;

    public DbIndexesBuilderFromEntities(DbPosition position, EntitiesModel entitiesModel,
            CompatibilityMode compatibilityMode, IDbObjectFactory dbObjectFactory,
            IDataTypeMapper dataTypeMapper, IIndexNamesService indexNamesService) {
        Preconditions.checkNotNull(position, "position must not be null");
        Preconditions.checkNotNull(entitiesModel, "entitiesModel must not be null");
        Preconditions.checkNotNull(compatibilityMode, "compatibilityMode must not be null");
        Preconditions.checkNotNull(dbObjectFactory, "dbObjectFactory must not be null");
        Preconditions.checkNotNull(dataTypeMapper, "dataTypeMapper must not be null");
        Preconditions.checkNotNull(indexNamesService, "indexNamesService must not be null");

        this.position = position;
        this.entitiesModel = entitiesModel;
        this.compatibilityMode = compatibilityMode;
        this.dbObjectFactory = dbObjectFactory;
        this.dataTypeMapper = dataTypeMapper;
        this.indexNamesService = indexNamesService;
    }

    @Override
    public void build(IDbSpace dbSpace, IChangesModelMapping mapping) {
        Preconditions.checkNotNull(dbSpace, "dbSpace must not be null");
        Preconditions.checkNotNull(mapping, "mapping must not be null");

        for (Entity entity : entitiesModel) {
            IDbTable table = mapping.getTableByEntity(entity);
            // Snapshot taken before adding, so indexes added in this pass are never candidates for
            // replacement.
            List<IDbIndex> existing = List.copyOf(table.getIndexes());
            // The filter keeps declaration order, which becomes the key's column order.
            List<Attribute> primaryKey = entity.getAttributes().stream().filter(Attribute::isPrimaryKey).toList();
            if (entity.hasParent()) {
                // Both columns must already be mapped, as (parent, REF_ID) and (entity, BINARY);
                // List.of rejects a null element.
                addIndex(table, existing, indexNamesService.internalKeyIndex(entity, compatibilityMode),
                        List.of(mapping.getColumn(table, entity.getParent(), DataTypeColumnKind.REF_ID),
                                mapping.getColumn(table, entity, DataTypeColumnKind.BINARY)), true, true);
            } else if (!primaryKey.isEmpty()) {
                addIndex(table, existing, indexNamesService.hashRefIndex(entity, compatibilityMode),
                        columns(table, mapping, primaryKey), true, true);
            }
            List<Index> indexes = entity.getIndexes();
            for (int i = 0; i < indexes.size(); i++) {
                Index index = indexes.get(i);
                // When checkCompatibility(VERSION_8_3_10) holds, the name comes from the index and
                // the kinds of its attributes' types; otherwise it comes from the entity and the
                // index's position i.
                SqlIdentifier name = compatibilityMode.checkCompatibility(CompatibilityMode.VERSION_8_3_10)
                        ? indexNamesService.index(index, index.getAttributes().stream()
                                .flatMap(attribute -> attribute.getTypes().getKinds().stream()).toList())
                        : indexNamesService.index(entity, i);
                // Declared indexes are never clustered; uniqueness comes from the model.
                addIndex(table, existing, name, columns(table, mapping, index.getAttributes()), index.isUnique(),
                        false);
            }
        }
    }

    private List<IDbColumn> columns(IDbTable table, IChangesModelMapping mapping, List<Attribute> attributes) {
        // Each attribute expands to one column per mapped kind, in kind order: an attribute a with
        // one kind followed by b with two kinds gives three columns, a's first and then b's two.
        return attributes.stream()
                .flatMap(attribute -> dataTypeMapper.getTypesMapping(attribute.getTypes()).stream()
                        .map(kind -> mapping.getColumn(table, attribute, kind)))
                .toList();
    }

    private void addIndex(IDbTable table, List<IDbIndex> existing, SqlIdentifier name, List<IDbColumn> columns,
            boolean unique, boolean clustered) {
        IDbIndexProjection projection = dbObjectFactory.createDbIndex(name, columns, unique, clustered);
        // Only indexes present at this position are compared, and names are ignored, so a renamed
        // index with the same columns and flags is updated instead of duplicated.
        IDbIndex same = existing.stream()
                .filter(index -> index.presentIn(position) && index.projectOn(position).equalsExceptNames(projection))
                .findFirst().orElse(null);
        if (same == null) {
            table.addIndex(position, projection);
        } else {
            // Replacing keeps the index object, so its projections at other positions stay
            // attached to the same index.
            same.replaceProjection(position, projection);
        }
    }
}
