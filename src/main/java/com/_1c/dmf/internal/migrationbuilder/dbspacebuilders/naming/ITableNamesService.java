/*
 * Names entity tables, with the locality suffix available separately from the rest of the name.
 */
package com._1c.dmf.internal.migrationbuilder.dbspacebuilders.naming;

import com._1c.dmf.model.entities.Entity;
import com._1c.dmf.sql.SqlIdentifier;

/**
 * Entity table names.
 */
public interface ITableNamesService
{
    SqlIdentifier table(Entity entity);

    String tableWithoutLocalitySuffix(Entity entity);

    String localitySuffix(Entity entity);
}
