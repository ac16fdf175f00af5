/*
 * Factory for a db space and for the table, column and index projections placed in it; an index is
 * created over db columns rather than column projections, together with its unique and clustered
 * flags.
 */
package com._1c.dmf.internal.migrationbuilder.dbspace;

import com._1c.dmf.sql.SqlIdentifier;
import com._1c.dmf.sql.operators.ColumnDefinition;

import java.util.List;

/**
 * Creates db spaces and the projections of their objects.
 */
public interface IDbObjectFactory {

    IDbSpace createDbSpace();

    IDbTableProjection createDbTable(SqlIdentifier name, boolean local);

    IDbColumnProjection createDbColumn(SqlIdentifier name, ColumnDefinition definition);

    IDbIndexProjection createDbIndex(SqlIdentifier name, List<IDbColumn> columns, boolean unique, boolean clustered);
}
