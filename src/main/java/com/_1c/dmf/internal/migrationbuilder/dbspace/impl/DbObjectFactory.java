/*
 * Factory for the concrete db-space types: it creates a new DbSpace and builds table, column and
 * index projections. It only builds projections; builders attach them to objects at a position,
 * for example through a table's addColumn or an object's addProjection.
 */
package com._1c.dmf.internal.migrationbuilder.dbspace.impl;

import com._1c.dmf.internal.migrationbuilder.dbspace.IDbColumn;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbColumnProjection;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbIndexProjection;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbObjectFactory;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbSpace;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbTableProjection;
import com._1c.dmf.sql.SqlIdentifier;
import com._1c.dmf.sql.operators.ColumnDefinition;

import java.util.List;

/**
 * Implementation of {@link IDbObjectFactory}.
 */
public class DbObjectFactory implements IDbObjectFactory {

    @Override
    public IDbSpace createDbSpace() {
        return new DbSpace();
    }

    @Override
    public IDbTableProjection createDbTable(SqlIdentifier name, boolean local) {
        // The table projection rejects a null name.
        return new DbTableProjection(name, local);
    }

    @Override
    public IDbColumnProjection createDbColumn(SqlIdentifier name, ColumnDefinition definition) {
        // DbColumnProjection rejects a null name or definition, so either fails here.
        return new DbColumnProjection(name, definition);
    }

    @Override
    public IDbIndexProjection createDbIndex(SqlIdentifier name, List<IDbColumn> columns, boolean unique,
            boolean clustered) {
        // The index projection copies the columns list, so the caller may keep changing its own
        // list.
        return new DbIndexProjection(name, columns, unique, clustered);
    }
}
