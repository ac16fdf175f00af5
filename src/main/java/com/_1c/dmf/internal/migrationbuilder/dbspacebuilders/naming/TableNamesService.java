/*
 * Builds the full name as the unsuffixed name plus the locality suffix.
 */
package com._1c.dmf.internal.migrationbuilder.dbspacebuilders.naming;

import com._1c.dmf.model.entities.Entity;
import com._1c.dmf.sql.SqlIdentifier;
import com.google.common.base.Preconditions;

/**
 * Table name: {@code _} + [parent name + {@code _}] + entity name, then {@code L} for a non-global entity.
 */
public class TableNamesService implements ITableNamesService
{
    @Override
    public SqlIdentifier table(Entity entity)
    {
        Preconditions.checkNotNull(entity, "entity must not be null");

        // For example, a non-global entity Rows under parent Order gives _Order_RowsL, and a
        // global entity Order without a parent gives _Order.
        return SqlIdentifier.name(tableWithoutLocalitySuffix(entity) + localitySuffix(entity));
    }

    @Override
    public String tableWithoutLocalitySuffix(Entity entity)
    {
        return "_" + (entity.hasParent() ? entity.getParent().getName() + "_" : "") + entity.getName();
    }

    @Override
    public String localitySuffix(Entity entity)
    {
        return entity.isGlobal() ? "" : "L";
    }
}
