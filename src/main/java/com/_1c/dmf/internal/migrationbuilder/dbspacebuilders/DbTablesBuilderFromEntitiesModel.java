/*
 * Creates one table per entity of the given entities model at a fixed position and records in the
 * mapping which table belongs to which entity. Table names come from the naming service, and the
 * entity's data and index segments are passed to the database space together with the table.
 */
package com._1c.dmf.internal.migrationbuilder.dbspacebuilders;

import com._1c.dmf.internal.migrationbuilder.IChangesModelMapping;
import com._1c.dmf.internal.migrationbuilder.IDbSpaceBuilder;
import com._1c.dmf.internal.migrationbuilder.dbspace.DbPosition;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbObjectFactory;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbSpace;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbTable;
import com._1c.dmf.internal.migrationbuilder.dbspacebuilders.naming.ITableNamesService;
import com._1c.dmf.model.entities.EntitiesModel;
import com._1c.dmf.model.entities.Entity;
import com.google.common.base.Preconditions;

/**
 * Строитель таблиц из модели сущностей. Добавляет в пространство БД таблицу для каждой сущности и сопоставляет её
 * с сущностью.
 */
public class DbTablesBuilderFromEntitiesModel implements IDbSpaceBuilder {
    /**
     * The position at which all tables from this model are added, chosen once per builder.
     */
    private final DbPosition position;
    private final EntitiesModel entitiesModel;
    private final IDbObjectFactory dbObjectFactory;
    private final ITableNamesService tableNamesService;

    /**
     * Создаёт строитель таблиц из моделей сущностей.
     *
     * @param position позиция, для которой формируются таблицы.
     * @param entitiesModel модель сущностей.
     * @param dbObjectFactory фабрика объектов БД.
     * @param tableNamesService сервис имён таблиц.
     */
    public DbTablesBuilderFromEntitiesModel(DbPosition position, EntitiesModel entitiesModel,
                                            IDbObjectFactory dbObjectFactory, ITableNamesService tableNamesService) {
        // All four dependencies are required; a null fails here instead of later, during build.
        Preconditions.checkNotNull(position, "position must not be null");
        Preconditions.checkNotNull(entitiesModel, "entitiesModel must not be null");
        Preconditions.checkNotNull(dbObjectFactory, "dbObjectFactory must not be null");
        Preconditions.checkNotNull(tableNamesService, "tableNamesService must not be null");

        this.position = position;
        this.entitiesModel = entitiesModel;
        this.dbObjectFactory = dbObjectFactory;
        this.tableNamesService = tableNamesService;
    }

    @Override
    public void build(IDbSpace dbSpace, IChangesModelMapping mapping) {
        Preconditions.checkNotNull(dbSpace, "dbSpace must not be null");
        Preconditions.checkNotNull(mapping, "mapping must not be null");

        // Tables are added in the model's iteration order, one per entity.
        for (Entity entity : entitiesModel) {
            // The second factory argument is true for entities that are not global.
            IDbTable dbTable = dbSpace.addTable(position,
                    dbObjectFactory.createDbTable(tableNamesService.table(entity), !entity.isGlobal()),
                    entity.getDataSegment(), entity.getIndexSegment());

            // Maps the entity to the table returned by addTable, so the mapping refers to the
            // object the space returned.
            mapping.entityMapTo(entity, dbTable);
        }
    }
}
