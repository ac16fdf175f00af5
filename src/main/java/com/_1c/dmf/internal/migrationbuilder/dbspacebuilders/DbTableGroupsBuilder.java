/*
 * Adds table groups to a db space. For every entity of the model, it collects the entity's table
 * together with the tables of all entities whose parent is that entity, and registers that set at
 * the configured position. Tables are looked up through the changes-model mapping, so the mapping
 * must already hold a table for every entity visited.
 */
package com._1c.dmf.internal.migrationbuilder.dbspacebuilders;

import com._1c.dmf.internal.migrationbuilder.IChangesModelMapping;
import com._1c.dmf.internal.migrationbuilder.IDbSpaceBuilder;
import com._1c.dmf.internal.migrationbuilder.dbspace.DbPosition;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbSpace;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbTable;
import com._1c.dmf.model.entities.EntitiesModel;
import com._1c.dmf.model.entities.Entity;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * Groups each entity's table with the tables of its tabular sections.
 */
public class DbTableGroupsBuilder implements IDbSpaceBuilder {
    private final DbPosition position;
    private final EntitiesModel entitiesModel;

    public DbTableGroupsBuilder(DbPosition position, EntitiesModel entitiesModel) {
        Preconditions.checkNotNull(position, "position must not be null");
        Preconditions.checkNotNull(entitiesModel, "entitiesModel must not be null");

        this.position = position;
        this.entitiesModel = entitiesModel;
    }

    @Override
    public void build(IDbSpace dbSpace, IChangesModelMapping mapping) {
        Preconditions.checkNotNull(dbSpace, "dbSpace must not be null");
        Preconditions.checkNotNull(mapping, "mapping must not be null");

        for (Entity entity : entitiesModel) {
            List<IDbTable> tables = Lists.newArrayList(mapping.getTableByEntity(entity));
            for (Entity tabularSection : entitiesModel) {
                // The parent is matched by identity, and the inner loop rescans the whole model,
                // so the cost grows with the square of the entity count.
                if (tabularSection.getParent() == entity) {
                    tables.add(mapping.getTableByEntity(tabularSection));
                }
            }
            // An entity with no children yields a one-table list and gets no group; an entity with
            // two children gives a group of three tables.
            if (tables.size() > 1) {
                dbSpace.addTableGroup(position, tables);
            }
        }
    }
}
